/*
 * Wraps a clear button as a composable lambda that is shown only while the shared query state
 * holds text, and empties that state when tapped.
 */
package com.solvolix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class ClearQueryButtonContent(private val query: MutableState<String>) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
      // Empty text draws nothing, so the button disappears right after its click resets the query.
      if (query.value.length > 0) {
            // remember keeps one click lambda across recompositions.
            IconButton(onClick = remember { { query.value = "" } }) {
                Icon(Icons.Default.Close, contentDescription = tr("Effacer", "Clear"))
            }
        }
  }
}
