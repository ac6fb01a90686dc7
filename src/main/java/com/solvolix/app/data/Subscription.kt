/*
 * Serializable subscription record whose four fields all default to null when absent.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Subscription(
    val status: String? = null,
    val expires_at: String? = null,
    val name_fr: String? = null,
    val name_en: String? = null
)
