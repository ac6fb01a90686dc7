package com.solvolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

private class EmptyStateItem(private val query: MutableState<String>) : @Composable LazyItemScope.() -> Unit {
  @Composable
  override fun LazyItemScope.invoke() {
      // A blank query, including whitespace only, means there are no personal skills; otherwise
      // the search matched nothing.
      Text(
                text = if (query.value.isBlank()) tr("Aucune compétence personnelle.", "No personal skills yet.")
                    else tr("Aucun résultat.", "No results."),
                color = TextDim, fontSize = 14.5.sp
            )
  }
}
