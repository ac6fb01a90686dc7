/*
 * Top-level composable lambdas for the settings screen: a bold 20 sp title, a back icon, and a
 * log-out row that pairs an icon with its label. Each text passes a French and an English string
 * to tr.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvolix.app.data.Api
import com.solvolix.app.data.Store
import kotlinx.coroutines.launch

private val settingsTitle = @Composable {
    Text(tr("Réglages", "Settings"), fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = SpaceGrotesk)
}

private val backArrowIcon = @Composable {
    Icon(VyIcons.Back, contentDescription = null, tint = TextMain)
}

/**
 * Icon, Spacer and Text are placed in order along the row, with 8 dp between the 16 dp icon and
 * the label.
 */
private val logoutButtonContent: @Composable RowScope.() -> Unit = {
    Icon(VyIcons.Logout, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    Text(tr("Se déconnecter", "Log out"), fontSize = 15.5.sp)
}

/**
 * Settings page with the language choice, links to memory and skills, the version and sign-out.
 * Each action is reported through its callback, and this screen does no navigation itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(store: Store, onBack: () -> Unit, onLangChange: (String) -> Unit,
                   onOpenMemory: () -> Unit, onOpenSkills: () -> Unit,
                   onLogout: () -> Unit) {
    // Built once per composition and reused across recompositions, so every call here shares one
    // Api over the same Store.
    val api = remember { Api(store) }
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Seeded from the store only on first composition. After that it changes only through the
    // buttons below, so the highlight follows the tap without rereading the store.
    var lang by remember { mutableStateOf(store.lang) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tr("Réglages","Settings"), color = TextMain) },
                modifier = Modifier.height(72.dp),
                navigationIcon = { IconButton(onClick = onBack) {
                    Icon(VyIcons.Back, null, tint = EmberLight) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = HeaderBg,
                    titleContentColor = TextMain)
            )
        },
        containerColor = Color.Transparent
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())
                .padding(20.dp)
        ) {
            Text(tr("Langue","Language"), color = Ember, fontSize = 14.5.sp,
                 fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("fr" to "Français", "en" to "English").forEach { (code, label) ->
                    val sel = lang == code
                    // Local state, store and callback change first, so the switch applies at once.
                    // The server call runs afterwards, and any failure is dropped, leaving the
                    // local choice in place.
                    Button(
                        onClick = {
                            lang = code; store.lang = code; onLangChange(code)
                            scope.launch { try { api.setLang(code) } catch (e: Exception) {} }
                        },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (sel) Ember else Panel,
                            contentColor = if (sel) Bg else TextMain),
                    ) { Text(label, fontSize = 15.5.sp) }
                }
            }

            Spacer(Modifier.height(24.dp))
            Text(tr("Agent","Agent"), color = Ember, fontSize = 14.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Spacer(Modifier.height(8.dp))
            // clip comes before background and clickable so the fill and the ripple follow the
            // rounded corners. padding comes last so the whole padded row is tappable.
            Row(Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Panel.copy(alpha = 0.5f))
                .clickable { onOpenMemory() }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(VyIcons.Memory, null, tint = EmberLight, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(12.dp))
                // The weight takes the leftover width, which pushes the chevron to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(tr("Mémoire","Memory"), color = TextMain, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
                    Text(tr("Apprise automatiquement — tout est supprimable",
                            "Learned automatically — everything deletable"),
                            color = TextDim, fontSize = 13.5.sp)
                }
                Icon(VyIcons.ChevronRight, null, tint = TextDim, modifier = Modifier.size(20.dp))
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Panel.copy(alpha = 0.5f))
                .clickable { onOpenSkills() }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(VyIcons.NewChat, null, tint = EmberLight, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(tr("Compétences","Skills"), color = TextMain, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
                    Text(tr("Catalogue et compétences personnelles",
                            "Catalog and personal skills"), color = TextDim, fontSize = 13.5.sp)
                }
                Icon(VyIcons.ChevronRight, null, tint = TextDim, modifier = Modifier.size(20.dp))
            }

            Spacer(Modifier.height(24.dp))
            Text(tr("Version","Version"), color = Ember, fontSize = 14.5.sp,
                 fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Spacer(Modifier.height(4.dp))
            Text("SOLVOLIX 1.12.0 (19)", color = TextMain, fontSize = 15.5.sp)

            Spacer(Modifier.height(28.dp))
            // onLogout runs only after api.logout() returns without throwing, and not at all if
            // the screen leaves composition first.
            Button(
                onClick = { scope.launch { api.logout(); onLogout() } },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Panel, contentColor = Color(0xFFFF8A80)),
            ) { Text(tr("Se déconnecter","Sign out")) }
            Spacer(Modifier.height(24.dp))
        }
    }
}
