/*
 * Decoded skill record: only id must be present in the input, and every other field falls back to
 * its default when absent.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Skill(
    val id: String,
    val name: Localized = Localized(),
    val desc: Localized = Localized(),
    val triggers: List<String> = emptyList(),
    @Serializable(with = LenientLocalizedSerializer::class)
    val prompt: Localized? = null,
    val status: String? = null,
)
