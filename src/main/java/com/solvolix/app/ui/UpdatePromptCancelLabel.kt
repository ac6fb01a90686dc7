/*
 * Renders a cancel text label inside a Row in the dimmed TextDim color.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.UpdatePromptCancelLabel(s: String) {
    Text(s, color = TextDim)
}
