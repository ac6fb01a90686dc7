/*
 * Stored LazyItemScope composable that inserts an 8 dp vertical Spacer as a lazy list item.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Its 8 dp height matches LibraryScreenLambda12 and is half of the 16 dp gaps.
 */
internal val LibraryScreenLambda9: @Composable LazyItemScope.() -> Unit = {
            Spacer(Modifier.height(8.dp))
        }
