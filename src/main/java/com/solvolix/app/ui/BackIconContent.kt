/*
 * Shows a close-icon button that calls onBack directly when tapped, with the fixed accessibility
 * label "Back".
 */
package com.solvolix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun backIcon(onBack: () -> Unit) {
      IconButton(onClick = onBack) { Icon(Icons.Default.Close, contentDescription = "Back") }
}
