/*
 * Shows the library heading in 20 sp bold SpaceGrotesk, with its text from tr given a French and
 * an English wording.
 */
package com.solvolix.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun LibraryTitle() {
        val title = tr("Bibliothèque", "Library")
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = SpaceGrotesk)
    }
