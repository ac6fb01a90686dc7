/*
 * Decoded remote toggle reply; both fields are optional in the input, defaulting to false and
 * null.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteToggleResponse(
    val ok: Boolean = false,
    val device: DeviceInfo? = null,
)
