/*
 * Serializable plan step with an optional label and action, each null when its key is absent.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UiPlanStep(
    val label: String? = null,
    val action: String? = null
)
