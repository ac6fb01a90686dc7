/*
 * Top-level composable lambdas for the profile screen: a bold 20 sp SpaceGrotesk title, a back
 * icon, a labeled 16 dp refresh icon, and an icon-and-text row that opens the full dashboard.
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
    Text(tr("Profil", "Profile"), fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = SpaceGrotesk)
}

private val lambda2 = @Composable {
    Icon(VyIcons.Back, contentDescription = null, tint = TextMain)
}

private val lambda3 = @Composable {
    Icon(VyIcons.Refresh, contentDescription = tr("Rafraîchir", "Refresh"), modifier = Modifier.size(16.dp), tint = TextDim)
}

/**
 * The RowScope receiver fits row-scoped slots such as a button's content. The 8 dp Spacer keeps
 * the 16 dp icon apart from the bold label.
 */
private val lambda4: @Composable RowScope.() -> Unit = {
    Icon(VyIcons.OpenInNew, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    Text(tr("Ouvrir le tableau de bord complet", "Open full dashboard"), fontSize = 15.5.sp, fontWeight = FontWeight.Bold)
}
