/*
 * Top-level composable lambdas that hold the memory screen's icons and labels: a back icon,
 * refresh icons, a search icon, a remember icon, and the texts of two confirmation prompts. One
 * prompt erases every saved memory and the other forgets a single item. Each text passes a French
 * and an English string to tr.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.solvolix.app.data.MemoryEntry
import com.solvolix.app.data.Store
import kotlinx.coroutines.launch

private val backArrowIcon = @Composable {
    Icon(VyIcons.Back, contentDescription = null, tint = TextMain)
}

private val refreshIcon = @Composable {
    Icon(VyIcons.Refresh, contentDescription = null, tint = TextDim)
}

/**
 * The RowScope receiver lets this lambda fill row-scoped content slots. The 18 dp size overrides
 * Icon's default 24 dp.
 */
private val searchIcon: @Composable RowScope.() -> Unit = {
    Icon(
        VyIcons.Search,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = TextDim,
    )
}

/**
 * This is the only icon here with a content description, so accessibility services announce it.
 * With no tint given, its color comes from the surrounding content color.
 */
private val addMemoryIcon = @Composable {
    Icon(VyIcons.Plus, contentDescription = tr("Mémoriser", "Remember"))
}

private val refreshButtonIcon: @Composable RowScope.() -> Unit = {
    Icon(VyIcons.Refresh, contentDescription = null, tint = TextDim)
}

private val clearAllLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Tout effacer", "Clear all"))
}

private val forgetAllTitle: @Composable RowScope.() -> Unit = {
    Text(tr("Oublier tout ?", "Forget everything?"), fontFamily = SpaceGrotesk)
}

private val forgetAllText = @Composable {
    Text(
        tr(
            "Solvolix effacera tous les souvenirs enregistrés. Cette action est irréversible.",
            "Solvolix will delete every memory it has saved. This is permanent.",
        ),
    )
}

private val forgetAllLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Tout oublier", "Forget all"))
}

private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Annuler", "Cancel"))
}

private val forgetOneTitle = @Composable {
    Text(tr("Oublier ?", "Forget?"), fontFamily = SpaceGrotesk)
}

private val forgetOneText = @Composable {
    Text(
        tr(
            "L’action est irréversible.",
            "This cannot be undone.",
        ),
    )
}

// Known memory categories in display order; categories not listed here are
// shown after them, labelled with the capitalized raw key.
private val MEMORY_CATEGORIES = listOf(
    "identity", "work", "projects", "preferences", "feedback",
    "people", "reference", "facts"
)

@Composable
private fun categoryLabel(c: String): String = when (c) {
    "identity" -> tr("Identité", "Identity")
    "work" -> tr("Activité", "Work")
    "projects" -> tr("Projets", "Projects")
    "preferences" -> tr("Préférences", "Preferences")
    "feedback" -> tr("Corrections", "Corrections")
    "people" -> tr("Personnes", "People")
    "reference" -> tr("Références", "References")
    "facts" -> tr("Faits", "Facts")
    else -> c.replaceFirstChar { it.uppercase() }
}

// "2026-07-09 14:32" → "9 juil. 2026" (fr) / "Jul 9, 2026" (en).
internal fun fmtDate(iso: String?, lang: String): String {
    // Too short or null gives an empty string, and the caller then omits the date line entirely.
    if (iso == null || iso.length < 10) return ""
    val ymd = iso.take(10).split("-")
    if (ymd.size != 3) return iso.take(10)
    // A month that fails to parse becomes -1, so the range check below also catches it. For
    // example, "2026-13-01" yields 12 and falls back to "2026-13-01".
    val month = (ymd[1].toIntOrNull() ?: 0) - 1
    if (month !in 0..11) return iso.take(10)
    // Strips the leading zero ("09" → "9"). A non-numeric day is shown as it came.
    val day = ymd[2].toIntOrNull()?.toString() ?: ymd[2]
    val fr = listOf("janv.", "févr.", "mars", "avr.", "mai", "juin",
        "juil.", "août", "sept.", "oct.", "nov.", "déc.")
    val en = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    // Only "en" gets the English form; any other language value falls through to French.
    return if (lang == "en") "${en[month]} $day, ${ymd[0]}"
    else "$day ${fr[month]} ${ymd[0]}"
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MemoryScreen(store: Store, onBack: () -> Unit) {
    // Remembered so the same Api instance survives recomposition instead of being rebuilt every
    // frame.
    val api = remember { Api(store) }
    val scope = rememberCoroutineScope()
    val lang = LocalLang.current
    var entries by remember { mutableStateOf<List<MemoryEntry>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var toDelete by remember { mutableStateOf<MemoryEntry?>(null) }
    var confirmClear by remember { mutableStateOf(false) }
    var reload by remember { mutableStateOf(0) }

    // Keyed on reload, so bumping it from the Retry button reruns the fetch. The error is cleared
    // first so the spinner, not the old message, shows while retrying.
    LaunchedEffect(reload) {
        loading = true
        error = null
        // A failed fetch leaves entries null; the body below treats null the same as an empty
        // list.
        entries = try {
            api.memoryEntries()
        } catch (e: Exception) {
            error = e.message ?: "network error"
            null
        }
        loading = false
    }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text(tr("Mémoire de SOLVOLIX", "SOLVOLIX's memory"), fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, tr("Retour", "Back"), tint = TextDim) }
                },
                modifier = Modifier.height(72.dp),
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = HeaderBg,
                    titleContentColor = TextMain,
                ),
            )
        },
    ) { pad ->
        if (loading) {
            Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Ember)
            }
        } else if (error != null) {
            Box(Modifier.padding(pad).fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The fallback is needed because error is a delegated var and cannot be
                    // smart-cast to non-null here.
                    Text(error ?: "", color = TextDim, fontSize = 15.5.sp)
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = { reload++ }) { Text(tr("Réessayer", "Retry")) }
                }
            }
        } else {
            Column(
                Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    tr(
                        "SOLVOLIX apprend automatiquement de vos conversations — tout est supprimable.",
                        "SOLVOLIX learns automatically from your conversations — everything can be deleted.",
                    ),
                    color = TextDim,
                    fontSize = 13.5.sp,
                )
                Spacer(Modifier.height(8.dp))
                // Covers the null left behind by a failed load as well as an empty server answer.
                val list = entries ?: emptyList()
                if (list.isEmpty()) {
                    Text(tr("Aucun souvenir pour l'instant.", "Nothing remembered yet."), color = TextDim, fontSize = 14.5.sp)
                } else {
                    // Known categories in fixed order, then any unknown ones.
                    val knownPresent = MEMORY_CATEGORIES.filter { c -> list.any { it.category == c } }
                    // Unknown categories keep the order of their first appearance in the list.
                    // Every entry lands in exactly one group, since its category is either listed
                    // or not.
                    val unknown = list.map { it.category }.distinct().filterNot { it in MEMORY_CATEGORIES }
                    (knownPresent + unknown).forEach { cat ->
                        val group = list.filter { it.category == cat }
                        Text(
                            categoryLabel(cat),
                            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                            color = EmberLight,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Column(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .background(Panel.copy(alpha = 0.4f)).padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            group.forEach { e ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(e.text, color = TextMain, fontSize = 14.5.sp)
                                        // The last update date is shown when present, otherwise
                                        // the creation date.
                                        val date = fmtDate(e.updated_at ?: e.created_at, lang)
                                        if (date.isNotEmpty()) {
                                            Text(date, color = TextDim, fontSize = 12.5.sp)
                                        }
                                    }
                                    // Disabled while a delete or clear is in flight, so requests
                                    // cannot overlap.
                                    IconButton(
                                        onClick = { toDelete = e },
                                        enabled = !busy,
                                        modifier = Modifier.size(28.dp),
                                    ) {
                                        Icon(
                                            Icons.Filled.Delete,
                                            tr("Supprimer", "Delete"),
                                            tint = TextDim,
                                            modifier = Modifier.size(18.dp),
                                        )
                                    }
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    OutlinedButton(onClick = { confirmClear = true }, enabled = !busy) {
                        Icon(Icons.Filled.DeleteSweep, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(tr("Tout effacer", "Clear everything"))
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // The dialog stays open while toDelete is set. The entry is captured in e, so clearing
    // toDelete before the request does not lose it.
    toDelete?.let { e ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    toDelete = null
                    busy = true
                    scope.launch {
                        try {
                            api.deleteMemoryEntry(e.id)
                            // Drops the entry locally instead of bumping reload, so the list stays
                            // on screen without a spinner or refetch. This line runs only if the
                            // server call returned without throwing; otherwise entries are left
                            // unchanged.
                            entries = (entries ?: emptyList()).filter { it.id != e.id }
                        } catch (ex: Exception) { }
                        // Reached whether the call succeeded or threw, so the delete buttons are
                        // always re-enabled afterwards.
                        busy = false
                    }
                }) { Text(tr("Supprimer", "Delete"), color = Crimson) }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text(tr("Annuler", "Cancel")) } },
            title = { Text(tr("Oublier ce souvenir ?", "Forget this memory?")) },
            text = { Text("« ${e.text} »", fontSize = 14.5.sp) },
            containerColor = Panel, titleContentColor = TextMain, textContentColor = TextDim,
        )
    }

    if (confirmClear) {
        // Confirmation guards the irreversible wipe. busy is set before launching so both the
        // per-entry and clear buttons disable at once.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    busy = true
                    scope.launch {
                        try {
                            api.clearMemory()
                            // An empty list switches the body to the "nothing remembered" text and
                            // hides this clear button.
                            entries = emptyList()
                        } catch (ex: Exception) { }
                        busy = false
                    }
                }) { Text(tr("Tout effacer", "Clear everything"), color = Crimson) }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text(tr("Annuler", "Cancel")) } },
            title = { Text(tr("Tout effacer la mémoire ?", "Clear the entire memory?")) },
            text = { Text(tr("SOLVOLIX oubliera tous ces souvenirs.", "SOLVOLIX will forget everything it has learned.")) },
            containerColor = Panel, titleContentColor = TextMain, textContentColor = TextDim,
        )
    }
}
