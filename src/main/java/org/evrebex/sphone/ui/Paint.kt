package org.evrebex.sphone.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * File-private; as a data class, instances compare equal field by field.
 */
private data class Paint(
    val well: Brush,
    val cream: Color,
    val mute: Color,
    val accent: Color,
    val deep: Color,
    val field: Color,
    val onAccent: Color,
    val tileTop: Color,
    val tileLine: Color,
    val connectOn: Color,
)
