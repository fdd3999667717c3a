package com.brivetix.assist

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * ARGB literals; the leading FF keeps each color fully opaque.
 */
private val Ink = Color(0xFF16212E)
private val Ink2 = Color(0xFF475567)
private val Paper = Color(0xFFEDF1F4)
private val Line = Color(0xFFD3DCE4)
private val Go = Color(0xFF0E6B56)
private val Danger = Color(0xFFB3261E)
private val Signal = Color(0xFFFF3D57)

@Composable
private fun AssistTheme(content: @Composable () -> Unit) {
    // Only these roles are overridden; every other role keeps its lightColorScheme default, with
    // no dark variant.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Go,
            onPrimary = Color.White,
            background = Paper,
            onBackground = Ink,
            surface = Color.White,
            onSurface = Ink,
            error = Danger,
            outline = Line
        ),
        content = content
    )
}
