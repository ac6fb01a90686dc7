/*
 * Draws the inside of the connect button row: a 16dp computer icon, an 8dp gap, then the label in
 * bold 14.5sp text. As a RowScope extension, it can only be called inside a Row-like scope.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class RemoteSheetConnectContent(private val connectLabel: String) {
    @Composable
    fun RowScope.invoke() {
                        // The icon has no content description because the label text next to it
                        // already names the action.
                        Icon(VyIcons.Computer, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(connectLabel, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
                    }
}
