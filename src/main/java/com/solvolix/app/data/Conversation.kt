/*
 * Holds one conversation record that kotlinx.serialization can encode and decode; only id is
 * required.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

/**
 * When decoding, missing fields take their defaults: null, or zero for n.
 */
@Serializable
data class Conversation(
    val id: Int,
    val title: String? = null,
    val n: Int = 0,
    val last: String? = null,
    val workspace_device: Int? = null,
    val local_ref: String? = null,
    val device_name: String? = null,
)
