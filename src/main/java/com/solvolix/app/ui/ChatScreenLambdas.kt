/*
 * Keeps ready-made composable lambdas as object properties, so screens can pass the same instances
 * to slot parameters instead of writing them inline. The receiver type decides where each one
 * fits. RowScope ones go in slots whose children sit in a row, the LazyItemScope one goes in lazy
 * list item content, and the rest go in plain composable slots. None holds state; each reads only
 * fixed sizes and colors, the current MaterialTheme, TextDim, and text from tr given a French and
 * an English wording.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because this is an object, its properties are created once, on first access, and then reused on
 * every composition.
 */
object ChatScreenLambdas {
    internal val statsPlaceholder: @Composable () -> Unit = {
        Text("Statistics will appear here.")
    }

    internal val helpLabel: @Composable () -> Unit = {
        Text(tr("Aide", "Help"))
    }

    /**
     * A null content description marks the chevron as decorative, so accessibility services skip
     * it.
     */
    internal val chevronIcon: @Composable RowScope.() -> Unit = {
        Icon(VyIcons.ChevronRight, null, Modifier.size(16.dp))
    }

    internal val externalLinkIcon: @Composable RowScope.() -> Unit = {
        Icon(VyIcons.External, null, Modifier.size(14.dp), tint = TextDim)
    }

    /**
     * Shares its header style with conversationSectionTitle; change both together so section titles match.
     */
    internal val displaySectionTitle: @Composable () -> Unit = {
        Text(
            tr("Affichage", "Display"),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            color = TextDim,
            letterSpacing = 1.5.sp
        )
    }

    internal val conversationSectionTitle: @Composable () -> Unit = {
        Text(
            tr("Conversation", "Conversation"),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            color = TextDim,
            letterSpacing = 1.5.sp
        )
    }

    /**
     * The tint is read from MaterialTheme during composition, so it follows whatever theme wraps
     * the caller.
     */
    internal val exportIcon: @Composable RowScope.() -> Unit = {
        Icon(
            VyIcons.Export,
            null,
            Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Passed as a lazy list item's content, this adds an 8 dp gap where that item is placed.
     */
    internal val listEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    internal val permissionLockIcon: @Composable () -> Unit = {
        Icon(VyIcons.Lock, null, tint = MaterialTheme.colorScheme.primary)
    }

    internal val permissionTitle: @Composable () -> Unit = {
        Text(tr("Autorisation requise", "Authorization required"))
    }

    internal val allowLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Autoriser", "Allow"), fontSize = 14.5.sp)
    }

    /**
     * This uses a fixed color literal rather than a theme color, so it looks the same in every
     * theme; its 14.5 sp size matches the other action labels.
     */
    internal val denyLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Refuser", "Deny"), color = Color(0xFFFF8A80), fontSize = 14.5.sp)
    }

    /**
     * The RowScope receiver lets this lay out the icon, an 8 dp gap and the bold text side by
     * side.
     */
    internal val continueInCloudLabel: @Composable RowScope.() -> Unit = {
        Icon(VyIcons.Cloud, null, Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            tr("Continuer en mode cloud", "Continue in cloud mode"),
            fontSize = 14.5.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(VyIcons.Close, null, Modifier.size(14.dp), tint = TextDim)
    }

    /**
     * A 24 sp line height on 16 sp text gives 1.5 times line spacing for this longer, wrapping
     * notice.
     */
    internal val cloudModeNotice: @Composable () -> Unit = {
        Text(
            tr(
                "Mode cloud activé. Tes conversations passent par le compte configuré pour cet appareil.",
                "Cloud mode active. Your conversations go through the account configured for this device."
            ),
            fontSize = 16.sp,
            lineHeight = 24.sp
        )
    }

    internal val noConversationsTitle: @Composable () -> Unit = {
        Text(tr("Aucune conversation", "No conversations"))
    }

    internal val noConversationsHint: @Composable () -> Unit = {
        Text(
            tr("Crée une nouvelle conversation pour commencer.", "Create a new conversation to begin."),
            color = TextDim
        )
    }
}
