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
