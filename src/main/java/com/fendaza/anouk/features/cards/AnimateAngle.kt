package com.fendaza.anouk.features.cards

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * Animates the opening angle to 180 degrees when opening, back to 0 otherwise.
 */
internal suspend fun animateAngle(angle: Animatable<Float, AnimationVector1D>, opening: Boolean) {
    // Same spring as the height animation and softer than the drag springs (stiffness 80 vs 250).
    angle.animateTo(
        if (opening) 180f else 0f,
        spring(dampingRatio = 0.78f, stiffness = 80f),
    )
}
