/*
 * Reusable composable lambda that draws the Video icon at 19 dp, the same size as
 * libraryPhotosIcon.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The null description marks it decorative, and the tint falls back to Icon's default.
 */
internal val libraryVideosIcon: @Composable () -> Unit = {
            Icon(VyIcons.Video, null, modifier = Modifier.size(19.dp))
        }
