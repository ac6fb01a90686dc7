package com.solvolix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvolix.app.data.Api
import com.solvolix.app.data.Message

/** Un message de l'assistant : panneau « réflexion », log d'activité, markdown, outils, UI riches. */
@Composable
fun AssistantMessage(
    m: Message, api: Api, thinkingSecs: Int, messageIndex: Int = -1,
    onUiEvent: (Int, Int, Int, String) -> Unit = { _, _, _, _ -> },
    onUiAction: (Int, Int, Int, String) -> Unit = { _, _, _, _ -> },
    onMediaClick: (MediaPreview) -> Unit = {},
) {
    val ctx = LocalContext.current
    val view = LocalView.current
    val copyLabel = tr("Copié", "Copied")
    // Sens du texte de la réponse (LTR/RTL).
    val rtl = isRtlText(m.content)
    Column(Modifier.fillMaxWidth()) {
        // — Panneau de réflexion —
        if (!m.thinking.isNullOrBlank()) {
            // The state lives inside the if, so it starts collapsed and resets whenever the
            // thinking text becomes blank and later returns.
            var expanded by remember { mutableStateOf(false) }
            Text(
                (if (expanded) "▾ " else "▸ ") + tr("réflexion…", "thinking…"),
                color = TextDim, fontSize = 13.5.sp,
                modifier = Modifier.clickable { expanded = !expanded },
            )
            if (expanded) {
                // Le texte de réflexion étant la langue du modèle, fixer son sens pour les RTL.
                val thinkingRtl = isRtlText(m.thinking)
                // The thinking direction is detected separately from the answer's, since the two
                // texts can be in different scripts.
                CompositionLocalProvider(LocalLayoutDirection provides
                    if (thinkingRtl) LayoutDirection.Rtl else LayoutDirection.Ltr) {
                // IntrinsicSize.Min bounds the row to the text's height, so the 2 dp accent bar's
                // fillMaxHeight matches the text instead of stretching to the parent's maximum.
                Row(
                    Modifier.padding(top = 4.dp, bottom = 4.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0x4D182A4A))
                        .height(IntrinsicSize.Min),
                ) {
                    Box(Modifier.width(2.dp).fillMaxHeight().background(Color(0x59789BDC)))
                    // Left and Right are absolute alignments, so the chosen side holds regardless
                    // of the surrounding layout direction.
                    Text(
                        m.thinking, color = TextDim.copy(alpha = .8f), fontSize = 13.sp,
                        fontStyle = FontStyle.Italic,
                        textAlign = if (thinkingRtl) TextAlign.Right
                                    else TextAlign.Left,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                    )
                }
                }
            }
        }
        // — État « réflexion » hors panneau (avant le premier token) —
        if (m.streaming && m.content.isEmpty()) {
            // The dots show only while streaming before the first content token, and vanish once
            // content arrives.
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ThinkingDots()
                Spacer(Modifier.width(8.dp))
                Text(
                    "${tr("réflexion", "thinking")}… ${thinkingSecs}s",
                    color = TextDim, fontSize = 14.5.sp,
                )
            }
        }
        // — Activité d'outil —
        if (m.activity != null) {
            Text("⚙ ${m.activity}…", color = EmberLight, fontSize = 13.5.sp)
        }
        // — Contenu markdown (avec copie) —
        if (m.content.isNotEmpty()) {
            // Ancrer ce bloc markdown dans le sens du texte.
            CompositionLocalProvider(LocalLayoutDirection provides
                if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr) {
                MarkdownContent(m.content, rtl, { copyMessageText(ctx, view, m.content, copyLabel) })
            }
        }
        // — Erreur —
        if (m.error != null) {
            Text("⚠ ${m.error}", color = Color(0xFFFF8A80), fontSize = 14.5.sp)
        }
        // — Artefacts —
        if (!m.artifacts.isNullOrEmpty()) {
            Spacer(Modifier.height(8.dp))
            // The condition above already checked that artifacts is non-null and non-empty.
            m.artifacts!!.forEach { a -> ArtifactView(a, api, onMediaClick) }
        }
        // — UI riches —
        UiEventViews(
            m, messageIndex,
            { b, i, v -> onUiEvent(messageIndex, b, i, v) },
            { b, i, a -> onUiAction(messageIndex, b, i, a) },
        )
        // — Journal d'outils —
        if (!m.tool_log.isNullOrEmpty() && !m.streaming) {
            // Only shown after streaming ends. A null tool name renders as "?", so tools "search"
            // and null give "⚙ search · ?".
            Text(
                "⚙ " + m.tool_log!!.joinToString(" · ") { it.tool ?: "?" },
                color = TextDim.copy(alpha = .7f), fontSize = 12.5.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
