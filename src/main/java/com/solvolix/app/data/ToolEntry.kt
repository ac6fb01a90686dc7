/*
 * Serializable record of a tool name, credits amount and ok flag; any field may be missing and
 * defaults to null.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ToolEntry(
    val tool: String? = null,
    val credits: Double? = null,
    val ok: Boolean? = null,
)
