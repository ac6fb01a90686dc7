package com.solvolix.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Solvolix's self-drawn line icon system.
 *
 * Every glyph shares one visual language — a 24dp grid, a 1.6 white stroke with round caps and
 * joins, open forms — so the set stays coherent.
 *
 * Paths are SVG path-data in a 24 viewBox, parsed via [PathParser] and cached by name.
 */
object VyIcons

/**
 * The cache key is the name alone. A later call with the same name gets the first vector back and
 * its path data is ignored, so each name must stay tied to one glyph. [Photos] and [Gallery] draw
 * the same paths but are cached as two separate entries because their names differ. The map has no
 * locking, so two threads building the same name at once may each parse it, and the last one to
 * store wins.
 */
private val iconCache = mutableMapOf<String, ImageVector>()

/** Closed circle path data centered at ([cx], [cy]) with radius [r]. */
private fun circle(cx: Float, cy: Float, r: Float): String =
    "M ${cx - r} $cy A $r $r 0 1 0 ${cx + r} $cy A $r $r 0 1 0 ${cx - r} $cy Z"

/** Builds (once) a cached 24dp white-stroke [ImageVector] from the given path-data strings. */
private fun vyIcon(name: String, vararg pathData: String): ImageVector {
    // Every icon is a `get()` property, so each read comes back here. Without this early return,
    // every recomposition would parse the path strings again.
    iconCache[name]?.let { return it }
    // The viewport (24) matches the default size (24dp), so one path unit is 1dp at the default
    // size. The 1.6 stroke is in path units, so it scales with the icon. For example, drawn at
    // 48dp the stroke renders 3.2dp wide.
    val vector = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        // Each string becomes its own path, drawn in argument order. Strokes never join across
        // strings, so round caps appear at every string's ends. With fill null, closed shapes such
        // as the bubble or the play triangle stay as outlines. Passing no strings gives an empty
        // vector that is still cached. Strings from circle() arrive as two half-arcs, because an
        // SVG arc whose start and end points are equal draws nothing. For example, circle(12f,
        // 12f, 3f) yields "M 9.0 12.0 A 3.0 3.0 0 1 0 15.0 12.0 A 3.0 3.0 0 1 0 9.0 12.0 Z".
        pathData.forEach { data ->
            addPath(
                pathData = PathParser().parsePathString(data).toNodes(),
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineWidth = 1.6f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()
    // Storing happens only after every path has parsed and built. If a path string throws, nothing
    // is cached for that name and the next read tries again.
    iconCache[name] = vector
    // The vector just stored is returned, so the first caller and later cache hits share one
    // instance.
    return vector
}

/** The "+" add button — round-capped cross, no box. */
val VyIcons.Plus: ImageVector get() = vyIcon("VyPlus", "M12 5v14", "M5 12h14")

/** Microphone capsule with a small stand. */
val VyIcons.Mic: ImageVector get() =
    vyIcon(
        "VyMic",
        "M9 6a3 3 0 0 1 6 0v5a3 3 0 0 1-6 0z",
        "M5.5 11.5a6.5 6.5 0 0 0 13 0",
        "M12 18v3",
        "M8.5 21h7",
    )

/**
 * Microphone with a diagonal strike — the muted microphone. The capsule/stand/base match [Mic];
 * a rounded slash crosses it.
 */
val VyIcons.MicOff: ImageVector get() =
    vyIcon(
        "VyMicOff",
        "M9 6a3 3 0 0 1 6 0v5a3 3 0 0 1-6 0z",
        "M5.5 11.5a6.5 6.5 0 0 0 13 0",
        "M12 18v3",
        "M8.5 21h7",
        "M4 4l16 16",
    )

/**
 * A chat bubble with a soft waveform inside.
 * One line-art language: an open, rounded bubble (left tail) holding five level bars.
 */
val VyIcons.WaveBubble: ImageVector get() =
    vyIcon(
        "VyWaveBubble",
        "M7 3H17A4 4 0 0 1 21 7V13A4 4 0 0 1 17 17H10L6 21V17H7A4 4 0 0 1 3 13V7A4 4 0 0 1 7 3Z",
        "M7 8.5v3",
        "M9.5 7v6",
        "M12 5.5v9",
        "M14.5 7v6",
        "M17 8.5v3",
    )

/** The send action — an upward arrow: a shaft and an arrowhead (no box). */
val VyIcons.Send: ImageVector get() =
    vyIcon(
        "VySend",
        "M12 19V5",
        "M5.5 11.5L12 5l6.5 6.5",
    )

/** The stop-generation action — a rounded square (matches [Send]'s weight). */
val VyIcons.Stop: ImageVector get() =
    vyIcon(
        "VyStop",
        "M8.5 7h7a1.5 1.5 0 0 1 1.5 1.5v7a1.5 1.5 0 0 1-1.5 1.5h-7A1.5 1.5 0 0 1 7 15.5v-7A1.5 1.5 0 0 1 8.5 7z",
    )

/** Add-photo: camera body + lens. */
val VyIcons.Camera: ImageVector get() =
    vyIcon(
        "VyCamera",
        "M4 8.5A2.5 2.5 0 0 1 6.5 6h1.6l1.4-2h5l1.4 2h1.6A2.5 2.5 0 0 1 20 8.5v8A2.5 2.5 0 0 1 17.5 19h-11A2.5 2.5 0 0 1 4 16.5z",
        circle(12f, 12.5f, 3.4f),
    )

/** Add-photo: image frame with a sun + mountain. */
val VyIcons.Gallery: ImageVector get() =
    vyIcon(
        "VyGallery",
        "M4.5 5.5h15a1 1 0 0 1 1 1v11a1 1 0 0 1-1 1h-15a1 1 0 0 1-1-1v-11a1 1 0 0 1 1-1z",
        circle(8.7f, 9.7f, 1.6f),
        "M3.5 16.5l4.8-4.8 3.7 3.7 2.8-2.8 5.7 5.4",
    )

/** Add-photo: generic folder. */
val VyIcons.Folder: ImageVector get() =
    vyIcon("VyFolder", "M3 7.5A2.5 2.5 0 0 1 5.5 5h3.6l2 2.5h7.4A2.5 2.5 0 0 1 21 10v6.5a2.5 2.5 0 0 1-2.5 2.5h-13A2.5 2.5 0 0 1 3 16.5z")

/**
 * Attach (file picking) — a rounded paperclip.
 * Single open stroke; reads as "attach a file" without a container.
 */
val VyIcons.Attach: ImageVector get() =
    vyIcon(
        "VyAttach",
        "M21.44 11.05l-9.19 9.19a6 6 0 0 1-8.49-8.49l9.19-9.19a4 4 0 0 1 5.66 5.66l-9.2 9.19a2 2 0 0 1-2.83-2.83l8.49-8.48",
    )

/** Drawer / overflow menu — three tapering lines. */
val VyIcons.Menu: ImageVector get() =
    vyIcon("VyMenu", "M4 7h16", "M4 12h11", "M4 17h7")

/** Back navigation — an arrow pointing left. */
val VyIcons.Back: ImageVector get() =
    vyIcon("VyBack", "M19 12H5", "M11 6l-6 6 6 6")

/** Disclosure chevron pointing right (single open stroke). */
val VyIcons.ChevronRight: ImageVector get() =
    vyIcon("VyChevronRight", "M9.5 5.5L16 12l-6.5 6.5")

/** Disclosure chevron pointing down. */
val VyIcons.ChevronDown: ImageVector get() =
    vyIcon("VyChevronDown", "M6 9.5l6 6 6-6")

/** Close / dismiss — one round-capped X. */
val VyIcons.Close: ImageVector get() =
    vyIcon("VyClose", "M6 6l12 12", "M18 6L6 18")

/** The Library section — a 2x2 grid of rounded squares. */
val VyIcons.Library: ImageVector get() =
    vyIcon(
        "VyLibrary",
        "M5.8 4h3.4a1.8 1.8 0 0 1 1.8 1.8v3.4a1.8 1.8 0 0 1-1.8 1.8H5.8A1.8 1.8 0 0 1 4 9.2V5.8A1.8 1.8 0 0 1 5.8 4z",
        "M14.8 4h3.4a1.8 1.8 0 0 1 1.8 1.8v3.4a1.8 1.8 0 0 1-1.8 1.8h-3.4a1.8 1.8 0 0 1-1.8-1.8V5.8A1.8 1.8 0 0 1 14.8 4z",
        "M5.8 13h3.4a1.8 1.8 0 0 1 1.8 1.8v3.4a1.8 1.8 0 0 1-1.8 1.8H5.8A1.8 1.8 0 0 1 4 18.2v-3.4A1.8 1.8 0 0 1 5.8 13z",
        "M14.8 13h3.4a1.8 1.8 0 0 1 1.8 1.8v3.4a1.8 1.8 0 0 1-1.8 1.8h-3.4a1.8 1.8 0 0 1-1.8-1.8v-3.4a1.8 1.8 0 0 1 1.8-1.8z",
    )

/** Remote Desktop — a monitor on a stand with a pulse line. */
val VyIcons.Remote: ImageVector get() =
    vyIcon(
        "VyRemote",
        "M5 4.5h14a2 2 0 0 1 2 2v8.5a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6.5a2 2 0 0 1 2-2z",
        "M9 21h6",
        "M12 17v4",
        "M6.5 10.5h2l1.5-3 2 5 1.5-2h4",
    )

/** Computer — a monitor on a stand. */
val VyIcons.Computer: ImageVector get() =
    vyIcon(
        "VyComputer",
        "M3.5 5h17a1 1 0 0 1 1 1v9.5a1 1 0 0 1-1 1h-17a1 1 0 0 1-1-1V6a1 1 0 0 1 1-1z",
        "M9 20.5h6",
        "M12 16.5v4",
    )

/** New chat — a large four-point spark with a small one at the top-right. */
val VyIcons.NewChat: ImageVector get() =
    vyIcon(
        "VyNewChat",
        "M11 4l1.8 5.2L18 11l-5.2 1.8L11 18l-1.8-5.2L4 11l5.2-1.8z",
        "M18.5 3.5l.8 2.2 2.2.8-2.2.8-.8 2.2-.8-2.2-2.2-.8 2.2-.8z",
    )

/** Settings — a hexagon with a round hub. */
val VyIcons.Settings: ImageVector get() =
    vyIcon("VySettings", "M12 3.2l7.6 4.4v8.8L12 20.8l-7.6-4.4V7.6z", circle(12f, 12f, 3.2f))

/** Remember — a memory chip (outlined body, core, contact pins). */
val VyIcons.Memory: ImageVector get() =
    vyIcon(
        "VyMemory",
        "M8 4.5h8a3.5 3.5 0 0 1 3.5 3.5v8a3.5 3.5 0 0 1-3.5 3.5H8a3.5 3.5 0 0 1-3.5-3.5V8A3.5 3.5 0 0 1 8 4.5z",
        circle(12f, 12f, 3f),
        "M9 4.5V2.5", "M15 4.5V2.5", "M9 21.5v-2", "M15 21.5v-2",
        "M4.5 9h-2", "M4.5 15h-2", "M21.5 9h-2", "M21.5 15h-2",
    )

/** Profile — round head + shoulders arc, open strokes (reads as a person, not a filled blob). */
val VyIcons.Profile: ImageVector get() =
    vyIcon("VyProfile", circle(12f, 8f, 3.6f), "M5 20a7 7 0 0 1 14 0")

/** Refresh / retry — an open arc with an arrowhead at its tip. */
val VyIcons.Refresh: ImageVector get() =
    vyIcon("VyRefresh", "M20 12a8 8 0 1 1-2.34-5.66", "M20 4v4.5h-4.5")

/** Sign out — an open box with an arrow leaving its right edge. */
val VyIcons.Logout: ImageVector get() =
    vyIcon("VyLogout", "M10 4.5H5.5a1 1 0 0 0-1 1v13a1 1 0 0 0 1 1H10", "M15 8l4 4-4 4", "M19 12h-8.5")

/** Open in new — a box corner with an arrow escaping it. */
val VyIcons.OpenInNew: ImageVector get() =
    vyIcon("VyOpenInNew", "M19 13.5v5a1 1 0 0 1-1 1H5.5a1 1 0 0 1-1-1V6a1 1 0 0 1 1-1h5", "M14 4.5h5.5V10", "M19.5 4.5L10.5 13.5")

/** Premium — a diamond with a smaller diamond inside. */
val VyIcons.Premium: ImageVector get() =
    vyIcon("VyPremium", "M12 3.5l6.5 8.5-6.5 8.5L5.5 12z", "M12 8l3 4-3 4-3-4z")

/** Search — a round loupe with a diagonal handle. */
val VyIcons.Search: ImageVector get() =
    vyIcon("VySearch", circle(11f, 11f, 6f), "M15.5 15.5L20.5 20.5")

/** Delete — a bin with a lid bar. */
val VyIcons.Trash: ImageVector get() =
    vyIcon("VyTrash", "M5 7h14", "M9.5 7V4.5h5V7", "M7 7l1 13.5h8L17 7", "M10 11v6", "M14 11v6")

/** Security — a shield with a check. */
val VyIcons.Shield: ImageVector get() =
    vyIcon("VyShield", "M12 3l7 2.8v5.4c0 4.6-3 7.6-7 9.3-4-1.7-7-4.7-7-9.3V5.8z", "M9 11.6l2.1 2.1 4-4.2")

/** Cloud — a single cloud outline. */
val VyIcons.Cloud: ImageVector get() =
    vyIcon("VyCloud", "M18 10h-1.26A8 8 0 1 0 9 20h9a5 5 0 0 0 0-10z")

/** Toggle check — one round-capped check. */
val VyIcons.Check: ImageVector get() =
    vyIcon("VyCheck", "M5 12.5l4.5 4.5L19 7.5")

/** Photos — a framed image (same glyph as [Gallery]). */
val VyIcons.Photos: ImageVector get() =
    vyIcon(
        "VyPhotos",
        "M4.5 5.5h15a1 1 0 0 1 1 1v11a1 1 0 0 1-1 1h-15a1 1 0 0 1-1-1v-11a1 1 0 0 1 1-1z",
        circle(8.7f, 9.7f, 1.6f),
        "M3.5 16.5l4.8-4.8 3.7 3.7 2.8-2.8 5.7 5.4",
    )

/** Video — a rounded screen with a play triangle. */
val VyIcons.Video: ImageVector get() =
    vyIcon(
        "VyVideo",
        "M3.5 6a1.5 1.5 0 0 1 1.5-1.5h14A1.5 1.5 0 0 1 20.5 6v12a1.5 1.5 0 0 1-1.5 1.5H5A1.5 1.5 0 0 1 3.5 18z",
        "M10 9.2l5.2 2.8-5.2 2.8z",
    )

/** Documents — a dog-eared page with two text rules. */
val VyIcons.Docs: ImageVector get() =
    vyIcon(
        "VyDocs",
        "M6.5 3.5h7L18 8v12.5H6.5z",
        "M13.5 3.5V8H18",
        "M9.5 12.5h5",
        "M9.5 16h5",
    )

/** Music — two note heads on stems joined by a beam. */
val VyIcons.Music: ImageVector get() =
    vyIcon("VyMusic", "M9 18V5.5l10-2V16", circle(6.5f, 18f, 2.5f), circle(16.5f, 16f, 2.5f))

/** Play — a single round-capped triangle. */
val VyIcons.Play: ImageVector get() = vyIcon("VyPlay", "M8 5.5l11 6.5-11 6.5z")

/** Pause — two round-capped bars. */
val VyIcons.Pause: ImageVector get() =
    vyIcon("VyPause", "M8.5 5.5v13", "M15.5 5.5v13")

/** Share — three nodes linked by two lines. */
val VyIcons.Share: ImageVector get() =
    vyIcon("VyShare", circle(6f, 12f, 2.4f), circle(17.5f, 5.5f, 2.4f), circle(17.5f, 18.5f, 2.4f),
        "M8.2 10.9l7.1-4", "M8.2 13.1l7.1 4")

/** Download — an arrow dropping onto a baseline. */
val VyIcons.Download: ImageVector get() =
    vyIcon("VyDownload", "M12 4v10.5", "M7.5 10.5L12 15l4.5-4.5", "M4.5 19.5h15")

/** Show — an open eye with a pupil. */
val VyIcons.Eye: ImageVector get() =
    vyIcon("VyEye", "M2.5 12S6 5.8 12 5.8 21.5 12 21.5 12 18 18.2 12 18.2 2.5 12 2.5 12z", circle(12f, 12f, 3f))

/** End call — a round disc with an open X. */
val VyIcons.EndCall: ImageVector get() =
    vyIcon("VyEndCall", circle(12f, 12f, 8.5f), "M9.5 9.5l5 5", "M14.5 9.5l-5 5")

/** Waveform — five level bars. */
val VyIcons.Waveform: ImageVector get() =
    vyIcon("VyWaveform", "M4 10v4", "M8 7v10", "M12 4v16", "M16 7v10", "M20 10v4")

// Placeholders: one plain shape each, until these glyphs are drawn.
val VyIcons.More: ImageVector get() = vyIcon("VyMore", circle(12f, 12f, 7f))
val VyIcons.Lock: ImageVector get() = vyIcon("VyLock", "M6 6h12v12H6z")
val VyIcons.Export: ImageVector get() = vyIcon("VyExport", "M12 5l7 13H5z")
val VyIcons.External: ImageVector get() = vyIcon("VyExternal", "M12 4l8 8-8 8-8-8z")
