/*
 * Renders an OK label in bold Ember color, styled the same as the confirm label.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.UpdatePromptOkLabel(s: String) {
    Text(s, color = Ember, fontWeight = FontWeight.Bold)
}
