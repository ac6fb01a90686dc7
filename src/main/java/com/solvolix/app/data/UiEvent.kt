/*
 * Serializable UI event that carries an optional prompt, a title, choice options and plan steps.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the input still decodes.
 */
@Serializable
data class UiEvent(
    val type: String = "",
    val prompt: String? = null,
    val options: List<UiChoiceOption> = emptyList(),
    val title: String? = null,
    val steps: List<UiPlanStep> = emptyList()
)
