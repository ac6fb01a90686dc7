/*
 * Serializable container pairing memory entries with plain fact strings, both empty when omitted.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Memory(val entries: List<MemoryEntry> = emptyList(), val facts: List<String> = emptyList())
