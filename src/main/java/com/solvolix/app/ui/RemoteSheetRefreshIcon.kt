/*
 * Draws an 18dp refresh icon tinted TextDim, with the given label as its only accessible
 * description.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class RemoteSheetRefreshIcon(private val refreshLabel: String) {
    @Composable
    operator fun invoke() {Icon(VyIcons.Refresh, refreshLabel, Modifier.size(18.dp), TextDim)}
}
