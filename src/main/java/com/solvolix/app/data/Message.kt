package com.solvolix.app.data

import kotlinx.serialization.Serializable

/**
 * role is the only property without a default, so decoding fails when it is absent; every other
 * key may be missing and takes its default, including the streaming and UI card state.
 */
@Serializable
data class Message(
    val id: Int = 0,
    val role: String,
    val content: String = "",
    val model: String? = null,
    val artifacts: List<Artifact>? = null,
    val tool_log: List<ToolEntry>? = null,
    val attach_name: String? = null,
    val image_path: String? = null,
    val credits_charged: Double? = null,
    val created_at: String? = null,
    val ui_events: List<UiEvent>? = null,

    // ── streaming state ──
    val thinking: String? = null,
    val streaming: Boolean = false,
    val activity: String? = null,
    val error: String? = null,

    // ── interactive UI card state ──
    // uiAnswered: indices of ui_events already answered.
    // uiChosen: ui_events index -> chosen option index.
    val uiAnswered: Set<Int> = emptySet(),
    val uiChosen: Map<Int, Int> = emptyMap(),

    // ── running card state ──
    // The running card's index, its current step, and the set of completed steps.
    val uiRunningEvent: Int? = null,
    val uiRunningStep: Int? = null,
    val uiDoneSteps: Set<Int> = emptySet(),
)
