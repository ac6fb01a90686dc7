/*
 * Serializable counts of credits used, messages and creations, all zero when absent.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Usage(
    val credits_used: Double = 0.0,
    val messages: Int = 0,
    val creations: Int = 0
)
