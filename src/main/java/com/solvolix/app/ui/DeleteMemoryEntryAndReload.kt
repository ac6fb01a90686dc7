/*
 * Deletes one memory entry by its id, then refetches the full list from the API rather than
 * removing the entry locally.
 */
package com.solvolix.app.ui

import androidx.compose.runtime.MutableState
import com.solvolix.app.data.Api
import com.solvolix.app.data.MemoryEntry

suspend fun deleteMemoryEntryAndReload(
    api: Api,
    entry: MemoryEntry,
    entries: MutableState<List<MemoryEntry>>,
    busy: MutableState<Boolean>
) {
    try {
        api.deleteMemoryEntry(entry.id)
    } catch (e: Exception) {
        busy.value = false
        return
    }
    // If either call throws, entries keep their previous value and only busy is reset to false.
    val list = try {
        api.memoryEntries()
    } catch (e: Exception) {
        busy.value = false
        return
    }
    entries.value = list
    busy.value = false
}
