/*
 * Serializable wrapper for a device permission list; a missing field decodes as empty.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PermissionsResponse(
    val permissions: List<DevicePermission> = emptyList()
)
