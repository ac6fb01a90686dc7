/*
 * Clears memory on the server, then empties the local entry list to match.
 */
package com.solvolix.app.ui

import androidx.compose.runtime.MutableState
import com.solvolix.app.data.Api
import com.solvolix.app.data.MemoryEntry

suspend fun clearMemoryAndReload(api: Api, entries: MutableState<List<MemoryEntry>>, busy: MutableState<Boolean>) {
    try {
        api.clearMemory()
    } catch (e: Exception) {
        // If the call throws, entries keep their old value and only busy is cleared.
        busy.value = false
        return
    }
    entries.value = emptyList()
    busy.value = false
}
