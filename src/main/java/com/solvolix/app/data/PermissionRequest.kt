/*
 * Serializable permission request whose fields all default to null, with args kept as untyped
 * JSON.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class PermissionRequest(
    val tool: String? = null,
    val args: JsonElement? = null,
    val path: String? = null,
    val command: String? = null,
)
