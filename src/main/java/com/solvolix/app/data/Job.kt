/*
 * Describes one job decoded from JSON, with field names matching the snake_case keys; id, kind and
 * status are required, and the rest become null when absent.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Job(
    val id: Int,
    val kind: String,
    val model: String? = null,
    val status: String,
    val credits_charged: Double? = null,
    val created_at: String? = null,
)
