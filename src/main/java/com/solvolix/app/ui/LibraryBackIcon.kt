/*
 * Reusable composable lambda that draws the back icon tinted TextMain; the null description marks
 * it decorative.
 */
package com.solvolix.app.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val libraryBackIcon: @Composable () -> Unit = { Icon(VyIcons.Back, null, tint = TextMain) }
