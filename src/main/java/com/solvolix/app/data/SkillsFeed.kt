/*
 * Serializable feed of skills; a missing version or skills list falls back to defaults.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SkillsFeed(val version: String? = null, val skills: List<Skill> = emptyList())
