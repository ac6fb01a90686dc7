/*
 * Serializable model entry; fields missing from the input fall back to null descriptions, tier 0,
 * no vision and usable.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ModelInfo(
    val id: String,
    val name: String,
    val desc_fr: String? = null,
    val desc_en: String? = null,
    val tier: Int = 0,
    val vision: Boolean = false,
    val usable: Boolean = true
)
