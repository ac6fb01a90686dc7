/*
 * Reusable composable lambda that draws the Photos icon at 19 dp.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * No tint is passed, so Icon uses its default tint, and the null description marks the icon
 * decorative.
 */
internal val libraryPhotosIcon: @Composable () -> Unit = {
            Icon(VyIcons.Photos, null, modifier = Modifier.size(19.dp))
        }
