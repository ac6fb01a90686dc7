/*
 * Draws an animated, voice-reactive liquid-metal blob on a Canvas. Each frame, a loop moves a
 * smoothed amplitude toward a target built from the voice level, the ambient level and the
 * speaking flag. That amplitude scales the contour wobble, the glow and highlight alphas, the core
 * glow and the droplet size. Three endless angle animations with different periods drive the
 * contour phases, the rotation of the body shading and the droplet orbits. Subdued mode cuts the
 * target to a quarter and multiplies most alphas by 0.45.
 */
package com.solvolix.app.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin

/** Liquid-mercury chrome blob with neon-cyan/gold glow and a swirling
 *  chrome surface driven by the voice level. [subdued] dims it and damps
 *  its motion. */
@Composable
fun LiquidChromeBlob(
    level: Float,
    speaking: Boolean,
    modifier: Modifier = Modifier,
    ambient: Float = 0f,
    subdued: Boolean = false,
) {
    // rememberUpdatedState lets the frame loop, which is started only once, read the newest target
    // on every frame without being restarted when level or speaking change.
    val curTarget = rememberUpdatedState(
        run {
            // Example: speaking with level 0.8 gives 0.8, or 0.2 when subdued. Silent with level
            // 0.1 and ambient 0.5 gives max(0.09, 0.15) = 0.15.
            val base = level.coerceIn(0f, 1f)
            // When not speaking, keep a floor driven by the ambient level
            val eased = if (speaking) base else max(base * 0.9f, ambient.coerceIn(0f, 1f) * 0.3f)
            if (subdued) eased * 0.25f else eased
        }
    )
    // Holds the smoothed amplitude that the Canvas reads while drawing, so each update redraws the
    // blob without recomposing it.
    val amp = remember { mutableFloatStateOf(0f) }
    // Keyed on Unit, so the loop runs for as long as this composable stays in the composition and
    // is cancelled when it leaves.
    LaunchedEffect(Unit) {
        var last = 0L
        while (true) {
            withFrameMillis { now ->
                val dt = if (last == 0L) 16f else (now - last).coerceIn(1L, 64L).toFloat()
                last = now
                val target = curTarget.value
                val tau = if (target > amp.value) 70f else 420f // ms time constants: fast attack, slow release
                // The step scales with the frame time, so the smoothing speed does not depend on
                // the frame rate. Example: a 16 ms frame gives k ≈ 0.20 while rising (tau 70) and
                // k ≈ 0.037 while falling (tau 420).
                val k = 1f - exp(-dt / tau)
                amp.value += (target - amp.value) * k
            }
        }
    }
    // With periods of 9 s, 13 s and 6 s, the combined motion repeats only every 234 s.
    val transition = rememberInfiniteTransition(label = "liquidChrome")
    val harm1 by transition.animateFloat(
        0f, (Math.PI * 2).toFloat(), infiniteRepeatable(tween(9_000)), label = "harm1"
    )
    val swirl by transition.animateFloat(
        0f, (Math.PI * 2).toFloat(), infiniteRepeatable(tween(13_000)), label = "swirl"
    )
    val shimmer by transition.animateFloat(
        0f, (Math.PI * 2).toFloat(), infiniteRepeatable(tween(6_000)), label = "shimmer"
    )
    Canvas(modifier) {
        val c = center
        // The base radius is 30% of the shorter side. The droplets orbit near 1.32r and the
        // under-glow reaches 2.05r.
        val r = size.minDimension * 0.30f
        val dim = if (subdued) 0.45f else 1f
        val a = amp.value
        // Organic blob contour: layered superharmonics around a round base
        val w0 = 0.035f + a * 0.26f
        val contour = Path()
        val steps = 96
        // Because the range includes steps, the last point sits at t = 2π and lands back on the
        // first.
        for (i in 0..steps) {
            val t = i.toFloat() / steps * (Math.PI * 2).toFloat()
            val deform = 1f +
                w0 * 0.55f * sin(t * 3 + harm1) +
                w0 * 0.35f * sin(t * 5 - swirl * 1.3f) +
                w0 * 0.22f * sin(t * 7 + shimmer * 0.7f) +
                a * 0.07f * sin(t * 11 - harm1 * 2f)
            val rr = r * deform
            val x = c.x + cos(t) * rr
            val y = c.y + sin(t) * rr
            if (i == 0) contour.moveTo(x, y) else contour.lineTo(x, y)
        }
        contour.close()
        // Under-glow around the blob
        val glow = (0.10f + a * 0.30f) * dim
        drawCircle(
            Brush.radialGradient(
                0f to NeonCyan.copy(alpha = glow),
                0.55f to Gold.copy(alpha = glow * 0.35f),
                1f to Color.Transparent,
                center = c,
                radius = r * 2.05f,
            ),
            radius = r * 2.05f, center = c,
        )
        // Body shading rotates with the swirl
        withTransform({ rotate(swirl * 180f / PI.toFloat(), pivot = c) }) {
            // Chromatic body: dark mirror base with cyan/gold reflections
            drawPath(
                contour,
                brush = Brush.sweepGradient(
                    0f to Color(0xFF0A1428),
                    0.09f to Color(0xFF27476F),
                    0.20f to NeonCyan,
                    0.28f to Color(0xFFEAF9FF),
                    0.36f to Color(0xFF1FB6D8),
                    0.50f to Color(0xFF0B1630),
                    0.60f to Color(0xFF8A6A1E),
                    0.70f to Gold,
                    0.78f to Color(0xFFFFF3C4),
                    0.88f to Color(0xFF5C431A),
                    1f to Color(0xFF0A1428),
                    center = c,
                ),
            )
            // Darkened edge
            drawPath(
                contour,
                brush = Brush.radialGradient(
                    0f to Color.Transparent,
                    0.6f to Color.Transparent,
                    1f to Color(0x8C02050E),
                    center = c, radius = r * 1.4f,
                ),
            )
            // Soft upper-left sheen
            drawPath(
                contour,
                brush = Brush.radialGradient(
                    0f to Color(0x2EFFFFFF),
                    0.55f to Color.Transparent,
                    center = c + Offset(-r * 0.35f, -r * 0.45f), radius = r * 1.1f,
                ),
            )
        }
        // Specular highlight
        val hl = c + Offset(-r * 0.34f, -r * 0.44f)
        // The oval is 2hr wide and 1.24hr tall, centred on hl, so it clips the round gradient into
        // a flattened highlight.
        val hr = r * 0.42f
        drawOval(
            brush = Brush.radialGradient(
                0f to Color.White.copy(alpha = (0.4f + a * 0.3f) * dim),
                0.6f to Color.White.copy(alpha = 0.1f * dim),
                1f to Color.Transparent,
                center = hl, radius = hr,
            ),
            topLeft = Offset(hl.x - hr, hl.y - hr * 0.62f),
            size = Size(hr * 2, hr * 1.24f),
        )
        // Cyan/gold liquid-metal rim
        drawPath(
            contour,
            brush = Brush.linearGradient(
                listOf(
                    NeonCyan.copy(alpha = (0.45f + a * 0.5f) * dim),
                    Gold.copy(alpha = (0.45f + a * 0.5f) * dim),
                ),
                start = c - Offset(r, r), end = c + Offset(r, r),
            ),
            style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round),
        )
        // Core glow that swells with the voice level
        if (a > 0.02f) drawCircle(
            Brush.radialGradient(
                0f to Color.White.copy(alpha = a * 0.35f * dim),
                0.4f to NeonCyan.copy(alpha = a * 0.22f * dim),
                1f to Color.Transparent,
                center = c, radius = r * (0.30f + a * 0.45f),
            ),
            radius = r * (0.30f + a * 0.45f), center = c,
        )
        // Orbiting mercury droplets
        for (i in 0 until 3) {
            // The droplets sit 120° apart and advance by −swirl, opposite to the body rotation's
            // direction.
            val slot = -swirl + i * (Math.PI * 2).toFloat() / 3f
            // Each droplet's orbit radius swings by ±6% of r, with phases offset by 2.1 rad so
            // they do not pulse together.
            val orbR = r * (1.32f + sin(shimmer + i * 2.1f) * 0.06f)
            val pos = c + Offset(cos(slot) * orbR, sin(slot) * orbR)
            // Droplet radius grows from 0.055r at rest to 0.115r at full amplitude.
            val pr = r * (0.055f + a * 0.06f)
            // Droplet index 1 is gold and the other two are cyan.
            val dropColor = if (i == 1) Gold else NeonCyan
            drawCircle(
                Brush.radialGradient(
                    0f to Color.White.copy(alpha = 0.85f * dim),
                    0.45f to dropColor.copy(alpha = 0.75f * dim),
                    1f to Color(0xFF0B1630).copy(alpha = 0.9f * dim),
                    center = pos - Offset(pr * 0.3f, pr * 0.3f), radius = pr * 1.6f,
                ),
                radius = pr, center = pos,
            )
        }
    }
}
