/*
 * Invoking this suspend function closes the held drawer state; the passed coroutine scope is
 * ignored.
 */
package com.solvolix.app.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class ChatRootDrawerClose4(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
