/*
 * Fetches progress for whichever id activeId holds when the call is made.
 */
package com.solvolix.app.ui

import androidx.compose.runtime.MutableState
import com.solvolix.app.UpdateManager

internal suspend fun updatePromptHostProgress(um: UpdateManager, activeId: MutableState<Long>) =
    um.progress(activeId.value)
