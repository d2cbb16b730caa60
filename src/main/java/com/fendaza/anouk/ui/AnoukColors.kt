package com.fendaza.anouk.ui

import androidx.compose.ui.graphics.Color

// Full Anouk color tokens (brand + surfaces).
data class AnoukColors(
    val brandBlue: Color,
    val blue: Color,
    val citron: Color,
    val ciel: Color,
    val ink: Color,
    val inkFixed: Color,
    val corail: Color,
    val paper: Color,
    val surface: Color,
    val secondary: Color,
    val isDark: Boolean,
)
