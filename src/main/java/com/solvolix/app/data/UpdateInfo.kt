package com.solvolix.app.data

import kotlinx.serialization.Serializable

// ────────────────────────────────────────────────────────────────────────────
// Update manifest
// ────────────────────────────────────────────────────────────────────────────

@Serializable
data class UpdateInfo(
    val android: AndroidUpdate? = null,
    val windows: WindowsUpdate? = null,
    val force: Boolean = false,
)

/** Android build offered by the server: its versionCode, versionName and APK url. */
@Serializable
data class AndroidUpdate(
    val versionCode: Int = 0,
    val versionName: String = "",
    val url: String = "",
)
