package com.fendaza.anouk.features.cards

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.fendaza.anouk.ui.Tint

// Draws the tilted circular stamp mark with its check icon inside a box.
@Composable
private fun StampMark(tint: Tint, index: Int) {
    // Index-derived tilt, so each stamp leans a little differently.
    val delta = index * 53 % 17 - 8
    // For a non-negative index the tilt stays within -8..8 degrees; index 1 gives 53 % 17 = 2, so
    // -6°.
    Box(
        Modifier
            .fillMaxSize()
            .padding(5.dp)
            .rotate(delta.toFloat()),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // A stroke straddles its path, so pulling the radius in by half the width keeps the
            // outer ring inside the canvas.
            val stroke2 = 2.5f.dp.toPx()
            drawCircle(
                tint.deep.copy(alpha = 0.85f), radius = size.minDimension / 2 - stroke2 / 2,
                style = Stroke(width = stroke2),
            )
            // The inner ring sits 5dp inside the edge, less half its 1dp stroke.
            drawCircle(
                tint.deep.copy(alpha = 0.45f),
                radius = size.minDimension / 2 - 5.dp.toPx() - 0.5f.dp.toPx(),
                style = Stroke(width = 1.dp.toPx()),
            )
        }
        Icon(
            Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = tint.deep.copy(alpha = 0.9f),
        )
    }
}
