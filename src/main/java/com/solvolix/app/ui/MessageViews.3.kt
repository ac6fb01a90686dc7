package com.solvolix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MarkdownContent(content: String, alignEnd: Boolean, onLongClick: () -> Unit) {
    // The text is parsed again only when content changes, not on every recomposition.
    val blocks = remember(content) { markdownBlocks(content) }
    // combinedClickable requires an onClick, so an empty one is given. A long press anywhere in
    // the message calls onLongClick, and a tap does nothing.
    Column(Modifier.fillMaxWidth().combinedClickable(onLongClick = onLongClick, onClick = {})) {
        blocks.forEach { block ->
            when (block) {
                is MdBlock.CodeBlock -> Box(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF0C1526)).border(1.dp, Color(0x2E7896DC), RoundedCornerShape(10.dp))
                        .padding(12.dp)
                ) {
                    // Code is shown as is, without renderMarkdown, so markdown characters stay
                    // literal.
                    Text(block.code, color = Color(0xFFD7E0EE), fontSize = 13.5.sp, fontFamily = FontFamily.Monospace)
                }
                is MdBlock.TextBlock -> {
                    val src = block.src
                    // Blank text blocks are skipped so that they add no empty rows between other
                    // blocks.
                    if (src.isNotBlank()) Text(
                        renderMarkdown(src), color = TextMain, fontSize = 16.sp,
                        textAlign = if (alignEnd) TextAlign.Right else TextAlign.Left
                    )
                }
                is MdBlock.TableBlock -> MdTable(block)
            }
        }
    }
}
