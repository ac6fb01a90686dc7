/*
 * Serializable wrapper around a list of Skill entries; a missing list decodes as empty.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MySkills(
    val skills: List<Skill> = emptyList()
)
