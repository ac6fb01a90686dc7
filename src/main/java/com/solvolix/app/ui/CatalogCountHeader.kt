/*
 * Draws the catalog section title: the localized word, a middle dot, then the number of skills in
 * the list passed in.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvolix.app.data.Skill

@Composable
internal fun CatalogSectionHeader(catalog: List<Skill>) {
      // Only the list size is read, so an empty catalog reads "Catalog · 0" in English.
      Text("${tr("Catalogue", "Catalog")} · ${catalog.size}", color = Ember, fontSize = 14.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, modifier = Modifier.padding(top = 14.dp, bottom = 2.dp))
}
