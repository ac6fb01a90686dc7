/*
 * Draws a tappable row inside a lazy list, with a label that ends with the size of sortedConvs in
 * parentheses. The tap only writes true to the shared allConvs state, and whatever reads that
 * state decides what follows.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvolix.app.data.Conversation

/**
 * List item showing "Voir tout (N)" with the number of conversations.
 * Tapping it sets [allConvs] to true.
 */
private class SeeAllHeader(private val allConvs: MutableState<Boolean>, private val sortedConvs: List<Conversation>) {
    /**
     * Because this is an extension on LazyItemScope, it can only be called from within a lazy list
     * item's content.
     */
    @Composable
    fun LazyItemScope.Content() {
        // The label text comes from tr, which is given a French string and an English string.
        val s = tr("Voir tout", "See all")
        // Modifier order matters here. The first padding lies outside the clip and the click area,
        // so only the inner rounded, padded region takes taps and shows the ripple.
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable { allConvs.value = true }
            .padding(horizontal = 10.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(VyIcons.ChevronRight, null, modifier = Modifier.size(15.dp), tint = IceDim)
            Spacer(Modifier.width(8.dp))
            Text("$s (${sortedConvs.size})", color = IceDim, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
