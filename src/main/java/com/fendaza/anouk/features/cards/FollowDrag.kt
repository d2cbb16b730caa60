package com.fendaza.anouk.features.cards

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

/** Translates the front surface by a live pointer delta without animation. */
internal suspend fun followDrag(drag: Animatable<Offset, AnimationVector2D>, dragAmount: Offset) {
    // snapTo stops any running spring, so a new touch takes over a settling card.
    drag.snapTo(drag.value + dragAmount)
}
