/*
 * Serializable attachment record: only kind and name are required, and the other four fields
 * default to null.
 */
package com.solvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PendingAttachment(val kind: String, val name: String, val path: String? = null,
                             val text: String? = null, val file: String? = null,
                             val ext: String? = null)
