package com.solvolix.app.data

import kotlinx.serialization.Serializable

/** A text in French and English; each language defaults to an empty string. */
@Serializable
data class Localized(val fr: String = "", val en: String = "")
