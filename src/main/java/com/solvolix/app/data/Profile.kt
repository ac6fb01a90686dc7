/*
 * Serializable profile; only user is required, other fields take defaults when missing.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val user: User,
    val balance: Double = 0.0,
    val subscription: List<Subscription> = emptyList(),
    val usage: Usage = Usage()
)
