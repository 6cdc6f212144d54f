package net.melnevex.gpspoints.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val AppBackground = Color(0xFF161616)
val AppSurface = Color(0xFF222222)
val AppCard = Color(0xFF2E2E2E)
val AppDivider = Color(0xFF3D3D3D)
val AppTextPrimary = Color(0xFFEDEDED)
val AppTextSecondary = Color(0xFF9E9E9E)
val AppAccentButton = Color(0xFF8A8A8A)
val StatusWarning = Color(0xFFE0A94E)
val DialColor = Color(0xFF101010)
val ArrowColor = Color(0xFFFFFFFF)
val AppDanger = Color(0xFFB85C5C)

/**
 * This scheme is dark-only; GpsPointsTheme always uses it whatever the system light or dark
 * setting.
 */
private val GrayColorScheme: ColorScheme = darkColorScheme(
    primary = AppAccentButton,
    onPrimary = Color(0xFF141414),
    secondary = AppTextSecondary,
    background = AppBackground,
    onBackground = AppTextPrimary,
    surface = AppSurface,
    onSurface = AppTextPrimary,
    surfaceVariant = AppCard,
    onSurfaceVariant = AppTextSecondary,
    error = AppDanger,
    onError = AppBackground
)

@Composable
fun GpsPointsTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = GrayColorScheme,
        content = content
    )
}
