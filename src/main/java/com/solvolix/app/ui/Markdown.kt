/*
 * Turns markdown text into Compose styled text in two ways. renderMarkdown walks the lines once
 * and appends everything into one AnnotatedString. markdownBlocks groups lines into text, code and
 * table blocks so a caller can lay each one out separately. Both treat a trimmed line starting
 * with ``` as a fence toggle and a trimmed line starting with | as a table row. Inline spans are
 * handled by appendInline, which renderMarkdown calls per line and renderInline calls alone, while
 * block tables go through splitTableRow and are normalized to one column count.
 */
package com.solvolix.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

/**
 * Renders markdown into a single styled [AnnotatedString]: fenced code blocks (monospace on a dark
 * background), `#`–`###` headings, table rows as dim monospace text, horizontal rules, and inline
 * **bold**, *italic*, `inline code` and `[links](url)`.
 */
fun renderMarkdown(src: String): AnnotatedString {
    // All output goes into this one builder; each pushStyle below is matched by a pop so a style
    // does not spill onto later lines.
    val b = AnnotatedString.Builder()
    val lines = src.split("\n")
    var i = 0
    val code = StringBuilder()
    var inCode = false

    // Appends the collected fence body as one monospace span on a dark background; called on a
    // closing fence and once at the end for an unclosed fence.
    fun flushCode() {
        b.pushStyle(
            SpanStyle(
                fontFamily = FontFamily.Monospace,
                fontSize = 13.5.sp,
                color = Color(0xFFD7E0EE),
                background = Color(0xFF0C1526)
            )
        )
        b.append(code.toString().trimEnd(*charArrayOf()))
        b.pop()
    }

    while (i < lines.size) {
        val raw = lines[i].trimEnd()
        val t = raw.trim()
        // A fence line is never emitted itself; it only flips inCode, and a closing fence also
        // writes the code span and a newline, then clears the buffer for the next block.
        if (t.startsWith("```")) {
            if (inCode) {
                flushCode(); b.append("\n"); code.clear(); inCode = false
            } else inCode = true
            i++; continue
        }
        if (inCode) {
            code.append(raw).append("\n")
            i++; continue
        }
        when {
            // Headings are tested on the untrimmed line, so an indented "# x" is not a heading;
            // substring removes the hashes and their one space.
            raw.startsWith("### ") -> {
                b.pushStyle(SpanStyle(fontWeight = FontWeight.Bold, fontSize = 17.5.sp, color = EmberLight))
                appendInline(b, raw.substring(4)); b.pop(); b.append("\n")
            }

            raw.startsWith("## ") -> {
                b.pushStyle(SpanStyle(fontWeight = FontWeight.Bold, fontSize = 20.sp, color = EmberLight))
                appendInline(b, raw.substring(3)); b.pop(); b.append("\n")
            }

            raw.startsWith("# ") -> {
                b.pushStyle(SpanStyle(fontWeight = FontWeight.Bold, fontSize = 23.sp, color = Ember))
                appendInline(b, raw.substring(2)); b.pop(); b.append("\n")
            }

            t.startsWith("|") -> {
                // table rows are shown verbatim in dim monospace
                b.pushStyle(SpanStyle(fontFamily = FontFamily.Monospace, fontSize = 13.5.sp, color = TextDim))
                b.append(t)
                b.pop(); b.append("\n")
            }

            // Rules render only as an empty line.
            t.startsWith("---") || t.startsWith("***") -> b.append("\n")

            // For "- item", t.substring(2) drops the marker and its space, leaving "item" for
            // inline parsing; the bullet character itself is not shown.
            Regex("""^\s*[-*+] """).containsMatchIn(raw) -> {
                b.append("")
                appendInline(b, t.substring(2)); b.append("\n")
            }

            // For "3. go", num is "3" and t.substring(2) starts at " go", so the line shows as the
            // indented number followed by the text.
            Regex("""^\s*(\d+)[.)] """).containsMatchIn(raw) -> {
                val num = Regex("""^\s*(\d+)[.)] """).find(raw)!!.groupValues[1]
                b.append("  $num ")
                appendInline(b, t.substring(num.length + 1)); b.append("\n")
            }

            raw.isBlank() -> b.append("\n")
            else -> {
                appendInline(b, raw); b.append("\n")
            }
        }
        i++
    }
    // An unclosed fence still shows its collected lines, but only if there were any.
    if (inCode && code.isNotEmpty()) flushCode()
    return b.toAnnotatedString()
}

/**
 * Matches one separator cell: one or more dashes with optional colons at either end, such as
 * "---", ":--" or ":-:"; an empty cell does not match.
 */
private val TABLE_SEP_CELL = Regex("""^:?-+:?$""")

/**
 * Split a markdown table row into trimmed cells, dropping the optional leading/trailing pipe.
 * Escaped `\|` inside a cell is kept as a literal `|`.
 */
private fun splitTableRow(line: String): List<String> {
    // Example: "| a | b\|c |" loses both outer pipes, splits only on pipes not preceded by a
    // backslash, and yields ["a", "b|c"]; a trailing "\|" stays as cell content.
    var t = line.trim()
    if (t.startsWith("|")) t = t.substring(1)
    if (t.endsWith("|") && !t.endsWith("\\|")) t = t.substring(0, t.length - 1)
    return t.split(Regex("""(?<!\\)\|""")).map { it.trim().replace("\\|", "|") }
}

/** A markdown block: running text, a fenced code block, or a table (header cells, body rows). */
sealed class MdBlock {
    data class TextBlock(val src: String) : MdBlock()
    data class CodeBlock(val code: String) : MdBlock()
    data class TableBlock(val header: List<String>, val rows: List<List<String>>) : MdBlock()
}

/**
 * Split markdown into text, fenced code and table blocks. Table rows are padded or cut to the
 * header's column count; a table without a usable header takes its first body row as header.
 */
fun markdownBlocks(src: String): List<MdBlock> {
    // Only one of text and table is pending at a time: a table line flushes text and a text line
    // flushes the table, so blocks come out in source order.
    val out = mutableListOf<MdBlock>()
    val text = StringBuilder()
    val code = StringBuilder()
    val table = mutableListOf<String>()

    fun flushText() {
        val s = text.toString().trimEnd(*charArrayOf())
        if (s.isNotEmpty()) out.add(MdBlock.TextBlock(s))
        text.clear()
    }

    fun flushTable() {
        if (table.isEmpty()) return
        // Rows whose cells are all blank are dropped; a line of just "|" splits to one empty cell
        // and is removed here.
        val rows = table.map { splitTableRow(it) }
            .filter { row -> row.isNotEmpty() && row.any { it.isNotEmpty() } }
        table.clear()
        if (rows.isEmpty()) return

        // The separator is the first row whose cells all look like dashes, and the row before it,
        // if any, is the header. With the separator first there is no header yet, so the first
        // body row is promoted below.
        val sepIdx = rows.indexOfFirst { row -> row.all { TABLE_SEP_CELL.matches(it) } }
        var header: List<String>
        var body: List<List<String>>
        if (sepIdx >= 0) {
            header = if (sepIdx > 0) rows[0] else emptyList()
            body = rows.drop(sepIdx + 1)
            // rows between the header and the separator still belong to the body
            if (sepIdx > 1) body = rows.subList(1, sepIdx) + body
        } else {
            header = rows[0]
            body = rows.drop(1)
        }
        if (header.isEmpty() && body.isNotEmpty()) {
            header = body[0]
            body = body.drop(1)
        }
        // The column count comes from the header, or from the widest body row when there is none;
        // zero leaves no table to emit.
        val cols = if (header.isNotEmpty()) header.size else body.maxOfOrNull { it.size } ?: 0
        if (cols == 0) return

        // Pads short rows with empty cells and cuts long ones: with cols 3, ["x"] becomes ["x",
        // "", ""].
        fun norm(row: List<String>): List<String> = List(cols) { row.getOrElse(it) { "" } }

        out.add(MdBlock.TableBlock(norm(header), body.map { norm(it) }))
    }

    var inCode = false
    for (line in src.split("\n")) {
        val raw = line.trimEnd()
        val t = raw.trim()
        // An opening fence closes any pending text or table first; a closing fence emits a
        // CodeBlock even when the fence was empty.
        if (t.startsWith("```")) {
            if (inCode) {
                out.add(MdBlock.CodeBlock(code.toString().trimEnd(*charArrayOf())))
                code.clear()
                inCode = false
            } else {
                flushText()
                flushTable()
                inCode = true
            }
            continue
        }
        if (inCode) {
            code.append(raw).append('\n')
            continue
        }
        if (t.startsWith("|")) {
            flushText()
            table.add(t)
            continue
        }
        flushTable()
        text.append(raw).append('\n')
    }
    // An unclosed fence becomes a block only if it collected lines; the table and text flushes
    // then emit whichever of the two is still pending.
    if (inCode && code.isNotEmpty()) out.add(MdBlock.CodeBlock(code.toString().trimEnd(*charArrayOf())))
    flushTable()
    flushText()
    return out
}

/**
 * Render inline markdown (bold / italic / code / links) only, without any block syntax.
 */
fun renderInline(text: String): AnnotatedString {
    val b = AnnotatedString.Builder()
    appendInline(b, text)
    return b.toAnnotatedString()
}

/**
 * Scans left to right; each recognised span pushes a style, renders its inside and jumps past the
 * closing marker with continue, skipping the shared i++. An opening marker with no closing partner
 * is written as a plain character and scanning resumes one step later.
 */
private fun appendInline(b: AnnotatedString.Builder, text: String) {
    var i = 0
    while (i < text.length) {
        when {
            text.startsWith("**", i) -> {
                // indexOf returns -1 when nothing is found, so end > i means a closing ** exists;
                // bold and italic contents are parsed recursively, so nested spans are styled too.
                val end = text.indexOf("**", i + 2)
                if (end > i) {
                    b.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                    appendInline(b, text.substring(i + 2, end)); b.pop(); i = end + 2; continue
                } else b.append(text[i])
            }

            text.startsWith("`", i) -> {
                val end = text.indexOf('`', i + 1)
                if (end > i) {
                    b.pushStyle(
                        SpanStyle(
                            fontFamily = FontFamily.Monospace,
                            fontSize = 14.5.sp,
                            color = EmberLight,
                            background = Color(0xFF0C1526)
                        )
                    )
                    // Inline code text is appended literally, without further parsing.
                    b.append(text.substring(i + 1, end)); b.pop(); i = end + 1; continue
                } else b.append(text[i])
            }

            text[i] == '*' && !text.startsWith("**", i) -> {
                val end = text.indexOf('*', i + 1)
                if (end > i) {
                    b.pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                    appendInline(b, text.substring(i + 1, end)); b.pop(); i = end + 1; continue
                } else b.append(text[i])
            }

            // Only the bracketed label is shown, in the link style; the URL between the
            // parentheses is skipped and no click annotation is added.
            text[i] == '[' -> {
                val close = text.indexOf(']', i)
                if (close > i && close + 1 < text.length && text[close + 1] == '(') {
                    val urlEnd = text.indexOf(')', close + 2)
                    if (urlEnd > close) {
                        b.pushStyle(SpanStyle(color = Ice, textDecoration = TextDecoration.Underline))
                        appendInline(b, text.substring(i + 1, close)); b.pop(); i = urlEnd + 1; continue
                    } else b.append(text[i])
                } else b.append(text[i])
            }

            else -> b.append(text[i])
        }
        i++
    }
}
