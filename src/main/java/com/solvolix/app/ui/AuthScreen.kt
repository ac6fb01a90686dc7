/*
 * Renders a sign-in and registration screen that sends credentials through Api, saves the
 * resulting session into Store and then hands control back through onLoggedIn. The form fields,
 * the busy flag and the message line are remembered Compose state, so every keystroke or coroutine
 * result recomposes the screen. The main button launches a coroutine on the composition's scope. A
 * login stores the token, language and serialized user before calling onLoggedIn, while a
 * registration switches the form back to login and shows a notice. A second button records a
 * random state in Store and opens Google sign-in in a Custom Tab, and a long-press on the brand
 * text opens a dialog that edits the server address held by Store.
 */
package com.solvolix.app.ui

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvolix.app.R
import com.solvolix.app.data.Api
import com.solvolix.app.data.Store
import com.solvolix.app.data.User
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AuthScreen(store: Store, onLoggedIn: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no keys, so this Api is built once for the composition and is not rebuilt if a
    // different Store is passed later.
    val api = remember { Api(store) }
    var mode by remember { mutableStateOf("login") } // login | register
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    var hiddenSettings by remember { mutableStateOf(false) }
    // srv is seeded from store.server only on first composition and is a draft that reaches Store
    // only on Save; Cancel closes the dialog but keeps the edited draft for the next opening.
    var srv by remember { mutableStateOf(store.server) }
    // These texts are resolved here in the composable body, so the plain click handlers and
    // cleanErr below can reuse them.
    val connErr = tr("Problème de connexion — vérifiez votre internet et réessayez.", "Connection problem — check your internet and try again.")
    val registered = tr("Compte créé — vérifiez votre email puis connectez-vous.", "Account created — check your email to verify, then log in.")
    val noBrowser = tr("Aucun navigateur disponible sur cet appareil.", "No browser available on this device.")

    // Turns an exception into the text shown under the buttons. A message containing any of the
    // four fragments, for example "Unable to resolve host ...", becomes the generic connection
    // notice. Any other message is shown as it is, and a null message shows "Failed". The checks
    // are case-sensitive, so "Timeout" with a capital T passes through unchanged.
    fun cleanErr(e: Exception): String {
        val m = e.message ?: "Failed"
        return if (m.contains("http") || m.contains("Unable to resolve host") || m.contains("timeout") || m.contains("Failed to connect")) connErr else m
    }

    Column(
        Modifier.fillMaxSize().background(VyGradient)
            .verticalScroll(rememberScrollState()).padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(48.dp))
        // brand
        Image(painterResource(R.drawable.solvolix_logo), null, modifier = Modifier.size(96.dp).clip(RoundedCornerShape(22.dp)))
        Spacer(Modifier.height(14.dp))
        // combinedClickable requires an onClick, so it gets an empty lambda; only the long-press
        // does anything, opening the server dialog.
        Text("SOLVOLIX", modifier = Modifier.combinedClickable(onClick = {}, onLongClick = { hiddenSettings = true }),
            color = TextMain, fontSize = 44.sp, fontWeight = FontWeight.Bold,
            fontFamily = SpaceGrotesk, letterSpacing = 6.sp)
        Text("Créez sans limites · Create without limits", color = EmberLight, fontSize = 14.5.sp)
        Spacer(Modifier.height(40.dp))

        Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Panel.copy(alpha = 0.4f))) {
            Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { mode = "login"; msg = null }) { Text(tr("Connexion", "Login"), color = if (mode == "login") Ember else TextDim) }
                    TextButton(onClick = { mode = "register"; msg = null }) { Text(tr("Inscription", "Register"), color = if (mode == "register") Ember else TextDim) }
                }
                // The name field appears only in register mode; its text stays in state when
                // switching tabs, but the login branch never sends it.
                if (mode == "register") {
                    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(tr("Ton nom", "Your name")) }, singleLine = true)
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text(tr("Email", "Email")) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text(tr("Mot de passe", "Password")) }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = {
                        busy = true; msg = null
                        scope.launch {
                            try {
                                if (mode == "login") {
                                    // Only the email is trimmed; the password is sent exactly as
                                    // typed, including spaces.
                                    val r = api.login(email.trim(), password)
                                    // The session is written to Store before onLoggedIn runs, so
                                    // whatever that callback shows can already read the token,
                                    // language and user.
                                    store.token = r.token
                                    store.lang = r.user.lang
                                    store.userJson = Json.encodeToString(User.serializer(), r.user)
                                    onLoggedIn()
                                } else {
                                    // A blank name is sent as null, and the current store.lang
                                    // goes along as the language. No session is stored: the user
                                    // stays here on the login tab with the notice, and the email
                                    // and password are still filled in.
                                    api.register(email.trim(), password, name.ifBlank { null }, store.lang)
                                    msg = registered; mode = "login"
                                }
                            } catch (e: Exception) { msg = cleanErr(e) }
                            // busy is reset after the try block, so the buttons are enabled again
                            // after an error or a finished registration.
                            busy = false
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Ember, contentColor = Bg)
                ) { Text(if (busy) "…" else if (mode == "login") tr("Se connecter", "Sign in") else tr("Créer le compte", "Create account"), fontWeight = FontWeight.Bold) }

                Spacer(Modifier.height(12.dp))
                // Google sign-in — opens the server's OAuth flow in a Custom Tab.
                OutlinedButton(
                    onClick = {
                        msg = null
                        try {
                            // setShowTitle makes the tab toolbar show the page title instead of
                            // only the address.
                            val intent = CustomTabsIntent.Builder().setShowTitle(true).build()
                            // Reads store.server at click time, so a server saved from the hidden
                            // dialog takes effect without recomposing.
                            // A fresh state ties the returning auth link to this sign-in.
                            val state = UUID.randomUUID().toString()
                            store.authState = state
                            // If building or launching the tab throws, for instance when no app
                            // can open the link, the no-browser notice is shown, and the state
                            // already written to Store stays there.
                            intent.launchUrl(ctx, Uri.parse("${store.server}/auth/google?app=1&state=$state"))
                        } catch (e: Exception) { msg = noBrowser }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy
                ) { Text("G", fontWeight = FontWeight.Bold); Spacer(Modifier.width(8.dp)); Text(tr("Continuer avec Google", "Continue with Google")) }

                // One message line serves the errors, the registration notice and the browser
                // notice; switching tabs or pressing the Google button clears it.
                msg?.let { Spacer(Modifier.height(10.dp)); Text(it, color = EmberLight, fontSize = 14.5.sp) }
            }
        }

        Spacer(Modifier.height(40.dp))
    }
    // Hidden server URL editor — long-press the brand above.
    if (hiddenSettings) {
        // Being a dialog, it shows in its own window over the scrolling form and appears only
        // while hiddenSettings is true.
        AlertDialog(
            onDismissRequest = { hiddenSettings = false },
            confirmButton = { TextButton(onClick = { store.server = srv; hiddenSettings = false }) { Text("Save") } },
            dismissButton = { TextButton(onClick = { hiddenSettings = false }) { Text("Cancel") } },
            title = { Text("Server") },
            text = {
                Column(horizontalAlignment = Alignment.Start) {
                    OutlinedTextField(srv, { srv = it }, Modifier.fillMaxWidth(), singleLine = true)
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // These presets only fill the text field; nothing reaches Store until Save
                        // is pressed.
                        TextButton(onClick = { srv = "http://192.168.1.106:8101" }) { Text("Test") }
                        TextButton(onClick = { srv = "https://app-server.example" }) { Text("Prod") }
                    }
                }
            },
            containerColor = Panel
        )
    }
}
