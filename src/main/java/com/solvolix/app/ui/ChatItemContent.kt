/*
 * Renders one conversation row per list index and highlights the row whose id equals the chat
 * state's convId. Opening a row goes through the view model, clears the all-conversations flag and
 * closes the drawer. Delete only records the row in deleteTarget and clears the same flag, so
 * whatever observes that state must act on it.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.solvolix.app.ChatState
import com.solvolix.app.ChatViewModel
import com.solvolix.app.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChatItemContent(
    private val items: List<Conversation>,
    private val vm: ChatViewModel,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val s: MutableState<ChatState>,
    allConvsState: MutableState<Boolean>,
    deleteTargetState: MutableState<Conversation?>
) {
    /**
     * Delegated properties write straight into the caller's MutableState objects, so the screen
     * holding them recomposes when a row changes them.
     */
    private var allConvs by allConvsState
    private var deleteTarget by deleteTargetState

    // One row of the conversation list; opening a conversation also closes the drawer.
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {val c = items[index]
                            ConvRow(
                                c, s.value.convId == c.id,
                                { vm.openConv(c.id); allConvs = false; scope.launch { drawerState.close() } },
                                { deleteTarget = c; allConvs = false }
                            )
                        }
}
