/*
 * Draws the documents icon at 19 dp; the null content description keeps it out of accessibility
 * announcements.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LibraryDocsIcon() {
            Icon(
                VyIcons.Docs,
                contentDescription = null,
                modifier = Modifier.size(19.dp)
            )
        }
