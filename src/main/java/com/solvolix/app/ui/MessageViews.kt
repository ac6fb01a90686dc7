/*
 * A top-level composable lambda that draws a 20 dp download icon tinted ember and leaves it out of
 * accessibility announcements.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val lambda1 = @Composable {
    Icon(
        VyIcons.Download,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = Ember,
    )
}
