/*
 * Serializable user record where only id and email are required; other fields take defaults.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: Int,
    val email: String,
    val name: String? = null,
    val lang: String = "fr",
    val is_admin: Boolean = false,
    val balance: Double = 0.0
)
