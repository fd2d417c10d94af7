/*
 * Defines the app's Material 3 look: two fixed color schemes, green-toned light and dark, and a
 * composable that chooses one from a ThemeChoice and wraps the given content in MaterialTheme.
 * Roles not set in either scheme keep the library defaults.
 */
package com.evlenor.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Light palette; its primary and container greens reappear in the dark palette with their roles
 * swapped.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF24543D),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6EADB),
    onPrimaryContainer = Color(0xFF153325),
    secondary = Color(0xFF4E6857),
    secondaryContainer = Color(0xFFDDE9DF),
    onSecondaryContainer = Color(0xFF20382A),
    background = Color(0xFFF7F8F5),
    onBackground = Color(0xFF17231C),
    surface = Color.White,
    onSurface = Color(0xFF17231C),
    surfaceVariant = Color(0xFFEAF0EA),
    onSurfaceVariant = Color(0xFF4C5E52),
    error = Color(0xFFB3261E),
    outline = Color(0xFFB8C8BC),
    surfaceContainer = Color(0xFFF0F4EF),
    surfaceContainerHigh = Color(0xFFE8F0E9),
)

/**
 * Dark palette mirrors the light one: primaryContainer 0xFF24543D is the light primary, and
 * onPrimaryContainer and onSecondaryContainer reuse the light container colors.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFA8D4B7),
    onPrimary = Color(0xFF123822),
    primaryContainer = Color(0xFF24543D),
    onPrimaryContainer = Color(0xFFD6EADB),
    secondary = Color(0xFFB8CFBD),
    secondaryContainer = Color(0xFF354C3B),
    onSecondaryContainer = Color(0xFFDDE9DF),
    background = Color(0xFF101813),
    onBackground = Color(0xFFE2EAE3),
    surface = Color(0xFF1A241D),
    onSurface = Color(0xFFE2EAE3),
    surfaceVariant = Color(0xFF26342A),
    onSurfaceVariant = Color(0xFFBDCEC0),
    error = Color(0xFFFFB4AB),
    outline = Color(0xFF657A69),
    surfaceContainer = Color(0xFF1C2920),
    surfaceContainerHigh = Color(0xFF26372B),
)

@Composable
fun EvleNorTheme(choice: ThemeChoice, content: @Composable () -> Unit) {
    // SYSTEM reads the device's dark setting during composition, while LIGHT and DARK ignore it.
    val dark = when (choice) {
        ThemeChoice.SYSTEM -> isSystemInDarkTheme()
        ThemeChoice.LIGHT -> false
        ThemeChoice.DARK -> true
    }
    // Only colors are themed; typography and shapes stay at MaterialTheme defaults.
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        content = content,
    )
}
