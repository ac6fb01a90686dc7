/*
 * Serializable version and url pair; either field missing during decoding defaults to an empty
 * string.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WindowsUpdate(
    val version: String = "",
    val url: String = "",
)
