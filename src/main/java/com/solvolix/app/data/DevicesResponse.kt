/*
 * Holds the device list from a JSON payload; a missing "devices" key decodes as an empty list.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DevicesResponse(val devices: List<DeviceInfo> = emptyList())
