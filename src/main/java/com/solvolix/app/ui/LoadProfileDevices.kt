package com.solvolix.app.ui

import androidx.compose.runtime.MutableState
import com.solvolix.app.data.Api
import com.solvolix.app.data.DeviceInfo

suspend fun loadProfileDevices(api: Api, devices: MutableState<List<DeviceInfo>>) {
    try {
        // The state is written only after devices() returns without throwing.
        devices.value = api.devices()
    } catch (_: Exception) {
        // On failure the current device list is kept.
    }
}
