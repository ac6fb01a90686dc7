/*
 * A flow collector that copies every VoiceCallManager.State it is sent into a MutableState. Each
 * new emission overwrites the previous one, so readers see only the current call state.
 */
package com.solvolix.app.ui

import androidx.compose.runtime.MutableState
import com.solvolix.app.VoiceCallManager
import kotlinx.coroutines.flow.FlowCollector

internal class VoiceCallStateCollector(private val voiceCallState: MutableState<VoiceCallManager.State>) :
        FlowCollector<VoiceCallManager.State> {
    override suspend fun emit(value: VoiceCallManager.State) { voiceCallState.value = value }
}
