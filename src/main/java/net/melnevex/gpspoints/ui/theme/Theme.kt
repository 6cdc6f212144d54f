/*
 * Defines a fixed dark gray palette and wraps it into a Material 3 dark color scheme that
 * GpsPointsTheme applies to its content. There is no light or dynamic variant. statusWarning,
 * dialColor, arrowColor and appDivider are not mapped into the scheme, so they are only reachable
 * by referencing these values directly.
 */
package net.melnevex.gpspoints.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val appBackground = Color(0xFF161616)
val appSurface = Color(0xFF222222)
val appCard = Color(0xFF2E2E2E)
val appDivider = Color(0xFF3D3D3D)
val appTextPrimary = Color(0xFFEDEDED)
val appTextSecondary = Color(0xFF9E9E9E)
val appAccentButton = Color(0xFF8A8A8A)
val statusWarning = Color(0xFFE0A94E)
val dialColor = Color(0xFF101010)
val arrowColor = Color(0xFFFFFFFF)
val appDanger = Color(0xFFB85C5C)

private val GrayColorScheme: ColorScheme = darkColorScheme(
    primary = appAccentButton,
    onPrimary = Color(0xFF141414),
    secondary = appTextSecondary,
    background = appBackground,
    onBackground = appTextPrimary,
    surface = appSurface,
    onSurface = appTextPrimary,
    surfaceVariant = appCard,
    onSurfaceVariant = appTextSecondary,
    error = appDanger,
    onError = appBackground
)

@Composable
fun GpsPointsTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = GrayColorScheme,
        content = content
    )
}
