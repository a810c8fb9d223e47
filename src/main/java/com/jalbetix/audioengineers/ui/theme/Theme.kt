/*
 * Wraps composable content in MaterialTheme with one fixed light color scheme. Colors not set in
 * BrandColors keep the lightColorScheme defaults.
 */
package com.jalbetix.audioengineers.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Background and surface share one color, and so do their on-colors.
 */
private val BrandColors = lightColorScheme(
    primary = Color(0xFF157D32),
    onPrimary = Color.White,
    secondary = Color(0xFFF4C600),
    background = Color(0xFFF5F7F4),
    onBackground = Color(0xFF142126),
    surface = Color(0xFFF5F7F4),
    onSurface = Color(0xFF142126),
)

@Composable
fun TSCGAudioEngineersTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = BrandColors,
        content = content,
    )
}
