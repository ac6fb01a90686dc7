/*
 * Serializable device record; only id is required, so payloads missing other fields still decode
 * with defaults.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val id: Int,
    val name: String = "",
    val kind: String = "",
    val online: Boolean = false,
    val last_seen: String? = null,
    val remote_enabled: Boolean = false
)
