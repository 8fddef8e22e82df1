/*
 * Wraps composable content in a Material 3 theme built from one fixed dark palette, and supplies a
 * custom scrollbar style to everything inside it. The top-level colors feed the private color
 * scheme, the scrollbar style and lowercase aliases, so changing one color value changes every
 * place that uses it.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// ---------------------------------------------------------------------------
// Farben
// ---------------------------------------------------------------------------

val Accent = Color(0xFF6DFF3A)
val AccentSoft = Color(0xFF4ADE80)
/**
 * Used as onPrimary, the color for text and icons on Accent fills.
 */
val AccentFg = Color(0xFF04130A)

/**
 * Mapped to the scheme's background role.
 */
val Bg = Color(0xFF050608)
/**
 * Not part of the color scheme; it is used only through the lowercase alias bgElev.
 */
val BgElev = Color(0xFF141A22)
/**
 * Mapped to surface, and BgCardElev below to surfaceVariant.
 */
val BgCard = Color(0xFF1C2532)
val BgCardElev = Color(0xFF243042)

/**
 * Serves as both onBackground and onSurface; FgSecondary is onSurfaceVariant.
 */
val FgPrimary = Color(0xFFF1F5F9)
val FgSecondary = Color(0xFFCBD5E1)
/**
 * The scrollbar's idle color, drawn at 35% alpha.
 */
val FgMuted = Color(0xFF94A3B8)

val Border = Color(0xFF2A3445)

/**
 * The category colors are not in the color scheme; CatPrivate uses the same value as Accent.
 */
val CatBusiness = Color(0xFFD3784E)
val CatHomeToWork = Color(0xFFC8B454)
val CatWorkToHome = Color(0xFF64C268)
val CatPrivate = Color(0xFF6DFF3A)

/**
 * Mapped to the scheme's error role.
 */
val Danger = Color(0xFFEF4444)
val Warn = Color(0xFFF59E0B)

// Für Desktop nutzen wir ausschließlich das Dark-Schema.
private val scheme: ColorScheme = darkColorScheme(
    primary = Accent,
    onPrimary = AccentFg,
    secondary = AccentSoft,
    background = Bg,
    onBackground = FgPrimary,
    surface = BgCard,
    onSurface = FgPrimary,
    surfaceVariant = BgCardElev,
    onSurfaceVariant = FgSecondary,
    error = Danger,
    outline = Border,
)

/**
 * Halbtransparente Laufleiste: gedämpft im Ruhezustand, Akzent beim Überfahren.
 */
private val leistenStil = ScrollbarStyle(
    minimalHeight = 24.dp,
    thickness = 10.dp,
    shape = androidx.compose.foundation.shape.RoundedCornerShape(5.dp),
    hoverDurationMillis = 200,
    unhoverColor = FgMuted.copy(alpha = 0.35f),
    hoverColor = Accent.copy(alpha = 0.75f),
)

/**
 * Material-Theme mit dem dunklen Schema und eigenem Laufleisten-Stil.
 */
@Composable
fun BordLogTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme) {
        // The style is provided inside MaterialTheme, so content sees both the scheme and the
        // scrollbar style.
        CompositionLocalProvider(LocalScrollbarStyle provides leistenStil, content = content)
    }
}

// Kleinschreibweise der Farben, wie sie ui/ verwendet. Eigene JVM-Namen, weil die Getter
// sonst mit denen der grossgeschriebenen Farben zusammenfallen (getAccent() ...).
@get:JvmName("accentKlein") val accent = Accent
@get:JvmName("accentSoftKlein") val accentSoft = AccentSoft
@get:JvmName("bgElevKlein") val bgElev = BgElev
@get:JvmName("bgCardKlein") val bgCard = BgCard
@get:JvmName("bgCardElevKlein") val bgCardElev = BgCardElev
@get:JvmName("fgPrimaryKlein") val fgPrimary = FgPrimary
@get:JvmName("fgSecondaryKlein") val fgSecondary = FgSecondary
@get:JvmName("fgMutedKlein") val fgMuted = FgMuted
@get:JvmName("borderKlein") val border = Border
@get:JvmName("dangerKlein") val danger = Danger
@get:JvmName("warnKlein") val warn = Warn
