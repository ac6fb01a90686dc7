package com.solvolix.app.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MdTable(b: MdBlock.TableBlock) {
    val cols = b.header
    // An empty header list renders nothing at all, including any body rows.
    if (cols.isEmpty()) return
    val lineColor = Color(0x33789BDC)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, lineColor, RoundedCornerShape(10.dp))
            .background(Panel.copy(alpha = 0.35f))
    ) {
        // Header row — only when the table actually has a header (at least one
        // non-blank cell).
        val hasHeader = cols.any { it.isNotBlank() }
        if (hasHeader) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Panel2.copy(alpha = 0.6f)),
                verticalAlignment = Alignment.Top
            ) {
                cols.forEach { h ->
                    Text(
                        renderInline(h),
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 8.dp, vertical = 7.dp),
                        color = EmberLight,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        // A divider goes above every row except the first one when no header was drawn, so lines
        // only ever separate rows from each other or from the header.
        b.rows.forEachIndexed { idx, row ->
            if (hasHeader || idx > 0) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(lineColor)
                )
            }
            // Each cell takes an equal share of its own row, so a row whose cell count differs
            // from the header's will not line up with the header columns.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                row.forEach { cell ->
                    Text(
                        renderInline(cell),
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 8.dp, vertical = 7.dp),
                        color = TextMain,
                        fontSize = 13.5.sp
                    )
                }
            }
        }
    }
}

@Composable
fun ThinkingDots() {
    val transition = rememberInfiniteTransition(label = "dots")
    Row(verticalAlignment = Alignment.Top) {
        // The fixed count of three keeps the animation calls in the same order on every
        // recomposition.
        for (i in 0..2) {
            // Dot i starts 200 ms after the previous one (0, 200, 400 ms) and fades 0.25 to 1 over
            // 600 ms, then back, so the pulse travels across the dots.
            val alpha by transition.animateFloat(
                initialValue = 0.25f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    tween(600, delayMillis = i * 200),
                    RepeatMode.Reverse
                ),
                label = "d$i"
            )
            Box(
                Modifier
                    .padding(2.dp)
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(Ember.copy(alpha = alpha))
            )
        }
    }
}
