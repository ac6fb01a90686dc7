/*
 * Adds an 8 dp vertical gap inside lazy list item content, like ChatScreenLambdas.listEndSpacer
 * but called as a function.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.LibrarySpacer8() {
                Spacer(Modifier.height(8.dp))
            }
