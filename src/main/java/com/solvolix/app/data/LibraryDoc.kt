/*
 * Serializable document record whose url is required, while title, format and created_at default
 * to null.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LibraryDoc(
    val url: String,
    val title: String? = null,
    val format: String? = null,
    val created_at: String? = null,
)
