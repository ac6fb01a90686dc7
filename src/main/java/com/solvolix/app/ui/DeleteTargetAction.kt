/*
 * A no-argument action that writes its conversation into the shared deleteTarget state each time
 * it runs.
 */
package com.solvolix.app.ui

import androidx.compose.runtime.MutableState
import com.solvolix.app.data.Conversation

internal class DeleteTargetAction(private val c: Conversation, private val deleteTarget: MutableState<Conversation?>) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = c
    }
}
