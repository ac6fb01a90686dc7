/*
 * Pairs a token with a User; both keys are required, having no defaults.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String,
    val user: User,
)
