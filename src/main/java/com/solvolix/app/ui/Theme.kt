/*
 * Builds the app's dark look: a palette of colour constants, two vertical gradients, two font
 * families, and a composable that installs a Material 3 dark scheme and typography around its
 * content. SOLVOLIXTheme maps a subset of the palette onto colour roles and restyles the
 * surrounding typography with Inter at larger sizes. Descendants then read these values through
 * MaterialTheme. The constants and gradients are plain top-level values that callers can also use
 * directly. IntelligenceTagline draws the fixed gold wordmark in Inter.
 */
package com.solvolix.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.solvolix.app.R

// ─── Color palette ────────────────────────────────────────────────────────────
// Primary accent is cyan. Gold is used for the "intelligence" wordmark.
val NeonCyan       = Color(0xFF37E6FF)   // primary accent
val NeonCyanSoft   = Color(0xFF8FF2FF)   // lighter accent
val Gold           = Color(0xFFF5C542)   // "intelligence" wordmark
val GoldSoft       = Color(0xFFFFE08A)
val Danger         = Color(0xFFFF5A45)
val DangerLight    = Color(0xFFFF8A72)
val Crimson        = Color(0xFFDC143C)   // destructive actions

// Aliases of the accent colours.
val Ember          = NeonCyan
/**
 * Ember and EmberLight hold the same values as NeonCyan and NeonCyanSoft, and the scheme's primary
 * and secondary come from them, so editing NeonCyan recolours the theme accent.
 */
val EmberLight     = NeonCyanSoft
val Ice            = Color(0xFF7FB4FF)
val IceDim         = Color(0xFF9EC5FF)

// Surfaces – deep blue-black
val Bg             = Color(0xFF050810)
val Surface        = Color(0xFF080F1F)
val Panel          = Color(0xFF101C33)
val Panel2         = Color(0xFF182A4A)
val Line           = Color(0xFF22345A)

// User speech-bubble accent
val UserBubble     = Color(0x61254078)   // translucent blue fill
/**
 * The leading byte of each colour Long is alpha: 0x33 is 51 of 255, about 20% opacity, so whatever
 * lies beneath shows through this border.
 */
val UserLine       = Color(0x336082BE)   // soft blue border

// Text
val TextMain       = Color(0xFFE8EEF7)   // near-white, faint blue tint
val TextDim        = Color(0xFF8FA3C8)   // secondary – blue-grey

// ─── Shared chat-shell tokens ─────────────────────────────────────────────────
val HeaderBg       = Color(0x99080E1D)
val HeaderLine     = Color(0x1F6082BE)
/**
 * ComposerBg's alpha byte 0xB8 (184 of 255, about 72%) makes it more opaque than HeaderBg's 0x99
 * (153 of 255, about 60%).
 */
val ComposerBg     = Color(0xB80D162C)
val CardLine       = Color(0x387896DC)
val OnlineGreen    = Color(0xFF34D399)
val OfflineGrey    = Color(0xFF6B7280)

// Backgrounds
val VyGradient = Brush.verticalGradient(
    0f to Color(0xFF0B1630),     // navy – header tint
    0.42f to Color(0xFF070D1D),  // deep mid
    1f to Color(0xFF050810)      // near-black base
)

/**
 * Alpha falls from 0xF7 at the top to 0x99 at the bottom, so content underneath shows through more
 * toward the lower edge.
 */
val SideGradient = Brush.verticalGradient(
    0f to Color(0xF7091021),
    0.65f to Color(0xD1080E1D),
    1f to Color(0x99070C19)
)

// ─── Typography ───────────────────────────────────────────────────────────────
// Space Grotesk Bold → brand / display text
// Inter            → UI text, labels, body copy
val SpaceGrotesk = FontFamily(
    Font(R.font.space_grotesk, FontWeight.Bold)
)

/**
 * The same font resource is registered under Normal, Medium and Bold, so each of those three
 * weights loads that one file.
 */
val Inter = FontFamily(
    Font(R.font.inter, FontWeight.Normal),
    Font(R.font.inter, FontWeight.Medium),
    Font(R.font.inter, FontWeight.Bold)
)

/**
 * Wraps content in MaterialTheme so that descendant Material components take their colours and
 * text styles from the values built here.
 */
@Composable
fun SOLVOLIXTheme(content: @Composable () -> Unit) {
    // Surface is set to Bg, the same as background. Roles not listed keep the darkColorScheme
    // defaults.
    val scheme = darkColorScheme(
        primary           = Ember,
        onPrimary         = Bg,
        secondary         = EmberLight,
        background        = Bg,
        onBackground      = TextMain,
        surface           = Bg,
        onSurface         = TextMain,
        surfaceVariant    = Panel,
        onSurfaceVariant  = TextDim,
        outline           = Line,
    )

    // Titles, body and labels all use Inter with enlarged sizes.
    val baseTypography = MaterialTheme.typography.copy(
        // Titles (Inter)
        titleLarge  = MaterialTheme.typography.titleLarge.copy(
            fontFamily = Inter, fontSize = 24.sp
        ),
        titleMedium = MaterialTheme.typography.titleMedium.copy(
            fontFamily = Inter, fontSize = 17.5.sp
        ),
        titleSmall  = MaterialTheme.typography.titleSmall.copy(
            fontFamily = Inter, fontSize = 15.5.sp
        ),
        // Body (Inter)
        bodyLarge   = MaterialTheme.typography.bodyLarge.copy(
            fontFamily = Inter, fontSize = 17.5.sp
        ),
        bodyMedium  = MaterialTheme.typography.bodyMedium.copy(
            fontFamily = Inter, fontSize = 15.5.sp
        ),
        bodySmall   = MaterialTheme.typography.bodySmall.copy(
            fontFamily = Inter, fontSize = 13.5.sp
        ),
        // Labels (Inter)
        labelLarge  = MaterialTheme.typography.labelLarge.copy(
            fontFamily = Inter, fontSize = 15.5.sp
        ),
        labelMedium = MaterialTheme.typography.labelMedium.copy(
            fontFamily = Inter, fontSize = 13.5.sp
        ),
        labelSmall  = MaterialTheme.typography.labelSmall.copy(
            fontFamily = Inter, fontSize = 12.5.sp
        ),
    )

    // baseTypography copies MaterialTheme.typography as read before this call, meaning the
    // enclosing theme, or the Material 3 defaults at top level. Only fontFamily and fontSize
    // change, so weights and line heights carry over, and display and headline styles keep their
    // base font.
    MaterialTheme(colorScheme = scheme, typography = baseTypography, content = content)
}

/**
 * Shared "intelligence" side-tag, drawn in gold.
 */
@Composable
fun IntelligenceTagline(
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 9.sp
) {
    // Gold is drawn at 85% alpha. The defaults of 9sp size and 3sp letter spacing apply unless the
    // caller passes a fontSize.
    Text(
        text = "intelligence",
        modifier = modifier,
        color = Gold.copy(alpha = 0.85f),
        fontSize = fontSize,
        fontWeight = FontWeight.Medium,
        fontFamily = Inter,
        letterSpacing = 3.sp
    )
}
