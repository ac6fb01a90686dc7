/*
 * Feeds markdownBlocks a reply that holds a heading, bold text, a blank line, lists and a table.
 * It checks for one text block followed by one table block, and that the text block renders with
 * its markup stripped.
 */
package com.solvolix.app

import com.solvolix.app.ui.MdBlock
import com.solvolix.app.ui.markdownBlocks
import com.solvolix.app.ui.renderMarkdown
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarkdownTest {
    @Test fun replyWithHeadingListTableAndBlankLineRendersWhole() {
        val reply = "# Plan\nHello **world**\n\n- eggs\n- milk\n2. mix\n| Item | Qty |\n|:---|---:|\n| eggs | 2 |"
        val blocks = markdownBlocks(reply)
        // The alignment row is dropped, so only the single data row remains.
        assertEquals(MdBlock.TableBlock(listOf("Item", "Qty"), listOf(listOf("eggs", "2"))), blocks[1])
        assertEquals(2, blocks.size)
        val text = renderMarkdown((blocks[0] as MdBlock.TextBlock).src).text
        assertEquals("Plan\nHello world\n\neggs\nmilk\n  2  mix\n\n", text)
    }
}
