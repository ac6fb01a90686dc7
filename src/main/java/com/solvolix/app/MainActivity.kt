package com.solvolix.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solvolix.app.data.Store
import com.solvolix.app.ui.AuthScreen
import com.solvolix.app.ui.ChatRoot
import com.solvolix.app.ui.LibraryScreen
import com.solvolix.app.ui.MemoryScreen
import com.solvolix.app.ui.ProfileScreen
import com.solvolix.app.ui.SettingsScreen
import com.solvolix.app.ui.SkillsScreen
import com.solvolix.app.ui.UpdatePromptHost
import com.solvolix.app.ui.SOLVOLIXTheme
import com.solvolix.app.ui.LocalLang
import com.solvolix.app.ui.VyGradient

class MainActivity : ComponentActivity() {
    private lateinit var store: Store
    /** Bumped when an auth deep link lands mid-session, to re-evaluate login state. */
    private val authTick = mutableStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        store = Store(this)
        handleAuthIntent(intent)
        setContent {
            SOLVOLIXTheme {
                var loggedIn by remember { mutableStateOf(store.token != null) }
                var screen by remember { mutableStateOf("chat") }
                var lang by remember { mutableStateOf(store.lang) }
                // A deep link arrives on the Activity (onNewIntent),
                // outside the auth screen's scope — watch the bump to log in.
                LaunchedEffect(authTick.value) { loggedIn = store.token != null }

                CompositionLocalProvider(LocalLang provides lang) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(VyGradient)
                    ) {
                        if (!loggedIn) {
                            AuthScreen(store) {
                                lang = store.lang
                                loggedIn = true
                            }
                        } else {
                            val vm: ChatViewModel = viewModel(factory = ChatViewModelFactory(store, this@MainActivity))
                            when (screen) {
                                "library" -> LibraryScreen(store) { screen = "chat" }
                                "memory" -> MemoryScreen(store) { screen = "settings" }
                                "skills" -> SkillsScreen(store) { screen = "settings" }
                                "profile" -> ProfileScreen(store) { screen = "chat" }
                                "settings" -> SettingsScreen(
                                    store,
                                    onBack = { screen = "chat" },
                                    onLangChange = { lang = it },
                                    onOpenMemory = { screen = "memory" },
                                    onOpenSkills = { screen = "skills" },
                                    onLogout = {
                                        store.logout()
                                        viewModelStore.clear() // the next user gets a fresh ChatViewModel
                                        loggedIn = false
                                        screen = "chat"
                                    },
                                )
                                else -> ChatRoot(
                                    vm = vm,
                                    store = store,
                                    onLogout = {
                                        store.logout()
                                        viewModelStore.clear() // the next user gets a fresh ChatViewModel
                                        loggedIn = false
                                        screen = "chat"
                                    },
                                    onOpenLibrary = { screen = "library" },
                                    onOpenSettings = { screen = "settings" },
                                    onOpenProfile = { screen = "profile" },
                                )
                            }
                        }
                    }
                    // In-app update prompt.
                    UpdatePromptHost(store)
                }
            }
        }
    }

    // An auth callback arriving while the activity is alive lands
    // here instead of onCreate, so it must be re-intercepted too.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAuthIntent(intent)
    }

    // Auth callbacks deliver the token in the URL fragment: solvolix://auth#token=...&state=...
    // Only a callback carrying the state of the Google sign-in this app started is taken.
    // Handling one also bumps authTick, which re-evaluates login state.
    private fun handleAuthIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "solvolix" || uri.host != "auth") return
        // Uri.getFragment() is already percent-decoded, so the token is used as it stands.
        val fragment = uri.fragment ?: return
        val params = fragment.split("&")
            .map { it.split("=", limit = 2) }
        val token = params.firstOrNull { it[0] == "token" }?.getOrNull(1)
        val state = params.firstOrNull { it[0] == "state" }?.getOrNull(1)
        if (!token.isNullOrBlank() && state != null && state == store.authState) {
            store.authState = null
            store.token = token
            authTick.value++
        }
    }
}
