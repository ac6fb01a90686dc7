/*
 * Serializable label and value pair; either field may be missing and then defaults to null.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UiChoiceOption(
    val label: String? = null,
    val value: String? = null,
)
