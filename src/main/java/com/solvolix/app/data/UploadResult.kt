package com.solvolix.app.data

import kotlinx.serialization.Serializable

// ────────────────────────────────────────────────────────────────────────────
// Uploads
// ────────────────────────────────────────────────────────────────────────────

@Serializable
data class UploadResult(
    val kind: String,
    val name: String,
    val path: String? = null,
    val text: String? = null,
    val file: String? = null,
    val ext: String? = null,
)
