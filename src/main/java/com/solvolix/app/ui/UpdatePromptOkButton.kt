/*
 * Renders the update prompt's bold confirm button, which on click hands update and all of the
 * prompt's shared state to requestDownload. The state arrives as MutableState holders owned by the
 * caller, so requestDownload can write new values into them and the caller recomposes from those
 * values.
 */
package com.solvolix.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.solvolix.app.UpdateManager
import com.solvolix.app.data.AndroidUpdate
import com.solvolix.app.data.Store
import com.solvolix.app.data.UpdateInfo

/** Confirm button of the update prompt: starts the download of [update]. */
@Composable
internal fun UpdatePromptOkButton(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    store: Store,
    manager: UpdateManager,
    update: AndroidUpdate,
    toDownload: MutableState<AndroidUpdate?>,
    info: MutableState<UpdateInfo?>,
    error: MutableState<String?>,
    dlVersion: MutableState<String>,
    activeId: MutableState<Long>,
    progress: MutableState<Int>,
    installing: MutableState<Boolean>,
    needAllow: MutableState<Boolean>,
    pendingInstall: MutableState<Boolean>,
    downloading: MutableState<Boolean>,
    okLabel: String,
) {
    // Arguments are passed by position with update last. installing, needAllow, pendingInstall and
    // downloading share the type MutableState<Boolean>, so swapping any two of them still
    // compiles.
    TextButton(onClick = {
        requestDownload(
            context,
            launcher,
            toDownload,
            store,
            manager,
            info,
            error,
            dlVersion,
            activeId,
            progress,
            installing,
            needAllow,
            pendingInstall,
            downloading,
            update
        )
    }) { Text(okLabel, fontWeight = FontWeight.Bold) }
}
