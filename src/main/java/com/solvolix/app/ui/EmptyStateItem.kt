/*
 * Shows the dimmed placeholder text for an empty personal skill list.
 */
package com.solvolix.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun MineEmptyState(query: String) {
      // A query that is empty or only whitespace gets the no-skills message; any other query gets
      // the no-results message.
      Text(
                text = if (query.isBlank()) tr("Aucune compétence personnelle.", "No personal skills yet.")
                    else tr("Aucun résultat.", "No results."),
                color = TextDim, fontSize = 14.5.sp
            )
}
