/*
 * Composable icon button showing a back arrow; tapping it does nothing except call the caller's
 * onBack callback.
 */
package com.solvolix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun MemoryBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { 
        // The auto-mirrored arrow flips in right-to-left layouts; the null description leaves it
        // without a spoken label.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, 
            contentDescription = null 
        ) 
    }
}
