/*
 * Serializable library holding media and document lists, each defaulting to empty when missing
 * from input.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Library(
    val media: List<LibraryMedia> = emptyList(),
    val documents: List<LibraryDoc> = emptyList(),
)
