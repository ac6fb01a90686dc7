/*
 * Top-level composable lambdas for the settings screen: a bold 20 sp title, a back icon, and a
 * log-out row that pairs an icon with its label. Each text passes a French and an English string
 * to tr.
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

private val lambda1 = @Composable {
    Text(tr("Réglages", "Settings"), fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = SpaceGrotesk)
}

private val lambda2 = @Composable {
    Icon(VyIcons.Back, contentDescription = null, tint = TextMain)
}

/**
 * Icon, Spacer and Text are placed in order along the row, with 8 dp between the 16 dp icon and
 * the label.
 */
private val lambda3: @Composable RowScope.() -> Unit = {
    Icon(VyIcons.Logout, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    Text(tr("Se déconnecter", "Log out"), fontSize = 15.5.sp)
}
