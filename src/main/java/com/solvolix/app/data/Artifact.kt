/*
 * Holds one serializable artifact record whose fields are all optional.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Null defaults let absent keys decode; job_id matches its snake_case key directly.
 */
@Serializable
data class Artifact(
    val type: String? = null,
    val url: String? = null,
    val title: String? = null,
    val format: String? = null,
    val status: String? = null,
    val job_id: Int? = null,
    val kind: String? = null,
    val model: String? = null,
    val credits: Double? = null,
)
