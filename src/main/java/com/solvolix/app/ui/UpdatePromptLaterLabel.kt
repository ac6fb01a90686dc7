/*
 * Shows the update prompt's dismiss text in the dimmed TextDim colour; it can only be called
 * inside a Row.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.UpdatePromptLaterLabel(laterLabel: String) {
    Text(laterLabel, color = TextDim)
}
