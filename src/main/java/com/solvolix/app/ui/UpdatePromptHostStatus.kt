/*
 * Fetches status for whichever id activeId holds when the call is made.
 */
package com.solvolix.app.ui

import androidx.compose.runtime.MutableState
import com.solvolix.app.UpdateManager

internal suspend fun updatePromptHostStatus(um: UpdateManager, activeId: MutableState<Long>) =
    um.status(activeId.value)
