package com.solvolix.app.ui

import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection

/**
 * Détection directionnelle du texte : le texte est considéré droite-à-gauche
 * quand ses caractères droite-à-gauche (arabe, hébreu) sont plus nombreux que
 * ses caractères gauche-à-droite.
 */
fun isRtlText(text: String): Boolean {
    var rtl = 0
    var ltr = 0
    var i = 0
    while (i < text.length) {
        val cp = Character.codePointAt(text, i)
        // Advance by the code point's char count so a surrogate pair is counted once, not as two
        // halves.
        i += Character.charCount(cp)
        when (Character.getDirectionality(cp)) {
            Character.DIRECTIONALITY_RIGHT_TO_LEFT,
            Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> rtl++
            Character.DIRECTIONALITY_LEFT_TO_RIGHT -> ltr++
        }
    }
    // Neutral characters such as digits and spaces count for neither side, so a tie, including
    // empty text, yields left-to-right.
    return rtl > ltr
}

fun textDirection(text: String): LayoutDirection =
    if (isRtlText(text)) LayoutDirection.Rtl else LayoutDirection.Ltr

fun textAlignFor(text: String): TextAlign =
    if (isRtlText(text)) TextAlign.Right else TextAlign.Left
