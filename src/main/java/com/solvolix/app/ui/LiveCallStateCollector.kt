/*
 * A flow collector that mirrors each LiveKitCallManager.State emission into a Compose
 * MutableState. Only the most recent value is kept, and earlier ones are overwritten.
 */
package com.solvolix.app.ui

import androidx.compose.runtime.MutableState
import com.solvolix.app.LiveKitCallManager
import kotlinx.coroutines.flow.FlowCollector

internal class LiveCallStateCollector(private val liveCallState: MutableState<LiveKitCallManager.State>) :
        FlowCollector<LiveKitCallManager.State> {
    override suspend fun emit(value: LiveKitCallManager.State) { liveCallState.value = value }
}
