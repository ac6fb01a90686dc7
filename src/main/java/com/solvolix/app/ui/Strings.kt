package com.solvolix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf

/** Current UI language ("fr" / "en"), "fr" by default. */
val LocalLang = compositionLocalOf { "fr" }

/** FR/EN UI string selector bound to the active language. */
@Composable
fun tr(fr: String, en: String): String = if (LocalLang.current == "en") en else fr
