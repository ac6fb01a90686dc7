/*
 * Serializable record of one memory item, where only id is required and snake_case property names
 * serve directly as keys.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MemoryEntry(val id: Int, val category: String = "facts", val text: String = "", val created_at: String? = null, val updated_at: String? = null)
