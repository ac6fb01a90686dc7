/*
 * A flow collector that writes every emitted ChatState into a MutableState; the latest emission
 * wins and drives recomposition.
 */
package com.solvolix.app.ui

import androidx.compose.runtime.MutableState
import com.solvolix.app.ChatState
import kotlinx.coroutines.flow.FlowCollector

internal class ChatStateCollector(private val state: MutableState<ChatState>) : FlowCollector<ChatState> {
    override suspend fun emit(value: ChatState) { state.value = value }
}
