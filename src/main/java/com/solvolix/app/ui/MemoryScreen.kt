/*
 * Top-level composable lambdas that hold the memory screen's icons and labels: a back icon,
 * refresh icons, a search icon, a remember icon, and the texts of two confirmation prompts. One
 * prompt erases every saved memory and the other forgets a single item. Each text passes a French
 * and an English string to tr.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val lambda1 = @Composable {
    Icon(VyIcons.Back, contentDescription = null, tint = TextMain)
}

private val lambda2 = @Composable {
    Icon(VyIcons.Refresh, contentDescription = null, tint = TextDim)
}

/**
 * The RowScope receiver lets this lambda fill row-scoped content slots. The 18 dp size overrides
 * Icon's default 24 dp.
 */
private val lambda3: @Composable RowScope.() -> Unit = {
    Icon(
        VyIcons.Search,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = TextDim,
    )
}

/**
 * This is the only icon here with a content description, so accessibility services announce it.
 * With no tint given, its color comes from the surrounding content color.
 */
private val lambda4 = @Composable {
    Icon(VyIcons.Plus, contentDescription = tr("Mémoriser", "Remember"))
}

private val lambda5: @Composable RowScope.() -> Unit = {
    Icon(VyIcons.Refresh, contentDescription = null, tint = TextDim)
}

private val lambda6: @Composable RowScope.() -> Unit = {
    Text(tr("Tout effacer", "Clear all"))
}

private val lambda7: @Composable RowScope.() -> Unit = {
    Text(tr("Oublier tout ?", "Forget everything?"), fontFamily = SpaceGrotesk)
}

private val lambda8 = @Composable {
    Text(
        tr(
            "Solvolix effacera tous les souvenirs enregistrés. Cette action est irréversible.",
            "Solvolix will delete every memory it has saved. This is permanent.",
        ),
    )
}

private val lambda9: @Composable RowScope.() -> Unit = {
    Text(tr("Tout oublier", "Forget all"))
}

private val lambda10: @Composable RowScope.() -> Unit = {
    Text(tr("Annuler", "Cancel"))
}

private val lambda11 = @Composable {
    Text(tr("Oublier ?", "Forget?"), fontFamily = SpaceGrotesk)
}

private val lambda12 = @Composable {
    Text(
        tr(
            "L’action est irréversible.",
            "This cannot be undone.",
        ),
    )
}
