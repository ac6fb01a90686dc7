package com.solvolix.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.solvolix.app.ChatState
import com.solvolix.app.ChatViewModel
import com.solvolix.app.LiveKitCallManager
import com.solvolix.app.VoiceCallManager
import com.solvolix.app.data.ApiException
import com.solvolix.app.data.Conversation
import com.solvolix.app.data.Message
import com.solvolix.app.data.Store
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Main screen after sign-in: drawer, top bar, messages, composer, dialogs and the voice call. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatRoot(
    vm: ChatViewModel,
    store: Store,
    onLogout: () -> Unit,
    onOpenLibrary: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenProfile: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // vm.s and the two call managers' states are mirrored into Compose state by the collectors.
    val chatState = remember { mutableStateOf(vm.s.value) }
    LaunchedEffect(vm) { vm.s.collect(ChatStateCollector(chatState)) }
    val s = chatState.value
    // A session the server no longer accepts (HTTP 401) signs the user out.
    LaunchedEffect(vm) {
        try { vm.api.me() } catch (e: ApiException) { if (e.code == 401) onLogout() } catch (_: Exception) { }
    }
    val input = remember { mutableStateOf("") }
    val remoteSheet = remember { mutableStateOf(false) }
    val deleteTarget = remember { mutableStateOf<Conversation?>(null) }
    val allConvs = remember { mutableStateOf(false) }
    val preview = remember { mutableStateOf<MediaPreview?>(null) }
    // Newest conversation first.
    val sortedConvs = s.conversations.sortedByDescending { it.id }

    // The Unit key keeps one LiveKit manager for the screen; an on-device call gets a fresh
    // VoiceCallManager each time, since end() is final for its instance.
    val liveKit = remember { LiveKitCallManager(ctx, vm.api, store, scope) }
    var voiceCall by remember { mutableStateOf<VoiceCallManager?>(null) }
    val liveCallState = remember { mutableStateOf(LiveKitCallManager.State()) }
    val voiceCallState = remember { mutableStateOf(VoiceCallManager.State()) }
    LaunchedEffect(liveKit) { liveKit.state.collect(LiveCallStateCollector(liveCallState)) }
    LaunchedEffect(voiceCall) { voiceCall?.state?.collect(VoiceCallStateCollector(voiceCallState)) }
    // LiveKit first; when it cannot place the call, the on-device call takes over and gets the
    // agent's replies through vm.voiceHook.
    fun startCall() {
        scope.launch {
            if (!liveKit.start()) {
                val vc = VoiceCallManager(ctx, vm.api, store, scope, send = vm::send,
                    isStreaming = { vm.s.value.streaming })
                vm.voiceHook = vc::onAgentReply
                voiceCall = vc
                vc.start()
            }
        }
    }
    fun endCall() {
        if (liveCallState.value.active) liveKit.end()
        voiceCall?.end()
        vm.voiceHook = null
    }
    DisposableEffect(Unit) { onDispose { endCall() } }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCall()
    }

    // Attachments: the picked file is copied to the cache, then uploaded by the view model.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch {
            val cr = ctx.contentResolver
            val mime = cr.getType(uri) ?: "application/octet-stream"
            var name = "upload"
            cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) name = it.getString(0) ?: name
            }
            val f = File(ctx.cacheDir, name)
            withContext(Dispatchers.IO) {
                cr.openInputStream(uri)?.use { inp -> f.outputStream().use { inp.copyTo(it) } }
            }
            vm.attach(f, mime)
        }
    }

    BackHandler(drawerState.isOpen) { scope.launch(block = ChatRootDrawerClose1(drawerState)) }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = Color.Transparent,
                modifier = Modifier.background(SideGradient)) {
                ChatDrawerSheetLegacy(vm, sortedConvs, onOpenLibrary, onOpenSettings, onOpenProfile,
                    scope, drawerState, chatState, remoteSheet, deleteTarget, allConvs)
            }
        },
    ) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            ChatTopBar(vm, s) { scope.launch { drawerState.open() } }
            ChatMessages(vm, s, input, preview, Modifier.weight(1f))
            ChatNotices(vm, s)
            ChatComposer(vm, s, input,
                onPick = { mime -> picker.launch(mime) },
                onCall = {
                    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED) startCall()
                    else micPermission.launch(Manifest.permission.RECORD_AUDIO)
                })
        }
    }

    // ── Full conversation list ──
    if (allConvs.value) {
        val rows = remember(sortedConvs) {
            ChatItemContent(sortedConvs, vm, scope, drawerState, chatState, allConvs, deleteTarget)
        }
        AlertDialog(
            onDismissRequest = { allConvs.value = false },
            confirmButton = { TextButton(onClick = { allConvs.value = false }) { Text(tr("Fermer", "Close")) } },
            title = { if (sortedConvs.isEmpty()) ChatScreenLambdas.noConversationsTitle() else Text(tr("Conversations", "Conversations")) },
            text = { if (sortedConvs.isEmpty()) ChatScreenLambdas.noConversationsHint() else {
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    items(sortedConvs.size, key = ChatRootItemKey({ it.id }, sortedConvs),
                        contentType = ChatRootItemContentType(ChatRootItemsContentType, sortedConvs)) { index ->
                        with(rows) { invoke(index) }
                    }
                }
            } },
            containerColor = Panel, titleContentColor = TextMain, textContentColor = TextDim,
        )
    }

    // ── Delete confirmation ──
    deleteTarget.value?.let { c ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            confirmButton = {
                TextButton(onClick = { deleteTarget.value = null; vm.deleteConv(c.id) }) {
                    Text(tr("Supprimer", "Delete"), color = Crimson)
                }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text(tr("Annuler", "Cancel")) } },
            title = { Text(tr("Supprimer cette conversation ?", "Delete this conversation?")) },
            text = { Text(c.title ?: tr("Nouvelle conversation", "New chat"), fontSize = 14.5.sp) },
            containerColor = Panel, titleContentColor = TextMain, textContentColor = TextDim,
        )
    }

    // ── PC permission request ── it stays until answered.
    s.pendingPermission?.let { p ->
        val what = p.request.command ?: p.request.path ?: p.request.tool ?: ""
        AlertDialog(
            onDismissRequest = {},
            icon = ChatScreenLambdas.permissionLockIcon,
            title = ChatScreenLambdas.permissionTitle,
            text = { Text("${p.device_name ?: "PC"} : ${p.request.tool ?: "tool"}\n$what", fontSize = 14.5.sp) },
            confirmButton = { TextButton(onClick = { vm.decidePermission(true) }, content = ChatScreenLambdas.allowLabel) },
            dismissButton = { TextButton(onClick = { vm.decidePermission(false) }, content = ChatScreenLambdas.denyLabel) },
            containerColor = Panel, titleContentColor = TextMain, textContentColor = TextDim,
        )
    }

    // ── Remote sheet ──
    if (remoteSheet.value) {
        ModalBottomSheet(onDismissRequest = { remoteSheet.value = false }, containerColor = Panel) {
            RemoteSheet(vm, s)
        }
    }

    // ── Media preview ──
    val downloading = tr("Téléchargement…", "Downloading…")
    val downloadFailed = tr("Échec du téléchargement", "Download failed")
    val preparingShare = tr("Préparation du partage…", "Preparing share…")
    val shareFailed = tr("Échec du partage", "Share failed")
    preview.value?.let { p ->
        MediaPreviewOverlay(
            p, vm.api,
            onDismiss = { preview.value = null },
            onDownload = { download(ctx, p.url, p.name, downloading, downloadFailed) },
            onShare = { scope.launch { shareMediaPreview(ctx, vm.api, p, preparingShare, shareFailed) } },
        )
    }

    // ── Voice call ── the LiveKit call's state when it is active, else the on-device call's.
    val live = liveCallState.value
    val voice = voiceCallState.value
    if (live.active || voice.active) {
        CallOverlay(
            phase = if (live.active) live.phase else voice.phase,
            status = if (live.active) live.status else voice.status,
            who = if (live.active) live.who else voice.who,
            transcript = if (live.active) live.transcript else voice.transcript,
            micLevel = if (live.active) live.micLevel else voice.micLevel,
            agentLevel = if (live.active) live.agentLevel else 0f,
            speaking = if (live.active) live.agentSpeaking else voice.phase == "speaking",
            muted = if (live.active) live.muted else voice.muted,
            onMute = { if (live.active) liveKit.toggleMute() else voiceCall?.toggleMute() },
            onEnd = { endCall() },
        )
    }
}

/** One conversation of the drawer or the full list; the trash icon asks to delete it. */
@Composable
fun ConvRow(conv: Conversation, active: Boolean, onClick: () -> Unit, onDelete: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (active) NeonCyan.copy(alpha = 0.10f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A conversation bound to a desktop shows the computer icon.
        if (conv.workspace_device != null) {
            Icon(VyIcons.Computer, null, tint = Gold, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(
            conv.title ?: tr("Nouvelle conversation", "New chat"),
            color = if (active) TextMain else TextDim, fontSize = 14.sp,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
        IconButton(onClick = onDelete) {
            Icon(VyIcons.Trash, tr("Supprimer", "Delete"), tint = TextDim, modifier = Modifier.size(16.dp))
        }
    }
}

// Menu, model picker (only usable models can be chosen) and balance.
@Composable
private fun ChatTopBar(vm: ChatViewModel, s: ChatState, onMenu: () -> Unit) {
    var modelMenu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().background(HeaderBg).padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onMenu) { Icon(VyIcons.Menu, tr("Menu", "Menu"), tint = TextMain) }
        Box(Modifier.weight(1f)) {
            Row(
                Modifier.clip(RoundedCornerShape(8.dp)).clickable { modelMenu = true }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(s.models.firstOrNull { it.id == s.modelId }?.name ?: s.modelId,
                    color = TextMain, fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Icon(VyIcons.ChevronDown, null, tint = TextDim, modifier = Modifier.size(16.dp))
            }
            DropdownMenu(expanded = modelMenu, onDismissRequest = { modelMenu = false }) {
                s.models.forEach { m ->
                    DropdownMenuItem(
                        text = {
                            Column {
                                Text(m.name, fontWeight = if (m.id == s.modelId) FontWeight.Bold else FontWeight.Normal)
                                val desc = tr(m.desc_fr ?: "", m.desc_en ?: "")
                                if (desc.isNotEmpty()) Text(desc, fontSize = 12.sp, color = TextDim)
                            }
                        },
                        enabled = m.usable,
                        onClick = { vm.setModel(m.id); modelMenu = false },
                    )
                }
            }
        }
        Text(tr("%.2f crédits", "%.2f credits").format(s.balance), color = Gold, fontSize = 13.sp,
            modifier = Modifier.padding(end = 12.dp))
    }
}

// The conversation: the empty-chat header, or user messages and assistant replies.
@Composable
private fun ChatMessages(vm: ChatViewModel, s: ChatState, input: MutableState<String>,
                         preview: MutableState<MediaPreview?>, modifier: Modifier) {
    val listState = rememberLazyListState()
    val onChoice = remember(vm) { ChatBodyChoice(vm) }
    val onPlanStep = remember(vm) { ChatBodyPlanStep(vm) }
    val onPreview = remember(preview) { ChatBodyPreview(preview) }
    // Follows the newest message and the reply as it streams in.
    LaunchedEffect(s.messages.size, s.messages.lastOrNull()?.content?.length) {
        if (s.messages.isNotEmpty()) listState.scrollToItem(s.messages.size - 1)
    }
    if (s.loading) {
        Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = NeonCyan) }
        return
    }
    LazyColumn(modifier.fillMaxWidth().padding(horizontal = 16.dp), state = listState,
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (s.messages.isEmpty()) item(content = ChatBodyItem(input))
        itemsIndexed(s.messages) { i, m ->
            if (m.role == "user") UserMessage(m, vm)
            else AssistantMessage(m, vm.api, if (m.streaming) s.elapsed else 0, i,
                onUiEvent = onChoice, onUiAction = onPlanStep, onMediaClick = onPreview)
        }
        item(content = ChatScreenLambdas.listEndSpacer)
    }
}

@Composable
private fun UserMessage(m: Message, vm: ChatViewModel) {
    val ctx = LocalContext.current
    val view = LocalView.current
    val copyLabel = tr("Copié", "Copied")
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        Column(
            Modifier.widthIn(max = 320.dp).clip(RoundedCornerShape(14.dp)).background(UserBubble)
                .border(1.dp, UserLine, RoundedCornerShape(14.dp)).padding(horizontal = 14.dp, vertical = 10.dp)
        ) {
            m.attach_name?.let { Text("📎 $it", color = TextDim, fontSize = 13.sp) }
            m.image_path?.let { coil.compose.AsyncImage(vm.api.fixUrl(it), null, Modifier.size(160.dp).clip(RoundedCornerShape(10.dp))) }
            MarkdownContent(m.content, isRtlText(m.content)) { copyMessageText(ctx, view, m.content, copyLabel) }
        }
    }
}

// Error and remote notices, each dismissed by its close icon; the cloud retry after a PC went offline.
@Composable
private fun ChatNotices(vm: ChatViewModel, s: ChatState) {
    s.error?.let { NoticeRow(it, DangerLight, vm::dismissError) }
    s.remoteNotice?.let { NoticeRow(it, Gold, vm::dismissRemoteNotice) }
    if (s.offlineRetry != null) {
        Button(onClick = vm::retryInCloud, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            content = ChatScreenLambdas.continueInCloudLabel)
    }
}

@Composable
private fun NoticeRow(text: String, color: Color, onDismiss: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).clip(RoundedCornerShape(10.dp))
            .background(Panel).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = color, fontSize = 13.5.sp, modifier = Modifier.weight(1f))
        IconButton(onClick = onDismiss, content = ChatScreenLambdas.closeIcon)
    }
}

// Attachment chip, attach menu, text field, send or stop, and the call button.
@Composable
private fun ChatComposer(vm: ChatViewModel, s: ChatState, input: MutableState<String>,
                         onPick: (String) -> Unit, onCall: () -> Unit) {
    var attachMenu by remember { mutableStateOf(false) }
    // Text handed back by the view model (e.g. after a failed upload) refills the field once.
    LaunchedEffect(s.inputRestore) {
        s.inputRestore?.let { input.value = it; vm.consumeInputRestore() }
    }
    Column(Modifier.fillMaxWidth().background(ComposerBg).padding(8.dp)) {
        if (s.uploading || s.attachment != null) {
            Row(
                Modifier.padding(bottom = 6.dp).clip(RoundedCornerShape(8.dp)).background(Panel2)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (s.uploading) {
                    CircularProgressIndicator(Modifier.size(14.dp), color = NeonCyan, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(if (s.sendQueued) tr("Envoi après le téléversement…", "Sending after upload…")
                         else tr("Téléversement…", "Uploading…"), color = TextDim, fontSize = 13.sp)
                } else s.attachment?.let { a ->
                    Icon(if (a.kind == "image") VyIcons.Gallery else VyIcons.Folder, null,
                        tint = EmberLight, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(a.name, color = TextMain, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.widthIn(max = 220.dp))
                    IconButton(onClick = vm::clearAttachment, modifier = Modifier.size(28.dp),
                        content = ChatScreenLambdas.closeIcon)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box {
                IconButton(onClick = { attachMenu = true }) { Icon(VyIcons.Attach, tr("Joindre", "Attach"), tint = TextDim) }
                DropdownMenu(expanded = attachMenu, onDismissRequest = { attachMenu = false }) {
                    DropdownMenuItem(text = { Text(tr("Image", "Image")) },
                        leadingIcon = { Icon(VyIcons.Gallery, null) },
                        onClick = { attachMenu = false; onPick("image/*") })
                    DropdownMenuItem(text = { Text(tr("Fichier", "File")) },
                        leadingIcon = { Icon(VyIcons.Folder, null) },
                        onClick = { attachMenu = false; onPick("*/*") })
                }
            }
            TextField(
                value = input.value, onValueChange = { input.value = it },
                placeholder = { Text(tr("Écrivez un message…", "Type a message…"), color = TextDim) },
                modifier = Modifier.weight(1f), maxLines = 6,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Panel, unfocusedContainerColor = Panel,
                    focusedTextColor = TextMain, unfocusedTextColor = TextMain,
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent),
                shape = RoundedCornerShape(18.dp),
            )
            IconButton(onClick = onCall) { Icon(VyIcons.WaveBubble, tr("Appel vocal", "Voice call"), tint = NeonCyanSoft) }
            if (s.streaming) {
                IconButton(onClick = vm::stop) { Icon(VyIcons.Stop, tr("Arrêter", "Stop"), tint = DangerLight) }
            } else {
                IconButton(onClick = {
                    val t = input.value.trim()
                    if (t.isNotEmpty()) { vm.send(t); input.value = "" }
                }) { Icon(VyIcons.Send, tr("Envoyer", "Send"), tint = NeonCyan) }
            }
        }
    }
}

// Devices with their status, the Remote switch and refresh.
@Composable
private fun RemoteSheet(vm: ChatViewModel, s: ChatState) {
    val refresh = RemoteSheetRefreshIcon(tr("Actualiser", "Refresh"))
    val connect = RemoteSheetConnectContent(tr("Connecter un PC", "Connect a PC"))
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(VyIcons.Remote, null, tint = if (s.remoteGlobal) EmberLight else TextDim, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            Text("Remote", color = TextMain, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f))
            IconButton(onClick = vm::refreshDevices) { refresh() }
            if (s.remoteBusy) CircularProgressIndicator(Modifier.size(20.dp), color = NeonCyan, strokeWidth = 2.dp)
            else Switch(checked = s.remoteGlobal, onCheckedChange = { vm.setRemoteGlobal(it) })
        }
        Text(tr("Laissez SOLVOLIX agir sur votre PC depuis le téléphone.",
                "Let SOLVOLIX act on your PC from your phone."), color = TextDim, fontSize = 13.5.sp)
        s.remoteNotice?.let { Text(it, color = Gold, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(12.dp))
        s.devices.forEach { d ->
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(VyIcons.Computer, null, tint = TextDim, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(d.name.ifEmpty { d.kind }, color = TextMain, fontSize = 15.sp)
                    Text(
                        (if (d.online) tr("En ligne", "Online") else tr("Hors ligne", "Offline")) +
                            (if (d.remote_enabled) " · Remote ON" else ""),
                        color = TextDim, fontSize = 12.5.sp,
                    )
                }
                Box(Modifier.size(8.dp).clip(CircleShape).background(if (d.online) OnlineGreen else OfflineGrey))
            }
        }
        // With no device yet, turning Remote on is what tells how to connect a PC.
        if (s.devices.isEmpty()) {
            Button(onClick = { vm.setRemoteGlobal(true) }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                with(connect) { invoke() }
            }
        }
    }
}

// Full-screen call: the chrome blob follows the levels; mute and hang up below the status.
@Composable
private fun CallOverlay(phase: String, status: String, who: String, transcript: String,
                        micLevel: Float, agentLevel: Float, speaking: Boolean, muted: Boolean,
                        onMute: () -> Unit, onEnd: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Bg.copy(alpha = 0.96f)),
        contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(24.dp)) {
            LiquidChromeBlob(level = if (speaking) agentLevel else micLevel, speaking = speaking,
                modifier = Modifier.size(260.dp), ambient = micLevel, subdued = muted)
            Text(phase.uppercase(), color = Gold, fontSize = 11.sp, letterSpacing = 2.sp, fontWeight = FontWeight.Bold)
            Text(status, color = TextMain, fontSize = 16.sp, modifier = Modifier.padding(top = 6.dp))
            if (transcript.isNotEmpty()) {
                Text(if (who.isNotEmpty()) "$who : $transcript" else transcript, color = TextDim,
                    fontSize = 14.sp, maxLines = 4, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 10.dp))
            }
            Row(Modifier.padding(top = 28.dp), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                IconButton(onClick = onMute, modifier = Modifier.size(64.dp).clip(CircleShape).background(Panel2)) {
                    Icon(if (muted) VyIcons.MicOff else VyIcons.Mic,
                        if (muted) tr("Réactiver le micro", "Unmute") else tr("Couper le micro", "Mute"), tint = TextMain)
                }
                IconButton(onClick = onEnd, modifier = Modifier.size(64.dp).clip(CircleShape).background(Danger)) {
                    Icon(VyIcons.EndCall, tr("Raccrocher", "End call"), tint = Color.White)
                }
            }
        }
    }
}
