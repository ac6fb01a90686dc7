/*
 * Stored LazyItemScope composable that adds a 16 dp vertical gap as its own lazy list item.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Because this is a top-level value, the same lambda instance is reused on every recomposition.
 */
internal val LibraryScreenLambda11: @Composable LazyItemScope.() -> Unit = {
            Spacer(Modifier.height(16.dp))
        }
