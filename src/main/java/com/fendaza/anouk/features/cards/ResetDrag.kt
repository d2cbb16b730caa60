package com.fendaza.anouk.features.cards

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset

/** Springs the drag offset back to its resting position. */
internal suspend fun resetDrag(drag: Animatable<Offset, AnimationVector2D>) {
    // Same spring as the return in finishCardDrag, so both ways back settle identically.
    drag.animateTo(Offset.Zero, spring(dampingRatio = 0.72f, stiffness = 250f))
}
