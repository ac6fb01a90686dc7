/*
 * Opens the conversation by its id through the view model, then closes the drawer.
 */
package com.solvolix.app.ui

import androidx.compose.material3.DrawerState
import com.solvolix.app.ChatViewModel
import com.solvolix.app.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenConversationAction(
    private val vm: ChatViewModel,
    private val c: Conversation,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        vm.openConv(c.id)
        // Closing the drawer suspends, so it is launched in the scope instead of being awaited
        // from this plain callback.
        scope.launch { drawerState.close() }
    }
}
