/*
 * Top-level composable lambdas for the profile screen: a bold 20 sp SpaceGrotesk title, a back
 * icon, a labeled 16 dp refresh icon, and an icon-and-text row that opens the full dashboard.
 */
package com.solvolix.app.ui

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvolix.app.data.Api
import com.solvolix.app.data.DeviceInfo
import com.solvolix.app.data.Profile
import com.solvolix.app.data.Store

private val profileTitle = @Composable {
    Text(tr("Profil", "Profile"), fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = SpaceGrotesk)
}

private val backArrowIcon = @Composable {
    Icon(VyIcons.Back, contentDescription = null, tint = TextMain)
}

private val refreshIcon = @Composable {
    Icon(VyIcons.Refresh, contentDescription = tr("Rafraîchir", "Refresh"), modifier = Modifier.size(16.dp), tint = TextDim)
}

/**
 * The RowScope receiver fits row-scoped slots such as a button's content. The 8 dp Spacer keeps
 * the 16 dp icon apart from the bold label.
 */
private val dashboardButtonContent: @Composable RowScope.() -> Unit = {
    Icon(VyIcons.OpenInNew, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    Text(tr("Ouvrir le tableau de bord complet", "Open full dashboard"), fontSize = 15.5.sp, fontWeight = FontWeight.Bold)
}

/** Signed-in user's account: balance, subscriptions, usage and linked devices. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(store: Store, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val api = remember { Api(store) }
    val lang = LocalLang.current
    var profile by remember { mutableStateOf<Profile?>(null) }
    val devices = remember { mutableStateOf<List<DeviceInfo>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var msg by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }
    val noBrowser = tr("Aucun navigateur disponible sur cet appareil.", "No browser available on this device.")

    // Keyed on reload, so the refresh and Retry buttons rerun both fetches. A failed device list
    // keeps the previous one and does not hide the profile.
    LaunchedEffect(reload) {
        loading = true
        error = null
        try {
            profile = api.profile()
        } catch (e: Exception) {
            error = e.message ?: "network error"
        }
        loadProfileDevices(api, devices)
        loading = false
    }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = profileTitle,
                navigationIcon = { ProfileBackButton(onBack) },
                actions = { IconButton(onClick = { reload++ }) { refreshIcon() } },
                modifier = Modifier.height(72.dp),
                colors = TopAppBarDefaults.topAppBarColors(containerColor = HeaderBg, titleContentColor = TextMain),
            )
        },
    ) { pad ->
        val p = profile
        if (loading) {
            Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Ember)
            }
        } else if (error != null || p == null) {
            Box(Modifier.padding(pad).fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error ?: "", color = TextDim, fontSize = 15.5.sp)
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = { reload++ }) { Text(tr("Réessayer", "Retry")) }
                }
            }
        } else {
            Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
                Text(p.user.name ?: p.user.email, color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(p.user.email, color = TextDim, fontSize = 14.5.sp)

                ProfileSection(tr("Solde", "Balance")) {
                    Text(tr("%.2f crédits", "%.2f credits").format(p.balance), color = TextMain, fontSize = 15.5.sp)
                }

                ProfileSection(tr("Abonnement", "Subscription")) {
                    if (p.subscription.isEmpty()) {
                        Text(tr("Aucun abonnement", "No subscription"), color = TextDim, fontSize = 14.5.sp)
                    }
                    p.subscription.forEach { s ->
                        // The name in the current language, falling back to the other one.
                        val name = if (lang == "en") s.name_en ?: s.name_fr else s.name_fr ?: s.name_en
                        Text(name ?: "", color = TextMain, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            listOfNotNull(s.status, s.expires_at?.let { tr("expire le ", "expires ") + fmtDate(it, lang) })
                                .joinToString(" · "),
                            color = TextDim, fontSize = 13.5.sp,
                        )
                    }
                }

                ProfileSection(tr("Utilisation", "Usage")) {
                    Text(tr("Crédits utilisés : %.2f", "Credits used: %.2f").format(p.usage.credits_used), color = TextMain, fontSize = 14.5.sp)
                    Text(tr("Messages : ", "Messages: ") + p.usage.messages, color = TextMain, fontSize = 14.5.sp)
                    Text(tr("Créations : ", "Creations: ") + p.usage.creations, color = TextMain, fontSize = 14.5.sp)
                }

                ProfileSection(tr("Appareils", "Devices")) {
                    if (devices.value.isEmpty()) {
                        Text(tr("Aucun appareil", "No devices"), color = TextDim, fontSize = 14.5.sp)
                    }
                    devices.value.forEach { d ->
                        Text(d.name.ifBlank { d.kind }, color = TextMain, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
                        val seen = if (d.online) tr("En ligne", "Online")
                            else d.last_seen?.let { tr("Vu le ", "Last seen ") + fmtDate(it, lang) } ?: tr("Hors ligne", "Offline")
                        val remote = if (d.remote_enabled) tr("Contrôle à distance activé", "Remote on") else null
                        Text(listOfNotNull(d.kind.ifBlank { null }, seen, remote).joinToString(" · "), color = TextDim, fontSize = 13.5.sp)
                    }
                }

                Spacer(Modifier.height(20.dp))
                OutlinedButton(
                    onClick = {
                        msg = null
                        try {
                            CustomTabsIntent.Builder().setShowTitle(true).build()
                                .launchUrl(ctx, Uri.parse("${store.server}/dashboard"))
                        } catch (e: Exception) { msg = noBrowser }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = dashboardButtonContent,
                )
                msg?.let { Spacer(Modifier.height(10.dp)); Text(it, color = EmberLight, fontSize = 14.5.sp) }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** An Ember section label above a rounded panel, as on the settings and memory screens. */
@Composable
private fun ProfileSection(title: String, content: @Composable () -> Unit) {
    Spacer(Modifier.height(20.dp))
    Text(title, color = Ember, fontSize = 14.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    Spacer(Modifier.height(8.dp))
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Panel.copy(alpha = 0.4f)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) { content() }
}
