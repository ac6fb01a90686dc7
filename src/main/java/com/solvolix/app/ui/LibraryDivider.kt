/*
 * Reusable composable lambda that draws a horizontal divider in the Panel2 color.
 */
package com.solvolix.app.ui

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

internal val libraryDivider: @Composable () -> Unit = { HorizontalDivider(color = Panel2) }
