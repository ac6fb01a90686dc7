/*
 * Draws a back-arrow icon button that calls onBack when tapped.
 */
package com.solvolix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun ProfileBackButton(
    onBack: () -> Unit,
) {
    IconButton(
        onClick = onBack,
    ) {
        // Auto-mirrored, so the arrow flips direction in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}
