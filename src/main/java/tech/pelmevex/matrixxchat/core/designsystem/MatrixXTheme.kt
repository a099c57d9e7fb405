/*
 * Wraps content in Material 3 with one of two fixed color schemes, chosen by the system dark-mode
 * setting.
 */
package tech.pelmevex.matrixxchat.core.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val LightColors = lightColorScheme(
    primary = MatrixXPalette.Brand,
    primaryContainer = MatrixXPalette.BrandContainer,
    background = MatrixXPalette.ChatCanvasLight,
    surface = MatrixXPalette.IncomingBubbleLight,
    secondaryContainer = MatrixXPalette.OutgoingBubbleLight,
    tertiary = MatrixXPalette.Online,
    error = MatrixXPalette.Warning,
)

/**
 * Dark swaps primary and primaryContainer relative to light; tertiary and error are the same in
 * both.
 */
private val DarkColors = darkColorScheme(
    primary = MatrixXPalette.BrandContainer,
    primaryContainer = MatrixXPalette.Brand,
    background = MatrixXPalette.ChatCanvasDark,
    surface = MatrixXPalette.IncomingBubbleDark,
    secondaryContainer = MatrixXPalette.OutgoingBubbleDark,
    tertiary = MatrixXPalette.Online,
    error = MatrixXPalette.Warning,
)

/**
 * The app's Material 3 theme, built from MatrixXPalette's light and dark tokens.
 */
@Composable
fun MatrixXTheme(content: @Composable () -> Unit) {
    // Roles not set above keep the Material 3 light or dark defaults.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
