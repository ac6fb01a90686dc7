/*
 * Renders a confirm label in bold Ember color; the RowScope receiver means it can only be called
 * inside a Row.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.UpdatePromptConfirmLabel(s: String) {
    Text(s, color = Ember, fontWeight = FontWeight.Bold)
}
