/*
 * Serializable permission record; only id is required when decoding, and a missing status falls
 * back to pending.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DevicePermission(
    val id: Int,
    val task_id: Int? = null,
    val request: PermissionRequest = PermissionRequest(),
    val device_name: String? = null,
    val status: String = "pending"
)
