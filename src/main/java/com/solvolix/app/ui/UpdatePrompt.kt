/*
 * Shows the update dialogs and drives the Android DownloadManager flow from a set of remembered
 * Compose states. An ON_RESUME observer asks the server for a newer build. The user confirms,
 * requestDownload asks for the legacy storage permission where needed, and startDownload either
 * reuses a finished saved download or enqueues a new one. A completion receiver and a 600 ms poll
 * then update progress and hand off to tryInstall. Every helper receives the same MutableState
 * objects, so a flag set inside a helper immediately changes which dialog the host composes.
 * Installing can wait on the unknown-apps permission and resumes on the next ON_RESUME while
 * pendingInstall is set.
 */
package com.solvolix.app.ui

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.solvolix.app.UpdateGate
import com.solvolix.app.UpdateManager
import com.solvolix.app.data.AndroidUpdate
import com.solvolix.app.data.Api
import com.solvolix.app.data.Store
import com.solvolix.app.data.UpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Remembered state lasts only while the host is in composition. The saved download id and version
 * in Store are what let a new composition re-attach to a download after the process is killed.
 */
@Composable
fun UpdatePromptHost(store: Store) {
    val ctx = LocalContext.current
    // Api and UpdateManager are built once per entry into composition, so recomposing the dialogs
    // does not recreate them.
    val api = remember { Api(store) }
    val manager = remember { UpdateManager(ctx, store) }
    val scope = rememberCoroutineScope()

    // A non-null value shows the "update available" dialog. It is cleared on "Later", on dismissal
    // of a non-forced update, and when a download starts.
    val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
    // Drives both the progress dialog and the poll loop. Setting it false only hides the dialog
    // and stops polling; nothing here cancels the DownloadManager job.
    val downloading = remember { mutableStateOf(false) }
    // Percent from 0 to 100, set to 100 on success and divided by 100 for the progress bar.
    val progress = remember { mutableStateOf(0) }
    // needAllow shows the permission dialog. pendingInstall remembers that an install should
    // resume when the user comes back from settings.
    val needAllow = remember { mutableStateOf(false) }
    val pendingInstall = remember { mutableStateOf(false) }
    // Guards tryInstall and startDownload against launching the installer twice. The resume
    // observer clears it on each ON_RESUME.
    val installing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The DownloadManager id being tracked. -1 means none, and every check here treats ids of 0 or
    // less as absent.
    val activeId = remember { mutableStateOf(-1L) }
    // Holds the update picked while the storage permission request is outstanding, so the result
    // callback knows what to download.
    val pendingAndroid = remember { mutableStateOf<AndroidUpdate?>(null) }
    val dlVerName = remember { mutableStateOf("") }
    // Together with runningCheck, throttles checkForUpdate to one server call per 30 minutes once
    // a check has started.
    val lastCheckAt = remember { mutableStateOf(0L) }
    val runningCheck = remember { mutableStateOf(false) }

    // Pre-Q legacy storage permission — only needed ≤ Android 9.
    val storageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val d = pendingAndroid.value
        // Cleared before acting, so a later permission result finds null and does not restart the
        // same download.
        pendingAndroid.value = null
        if (d != null) {
            if (granted) startDownload(store, manager, updateInfo, error, dlVerName, activeId, progress, installing, needAllow, pendingInstall, downloading, d)
            else error.value = msg(store, "L'autorisation de stockage est nécessaire pour télécharger la mise à jour.", "Storage permission is needed to download the update.")
        }
    }

    // Returning to the app: continue install / re-check for a pending update.
    val owner = LocalLifecycleOwner.current
    // Registers the ON_RESUME observer. It is keyed on owner, so a new lifecycle owner disposes
    // the old observer and gets a fresh one.
    DisposableEffect(owner, effect = UpdatePromptDisposableEffect(owner, manager, scope, downloading, needAllow, pendingInstall, store, installing, updateInfo, api, error, activeId, runningCheck, lastCheckAt))

    // Re-attach if a download was in flight when the app was killed.
    LaunchedEffect(Unit) {
        // A value of 0 or less in the store means no download was saved.
        val saved = store.updateDownloadId
        if (saved <= 0L) return@LaunchedEffect
        // The status lookup runs on the IO dispatcher, off the main thread.
        when (withContext(Dispatchers.IO) { manager.status(saved) }) {
            // Downloads still in flight reopen the progress dialog, and setting downloading starts
            // the poll loop again.
            DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED, DownloadManager.STATUS_PENDING -> {
                activeId.value = saved
                downloading.value = true
                dlVerName.value = store.updateDownloadVersion
            }
            // A finished download is tracked and its version name kept, but downloading stays
            // false, so no dialog or install starts from here.
            DownloadManager.STATUS_SUCCESSFUL -> { activeId.value = saved; dlVerName.value = store.updateDownloadVersion }
            else -> manager.clearSavedDownload()
        }
    }

    // The completion receiver lives exactly as long as the host stays in composition.
    DisposableEffect(Unit) {
        // Completions for any other id are ignored, including downloads this host did not start.
        val r = manager.registerCompleteReceiver { id ->
            if (id != activeId.value) return@registerCompleteReceiver
            when (manager.status(id)) {
                // On success the bar is filled and installation is attempted straight away. A
                // status other than SUCCESSFUL or FAILED does nothing.
                DownloadManager.STATUS_SUCCESSFUL -> { downloading.value = false; progress.value = 100; tryInstall(store, manager, installing, activeId, error, needAllow, pendingInstall) }
                DownloadManager.STATUS_FAILED -> {
                    downloading.value = false; manager.clearSavedDownload()
                    error.value = msg(store, "Le téléchargement a échoué. Vérifiez votre connexion, puis réessayez.", "Download failed. Check your connection and try again.")
                }
            }
        }
        // Unregisters the same receiver object registered above.
        onDispose { manager.unregisterReceiver(r) }
    }

    // Progress poll while downloading (the dialog may be hidden, download continues).
    LaunchedEffect(downloading.value, activeId.value) {
        // The effect is keyed on both states, so hiding the dialog or changing the id ends this
        // loop and starts a new effect. Once hidden, only the receiver reacts to completion.
        while (downloading.value && activeId.value > 0) {
            val p = withContext(Dispatchers.IO) { manager.progress(activeId.value) }
            // A negative result keeps the last shown percentage.
            if (p >= 0) progress.value = p
            val st = withContext(Dispatchers.IO) { manager.status(activeId.value) }
            // The poll and the receiver can both see success. Once the first installer launch has
            // set installing, tryInstall ignores the second call.
            if (st == DownloadManager.STATUS_SUCCESSFUL) { downloading.value = false; progress.value = 100; tryInstall(store, manager, installing, activeId, error, needAllow, pendingInstall); break }
            if (st == DownloadManager.STATUS_FAILED) {
                downloading.value = false; manager.clearSavedDownload()
                error.value = msg(store, "Le téléchargement a échoué. Vérifiez votre connexion, puis réessayez.", "Download failed. Check your connection and try again.")
                break
            }
            // 600 ms between polls, so the bar updates a bit under twice a second.
            delay(600)
        }
    }

    // 1) Update available.
    val info = updateInfo.value
    // The dialog needs both the response and its Android section; an update with no Android part
    // shows nothing.
    val android = info?.android
    if (info != null && android != null) {
        // For a forced update, dismissal is ignored and "Later" is not drawn. Otherwise the
        // declined versionCode is stored so UpdateGate can take it into account on later checks.
        AlertDialog(
            onDismissRequest = { if (!info.force) { store.updateDismissedCode = android.versionCode; updateInfo.value = null } },
            containerColor = Panel, titleContentColor = TextMain, textContentColor = TextDim,
            title = { Text(tr("Mise à jour disponible", "Update available"), color = TextMain, fontWeight = FontWeight.Bold, fontFamily = Inter) },
            text = { Text(tr("Une nouvelle version est disponible (v${android.versionName}). Voulez-vous la télécharger maintenant ?", "A new version is available (v${android.versionName}). Download it now?"), color = TextMain, fontSize = 15.5.sp, fontFamily = Inter) },
            confirmButton = {
                Button(onClick = {
                    requestDownload(ctx, storageLauncher, pendingAndroid, store, manager, updateInfo, error, dlVerName, activeId, progress, installing, needAllow, pendingInstall, downloading, android)
                }) { Text(tr("Mettre à jour", "Update"), color = Color.Black, fontWeight = FontWeight.Bold, fontFamily = Inter) }
            },
            dismissButton = {
                if (!info.force) TextButton(onClick = { store.updateDismissedCode = android.versionCode; updateInfo.value = null }) {
                    // Uses the same dismissal path as onDismissRequest, storing the declined
                    // versionCode.
                    Text(tr("Plus tard", "Later"), color = TextDim, fontFamily = Inter)
                }
            },
        )
    }

    // 2) Download in progress — own dialog (hide == dismiss), download continues in background.
    if (downloading.value) {
        // Dismissing only hides this dialog; the download keeps running in the background.
        AlertDialog(
            onDismissRequest = { downloading.value = false },
            containerColor = Panel, titleContentColor = TextMain, textContentColor = TextDim,
            title = { Text(tr("Téléchargement de la mise à jour", "Downloading update"), color = TextMain, fontWeight = FontWeight.Bold, fontFamily = Inter) },
            text = {
                Column {
                    // Both language variants are the same text, e.g. "SOLVOLIX v1.4 — 37 %".
                    Text(tr("SOLVOLIX v${dlVerName.value} — ${progress.value} %", "SOLVOLIX v${dlVerName.value} — ${progress.value} %"), color = TextMain, fontSize = 15.5.sp, fontFamily = Inter)
                    // Maps the 0–100 percentage to 0f–1f, e.g. 45 becomes 0.45.
                    LinearProgressIndicator(progress = { progress.value / 100f }, modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 10.dp), color = Ember, trackColor = Panel2)
                    Text(tr("Enregistré dans Téléchargements. Vous pouvez masquer cette fenêtre.", "Saved to Downloads. You can hide this window."), color = TextDim, fontSize = 13.sp, fontFamily = Inter)
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { downloading.value = false }) { Text(tr("Masquer", "Hide"), color = Ember, fontFamily = Inter) } },
        )
    }

    // 3) Allow installs from this source.
    if (needAllow.value) {
        // Dismissing or cancelling also clears pendingInstall, so the next resume does not reopen
        // this dialog.
        AlertDialog(
            onDismissRequest = { needAllow.value = false; pendingInstall.value = false },
            containerColor = Panel, titleContentColor = TextMain, textContentColor = TextDim,
            title = { Text(tr("Autoriser l'installation", "Allow installation"), color = TextMain, fontWeight = FontWeight.Bold, fontFamily = Inter) },
            text = { Text(tr("Pour installer la mise à jour, autorisez SOLVOLIX à installer des applications inconnues. Le réglage va s'ouvrir : activez l'autorisation, puis revenez ici — l'installation reprendra automatiquement.", "To install the update, allow SOLVOLIX to install unknown apps. Settings will open: enable the permission, then come back here — the install will resume automatically."), color = TextMain, fontSize = 15.5.sp, fontFamily = Inter) },
            confirmButton = {
                TextButton(onClick = {
                    needAllow.value = false
                    try { ctx.startActivity(manager.unknownAppsSettings()) } catch (_: Exception) {
                        // If settings cannot be opened, pendingInstall is dropped and the error
                        // dialog replaces the permission prompt.
                        pendingInstall.value = false; error.value = msg(store, "Impossible d'ouvrir les réglages.", "Could not open settings.")
                    }
                }) { Text(tr("Autoriser", "Allow"), color = Color.Black, fontWeight = FontWeight.Bold, fontFamily = Inter) }
            },
            dismissButton = { TextButton(onClick = { needAllow.value = false; pendingInstall.value = false }) { Text(tr("Annuler", "Cancel"), color = TextDim, fontFamily = Inter) } },
        )
    }

    // 4) Error.
    error.value?.let { msgText ->
        AlertDialog(
            onDismissRequest = { error.value = null },
            containerColor = Panel, titleContentColor = TextMain, textContentColor = TextDim,
            title = { Text(tr("Mise à jour", "Update"), color = DangerLight, fontWeight = FontWeight.Bold, fontFamily = Inter) },
            text = { Text(msgText, color = TextMain, fontSize = 15.5.sp, fontFamily = Inter) },
            confirmButton = { TextButton(onClick = { error.value = null }) { Text(tr("OK", "OK"), color = Ember, fontFamily = Inter) } },
        )
    }
}

/** Picks the English text when the app language is English, the French one otherwise. */
private fun msg(store: Store, fr: String, en: String): String = if (store.lang == "en") en else fr

/**
 * Leaves the "available" and error dialogs closed, then either installs an already-downloaded file
 * for the same version or enqueues a fresh download.
 */
private fun startDownload(
    store: Store, manager: UpdateManager,
    updateInfo: MutableState<UpdateInfo?>,
    error: MutableState<String?>,
    dlVerName: MutableState<String>,
    activeId: MutableState<Long>,
    progress: MutableState<Int>,
    installing: MutableState<Boolean>,
    needAllow: MutableState<Boolean>,
    pendingInstall: MutableState<Boolean>,
    downloading: MutableState<Boolean>,
    d: AndroidUpdate,
) {
    updateInfo.value = null
    error.value = null
    dlVerName.value = d.versionName
    val saved = store.updateDownloadId
    // Reuse needs all three: a saved id, the same versionCode, and a finished status. For example,
    // a saved code of 20 with 20 offered installs directly, while 21 offered enqueues a new
    // download.
    if (saved > 0 && store.updateDownloadCode == d.versionCode && manager.status(saved) == DownloadManager.STATUS_SUCCESSFUL) {
        activeId.value = saved; progress.value = 100
        // The id and full bar are still set, but a second installer launch is skipped.
        if (installing.value) return
        val uri = manager.installUri(saved)
        if (uri != null) {
            // Without the unknown-apps permission this path shows the permission dialog instead,
            // and resume handling retries through tryInstall.
            if (manager.canInstall()) { installing.value = true; try { manager.launchInstall(uri) } catch (_: Exception) { installing.value = false; error.value = msg(store, "Impossible d'ouvrir le programme d'installation.", "Could not open the installer.") } }
            else { needAllow.value = true; pendingInstall.value = true }
        } else error.value = msg(store, "Mise à jour introuvable. Réessayez.", "Update file not found. Try again.")
        // Returning here keeps a completed download from being fetched again.
        return
    }
    // Setting downloading shows the progress dialog. The new id assigned below re-keys the poll
    // loop and is matched by the receiver.
    downloading.value = true
    progress.value = 0
    activeId.value = manager.enqueue(d.url, d.versionName, d.versionCode, store.lang)
}

/**
 * Runs its checks in order: skip if already installing, require a file uri, require install
 * permission, then launch. Each failing check returns early and sets a different state.
 */
private fun tryInstall(
    store: Store, manager: UpdateManager,
    installing: MutableState<Boolean>,
    activeId: MutableState<Long>,
    error: MutableState<String?>,
    needAllow: MutableState<Boolean>,
    pendingInstall: MutableState<Boolean>,
) {
    if (installing.value) return
    val uri = manager.installUri(activeId.value)
    if (uri == null) { error.value = msg(store, "Mise à jour introuvable. Réessayez.", "Update file not found. Try again."); return }
    // Records the pending install so the resume observer continues it once the permission is
    // granted.
    if (!manager.canInstall()) { needAllow.value = true; pendingInstall.value = true; return }
    // Set before launching so a duplicate trigger while the installer opens is ignored. A failed
    // launch resets it.
    installing.value = true
    try { manager.launchInstall(uri) } catch (_: Exception) {
        installing.value = false
        error.value = msg(store, "Impossible d'ouvrir le programme d'installation.", "Could not open the installer.")
    }
}

/** External storage legacy permission is needed only on Android 9 (API 28) and below. */
internal fun requestDownload(
    ctx: Context,
    storageLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingAndroid: MutableState<AndroidUpdate?>,
    store: Store, manager: UpdateManager,
    updateInfo: MutableState<UpdateInfo?>,
    error: MutableState<String?>,
    dlVerName: MutableState<String>,
    activeId: MutableState<Long>,
    progress: MutableState<Int>,
    installing: MutableState<Boolean>,
    needAllow: MutableState<Boolean>,
    pendingInstall: MutableState<Boolean>,
    downloading: MutableState<Boolean>,
    d: AndroidUpdate,
) {
    // Only on API 28 and below, and only when the storage permission is not yet granted, the
    // update is parked in pendingAndroid and the permission is requested. The launcher callback
    // then starts the download.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        android.content.pm.PackageManager.PERMISSION_GRANTED
    ) { pendingAndroid.value = d; storageLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE); return }
    startDownload(store, manager, updateInfo, error, dlVerName, activeId, progress, installing, needAllow, pendingInstall, downloading, d)
}

/**
 * Runs on every resume and sets updateInfo only when the gate says to prompt. Failures set no
 * state, so the user sees nothing.
 */
internal suspend fun checkForUpdate(
    api: Api, store: Store,
    downloading: MutableState<Boolean>,
    needAllow: MutableState<Boolean>,
    pendingInstall: MutableState<Boolean>,
    installing: MutableState<Boolean>,
    updateInfo: MutableState<UpdateInfo?>,
    error: MutableState<String?>,
    activeId: MutableState<Long>,
    manager: UpdateManager,
    runningCheck: MutableState<Boolean>,
    lastCheckAt: MutableState<Long>,
) {
    // Never checks while a download, install, or permission step is under way, so the dialogs
    // never stack.
    if (downloading.value || needAllow.value || pendingInstall.value || installing.value) return
    // A dialog already showing an update or an error blocks a new check.
    if (updateInfo.value != null || error.value != null) return
    val id = activeId.value
    // The tracked id may still be running even after the progress dialog was hidden, so a new
    // check is skipped in that case too.
    if (id > 0) {
        val st = withContext(Dispatchers.IO) { manager.status(id) }
        if (st == DownloadManager.STATUS_RUNNING || st == DownloadManager.STATUS_PAUSED || st == DownloadManager.STATUS_PENDING) return
    }
    val now = System.currentTimeMillis()
    // The 30-minute throttle applies only once runningCheck is set. For example, a check at 10:00
    // blocks resumes at 10:20 but allows one at 10:31.
    if (runningCheck.value && now - lastCheckAt.value < 30 * 60 * 1000) return
    // The time and flag are recorded before the network call, so overlapping resumes are throttled
    // too.
    lastCheckAt.value = now
    runningCheck.value = true
    try {
        val info = api.updateInfo()
        // A response without an Android section ends the check quietly.
        val a = info.android ?: return
        // Passes the server versionCode, the constant 19, the stored dismissed code and the force
        // flag to UpdateGate, which decides whether to show the dialog.
        if (UpdateGate.shouldPrompt(a.versionCode, 19, store.updateDismissedCode, info.force)) updateInfo.value = info
    } catch (_: Exception) {
    }
}

/** Body of the host's lifecycle effect (see UpdatePromptDisposableEffect): an ON_RESUME observer. */
internal fun updatePromptDisposableEffect(
    owner: LifecycleOwner, manager: UpdateManager, scope: CoroutineScope,
    downloading: MutableState<Boolean>,
    needAllow: MutableState<Boolean>,
    pendingInstall: MutableState<Boolean>,
    store: Store,
    installing: MutableState<Boolean>,
    updateInfo: MutableState<UpdateInfo?>,
    api: Api,
    error: MutableState<String?>,
    activeId: MutableState<Long>,
    runningCheck: MutableState<Boolean>,
    lastCheckAt: MutableState<Long>,
    effect: DisposableEffectScope,
): DisposableEffectResult = with(effect) {
    // Only ON_RESUME is handled; all other lifecycle events pass through untouched.
    val obs = LifecycleEventObserver { _, e ->
        if (e == Lifecycle.Event.ON_RESUME) {
            // Coming back to the app, for example after the installer closes, clears the guard so
            // a later install attempt is not blocked.
            installing.value = false
            if (pendingInstall.value) {
                // If the permission is now granted, the install resumes; if not, the permission
                // dialog is shown again.
                if (manager.canInstall()) { pendingInstall.value = false; tryInstall(store, manager, installing, activeId, error, needAllow, pendingInstall) } else needAllow.value = true
            }
            // The check runs in the host's coroutine scope, which is cancelled when the host
            // leaves composition.
            scope.launch {
                checkForUpdate(api, store, downloading, needAllow, pendingInstall, installing, updateInfo, error, activeId, manager, runningCheck, lastCheckAt)
            }
        }
    }
    owner.lifecycle.addObserver(obs)
    // Removes the observer when the effect is disposed, so an old owner keeps no reference to
    // these states.
    onDispose { owner.lifecycle.removeObserver(obs) }
}
