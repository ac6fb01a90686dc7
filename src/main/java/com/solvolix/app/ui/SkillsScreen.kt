/*
 * Shows the skills catalogue and the user's own skills in one searchable list. A LaunchedEffect
 * keyed on reloadTick fetches both lists through Api and writes them, plus error and loading, into
 * remembered state. The Scaffold then shows one of three views from that state: a spinner, an
 * error with a retry button that bumps reloadTick to run the fetch again, or a search field above
 * a LazyColumn. Both lists pass through skillMatches on each recomposition. Each entry is drawn by
 * SkillCard, which adds a StatusBadge only for the user's own skills.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvolix.app.data.Api
import com.solvolix.app.data.Skill
import com.solvolix.app.data.Store

/** Free-text search across a skill's names, descriptions and trigger phrases,
 *  in either language; every whitespace-separated word of the query must match. */
private fun skillMatches(skill: Skill, query: String): Boolean {
    // Trimming first means a query of only spaces counts as empty and matches every skill, and the
    // split below yields no empty words.
    val q = query.trim().lowercase()
    if (q.isEmpty()) return true
    // The fields are joined with spaces, and a query word holds no whitespace, so a word cannot
    // match across two fields.
    val hay = (skill.name.fr + " " + skill.name.en + " " +
            skill.desc.fr + " " + skill.desc.en + " " +
            skill.triggers.joinToString(" ")).lowercase()
    // Matching is by substring and ignores case. For example, "PDF port" becomes ["pdf", "port"],
    // and a skill named "PDF export" matches because both words occur in it.
    return q.split(Regex("\\s+")).all { hay.contains(it) }
}

/** Browsable skills catalogue plus the signed-in user's own skills. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SkillsScreen(store: Store, onBack: () -> Unit) {
    // Remembered so the same Api instance survives recompositions instead of being rebuilt on
    // every frame.
    val api = remember { Api(store) }
    val lang = LocalLang.current

    // Null means nothing has loaded yet; the list treats it as empty.
    var catalog by remember { mutableStateOf<List<Skill>?>(null) }
    var mine by remember { mutableStateOf<List<Skill>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var query by remember { mutableStateOf("") }
    // Used only as the key of the LaunchedEffect below, so incrementing it reruns the whole fetch.
    var reloadTick by remember { mutableStateOf(0) }

    // Runs on first composition and again each time reloadTick changes; it clears any previous
    // error before fetching.
    LaunchedEffect(reloadTick) {
        loading = true
        error = null
        try {
            val feed = api.skills()
            // A failure here is swallowed into an empty list, so the catalogue still shows. A
            // failure of api.skills() above instead falls to the outer catch and shows the error
            // view.
            val myList = try { api.mySkills() } catch (e: Exception) { emptyList() }
            mine = myList
            // Drop public entries that are the *same* version the user also
            // owns, so a given version only ever appears once — in "Mine".
            val myIds = myList.map { it.id.removePrefix("mine-") }.toSet()
            // For example, an owned id "mine-42" yields "42", so public "user-42" is dropped while
            // "user-7" stays. Ids without the "user-" prefix are always kept.
            catalog = feed.skills.filterNot { it.id.startsWith("user-") && it.id.removePrefix("user-") in myIds }
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception carries no message, so the error view
            // never shows null.
            error = e.message ?: "network error"
        }
        // Reached after both success and failure, so the spinner always gives way to either the
        // list or the error view.
        loading = false
    }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { backIcon(onBack) },
                modifier = Modifier.height(72.dp),
                colors = TopAppBarDefaults.topAppBarColors(containerColor = HeaderBg, titleContentColor = TextMain),
            )
        },
    ) { padding ->
        if (loading) {
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Ember)
            }
            // Ends the content lambda early, so nothing below is composed while loading.
            return@Scaffold
        }
        if (error != null) {
            Box(Modifier.padding(padding).fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error ?: "", color = TextDim, fontSize = 15.5.sp)
                    Spacer(Modifier.height(12.dp))
                    // Retry goes through reloadTick rather than calling the Api directly, so the
                    // fetch stays inside the effect's coroutine.
                    OutlinedButton(onClick = { reloadTick++ }) { Text(tr("Réessayer", "Retry")) }
                }
            }
            return@Scaffold
        }

        Column(Modifier.padding(padding).fillMaxSize()) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text(tr("Rechercher un skill…", "Search a skill…")) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                trailingIcon = {
                    if (query.isNotEmpty()) IconButton(onClick = { query = "" }) {
                        Icon(Icons.Default.Close, contentDescription = tr("Effacer", "Clear"))
                    }
                },
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextMain, unfocusedTextColor = TextMain,
                    focusedContainerColor = Panel.copy(alpha = 0.3f), unfocusedContainerColor = Panel.copy(alpha = 0.3f),
                    cursorColor = Ember,
                    focusedBorderColor = Ember, unfocusedBorderColor = Panel2,
                    focusedPlaceholderColor = TextDim, unfocusedPlaceholderColor = TextDim,
                ),
            )
            // Filtering is recomputed on each recomposition from the current query; nothing is
            // cached.
            val mineShown = mine.filter { skillMatches(it, query) }
            val catalogShown = (catalog ?: emptyList()).filter { skillMatches(it, query) }
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item { Spacer(Modifier.height(4.dp)) }

                // The user's own skills come first, then the public catalogue.
                if (mineShown.isEmpty()) {
                    item { MineEmptyState(query) }
                } else {
                    // LazyColumn keys must be unique across the whole list, covering both the
                    // user's ids and the catalogue ids.
                    items(mineShown.size, key = { mineShown[it].id }) { i -> SkillCard(mineShown[i], lang, showStatus = true) }
                }

                // The header is always added, even when no catalogue entry matches the query.
                item { CatalogSectionHeader(catalogShown) }
                if (catalogShown.isEmpty()) {
                    item { }
                }
                // With an empty list this adds no rows.
                items(catalogShown.size, key = { catalogShown[it].id }) { i -> SkillCard(catalogShown[i], lang, showStatus = false) }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}

/**
 * Renders one skill as a rounded panel holding its name, an optional status badge, its description
 * and up to eight trigger chips. For the name and description, "en" prefers English and falls back
 * to French; any other lang value prefers French and falls back to English.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SkillCard(skill: Skill, lang: String, showStatus: Boolean) {
    val name = if (lang == "en") skill.name.en.ifBlank { skill.name.fr } else skill.name.fr.ifBlank { skill.name.en }
    val desc = if (lang == "en") skill.desc.en.ifBlank { skill.desc.fr } else skill.desc.fr.ifBlank { skill.desc.en }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Panel.copy(alpha = 0.45f))
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // If both names are blank the id is shown instead. weight with fill = false lets a
            // long name shrink so the badge beside it stays visible.
            Text(name.ifBlank { skill.id }, Modifier.weight(1f, fill = false), color = TextMain, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
            // The badge appears only when the caller asks for it and the skill has a status.
            if (showStatus && skill.status != null) {
                Spacer(Modifier.width(8.dp))
                StatusBadge(skill.status)
            }
        }
        if (desc.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(desc, color = TextDim, fontSize = 13.5.sp)
        }
        if (skill.triggers.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // At most eight trigger chips are drawn; the rest are summarised by the chip
                // below.
                skill.triggers.take(8).forEach { t ->
                    Text(
                        t,
                        Modifier.clip(RoundedCornerShape(6.dp)).background(Panel2).padding(horizontal = 6.dp, vertical = 2.dp),
                        color = EmberLight, fontSize = 11.5.sp,
                    )
                }
                // For example, 11 triggers show 8 chips plus a "+3" chip.
                if (skill.triggers.size > 8) {
                    Text(
                        "+${skill.triggers.size - 8}",
                        Modifier.clip(RoundedCornerShape(6.dp)).background(Panel2).padding(horizontal = 6.dp, vertical = 2.dp),
                        color = TextDim, fontSize = 11.5.sp,
                    )
                }
            }
        }
    }
}

/**
 * Maps a status string to a coloured pill. Only the exact value "approved" gets the approved
 * colour and label; every other value, including unknown ones, is shown as pending.
 */
@Composable
private fun StatusBadge(status: String) {
    val approved = status == "approved"
    val color = if (approved) Color(0xFF4CAF7D) else Color(0xFFE0A458)
    val label = if (approved) tr("Approuvée", "Approved") else tr("En attente", "Pending")
    Text(
        label,
        Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = color, fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
    )
}
