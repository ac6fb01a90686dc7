/*
 * Stored LazyItemScope composable that adds a 16 dp vertical gap as a lazy list item.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Same 16 dp gap as LibraryScreenLambda11, but kept as a separate value so each can change on its
 * own.
 */
internal val LibraryScreenLambda13: @Composable LazyItemScope.() -> Unit = {
            Spacer(Modifier.height(16.dp))
        }
