package com.solvolix.app.data

import kotlinx.serialization.Serializable

/**
 * A media entry from the library, with its kind, optional model and creation
 * date, and the URL of the file.
 */
@Serializable
data class LibraryMedia(
    val id: Int,
    val kind: String,
    val model: String? = null,
    val created_at: String? = null,
    val url: String,
)
