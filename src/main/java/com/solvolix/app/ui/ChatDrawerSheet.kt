/*
 * Builds the navigation drawer content as a column of rows: a header, a library entry, a
 * remote-control entry with a device status dot, up to five recent conversations with a link to
 * the rest, a new-chat button, and settings and profile entries. It reads chatState for the device
 * list, the remote flag and the current conversation id. It reports choices back either through
 * the callbacks or by writing to the MutableState parameters, which other composables observe.
 * Most rows run their action first and then close the drawer through the given coroutine scope.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvolix.app.ChatState
import com.solvolix.app.ChatViewModel
import com.solvolix.app.data.Conversation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the navigation drawer sheet shown by ChatRoot.
@Composable
internal fun ColumnScope.ChatDrawerSheetLegacy(
    vm: ChatViewModel,
    sortedConvs: List<Conversation>,
    onOpenLibrary: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenProfile: () -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    chatState: MutableState<ChatState>,
    remoteSheetState: MutableState<Boolean>,
    deleteTargetState: MutableState<Conversation?>,
    allConvsState: MutableState<Boolean>,
) {
    Spacer(Modifier.height(24.dp))

    // ── HEADER ──
    Column(Modifier.padding(horizontal = 20.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text("SOLVOLIX", fontFamily = SpaceGrotesk, fontWeight = FontWeight.Bold,
                fontSize = 24.sp, letterSpacing = 4.sp, color = TextMain)
            Spacer(Modifier.width(6.dp))
            // The row aligns children to the bottom, and the 3 dp bottom padding lifts the smaller
            // "AI" text so it sits near the baseline of "SOLVOLIX".
            Text("AI", fontFamily = SpaceGrotesk, fontWeight = FontWeight.Bold,
                fontSize = 13.sp, letterSpacing = 1.sp, color = Gold,
                modifier = Modifier.padding(bottom = 3.dp))
        }
        IntelligenceTagline(modifier = Modifier.padding(top = 2.dp))
    }

    Spacer(Modifier.height(12.dp))

    // ── LIBRARY ──
    Row(
        Modifier.fillMaxWidth().heightIn(min = 50.dp)
            .clickable { onOpenLibrary(); scope.launch { drawerState.close() } }
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The row's click runs onOpenLibrary and then launches drawerState.close(); close()
        // suspends, so it must run in a coroutine and cannot be called directly from the click
        // lambda.
        Icon(VyIcons.Library, null, tint = EmberLight, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(tr("Bibliothèque", "Library"),
            fontWeight = FontWeight.SemiBold, fontSize = 15.sp, color = TextMain)
    }

    // ── REMOTE ──
    run {
        // True when at least one device reports online; it is computed once per recomposition of
        // this block and used only for the status dot.
        val hasOnline = chatState.value.devices.any { it.online }
        Row(
            Modifier.fillMaxWidth().heightIn(min = 50.dp)
                .clickable {
                    // A click asks the view model to refresh devices, then sets remoteSheetState
                    // to true so whoever observes it can open the remote sheet, then closes the
                    // drawer.
                    vm.refreshDevices()
                    remoteSheetState.value = true
                    scope.launch { drawerState.close() }
                }
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon tint follows remoteGlobal: EmberLight while remote is on, TextDim while it
            // is off.
            Icon(VyIcons.Remote, null,
                tint = if (chatState.value.remoteGlobal) EmberLight else TextDim,
                modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(12.dp))
            // weight(1f) makes the label take all leftover width, which pushes the ON badge and
            // the status dot to the end of the row.
            Text("Remote", fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
                color = TextMain, modifier = Modifier.weight(1f))

            // Affiche "ON" en gold si remote activé
            if (chatState.value.remoteGlobal) {
                Text("ON", fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    color = Gold, letterSpacing = 1.sp,
                    modifier = Modifier.padding(end = 8.dp))
            }
            // Pastille de statut
            Box(
                Modifier.size(8.dp).clip(CircleShape)
                    .background(when {
                        // An empty device list is checked first, so it shows TextDim rather than
                        // OfflineGrey. For example, devices [offline, online] give OnlineGreen,
                        // and [offline] alone gives OfflineGrey.
                        chatState.value.devices.isEmpty() -> TextDim
                        hasOnline -> OnlineGreen
                        else -> OfflineGrey
                    })
            )
        }
    }

    // The history list below has weight(1f) inside the sheet's Column, so it takes the leftover
    // height and scrolls. This keeps New chat, Settings and Profile pinned under it.
    HorizontalDivider(color = Panel2, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))

    // ── HISTORIQUE ──
    LazyColumn(modifier = Modifier.weight(1f)) {
        // Only the first five conversations are shown, in the order given. Keying by id keeps item
        // identity stable across reorders, and Compose requires these keys to be unique. A row is
        // marked active when its id equals chatState's convId.
        items(sortedConvs.take(5), key = { it.id }) { conv ->
            ConvRow(conv,
                active = conv.id == chatState.value.convId,
                onClick = OpenConversationAction(vm, conv, scope, drawerState),
                onDelete = DeleteTargetAction(conv, deleteTargetState))
        }
        if (sortedConvs.size > 5) {
            item {
                // With 8 conversations, five rows appear plus "See 3 more conversations". With
                // exactly 5 or fewer, no link appears. Clicking the link sets allConvsState but
                // leaves the drawer open.
                val remaining = sortedConvs.size - 5
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 50.dp)
                        .clickable { allConvsState.value = true }
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(VyIcons.More, null, tint = TextDim, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(12.dp))
                    Text(
                        tr("Voir les $remaining autres conversations",
                            "See $remaining more conversations"),
                        fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = TextDim
                    )
                }
            }
        }
    }

    HorizontalDivider(color = Panel2, modifier = Modifier.padding(horizontal = 16.dp))

    // ── NEW CHAT ──
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(NeonCyan.copy(alpha = 0.07f))
            .border(1.dp, NeonCyan.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
            .clickable { vm.openConv(null); scope.launch { drawerState.close() } }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A click calls vm.openConv with null instead of a conversation, then closes the drawer.
        // The modifier order (clip, background, border, clickable, then padding) keeps the tint,
        // the outline and the ripple inside the 10 dp rounded shape, while the earlier 12/8 dp
        // padding insets the button from the sheet edges.
        Icon(VyIcons.NewChat, null, tint = NeonCyanSoft, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(9.dp))
        Text(tr("Nouvelle conversation", "New chat"),
            fontWeight = FontWeight.SemiBold, fontSize = 14.5.sp, color = NeonCyanSoft)
    }

    // ── SETTINGS ──
    Row(
        Modifier.fillMaxWidth().heightIn(min = 50.dp)
            .clickable { onOpenSettings(); scope.launch { drawerState.close() } }
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Like Library, the Settings row runs its callback before launching the drawer close, and
        // the Profile row below does the same.
        Icon(VyIcons.Settings, null, tint = TextDim, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(tr("Réglages", "Settings"),
            fontWeight = FontWeight.SemiBold, fontSize = 15.sp, color = TextMain)
    }

    // ── PROFILE ──
    Row(
        Modifier.fillMaxWidth().heightIn(min = 50.dp)
            .clickable { onOpenProfile(); scope.launch { drawerState.close() } }
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(VyIcons.Profile, null, tint = TextDim, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(tr("Profil", "Profile"),
            fontWeight = FontWeight.SemiBold, fontSize = 15.sp, color = TextMain)
    }

    // The final 16 dp spacer keeps the Profile row off the lower edge of the sheet.
    Spacer(Modifier.height(16.dp))
}
