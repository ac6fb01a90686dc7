/*
 * Serializable holder for url, token and room; any field missing during decoding defaults to an
 * empty string.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VoiceToken(
    val url: String = "",
    val token: String = "",
    val room: String = "",
)
