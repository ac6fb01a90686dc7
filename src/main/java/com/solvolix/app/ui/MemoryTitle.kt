/*
 * Reusable composable lambda that draws a bold 20 sp title in SpaceGrotesk.
 */
package com.solvolix.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * tr receives the French label first and the English label second.
 */
internal val memoryTitle: @Composable () -> Unit = { Text(tr("Mémoire","Memory"), fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = SpaceGrotesk) }
