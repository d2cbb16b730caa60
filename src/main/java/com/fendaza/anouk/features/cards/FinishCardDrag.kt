/*
 * Ends a card drag by closing the cards through the model or springing the drag offset back to
 * rest.
 */
package com.fendaza.anouk.features.cards

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp

/** Closes the cards when dragged or flung far enough down; otherwise springs the drag back. */
internal suspend fun PointerInputScope.finishCardDrag(
    dragY: Float,
    velocity: Velocity,
    controller: CardsModel,
    drag: Animatable<Offset, AnimationVector2D>,
) {
    // Closes past 140 dp, or if the drag plus a quarter second of fling exceeds 280 dp: 100 dp at
    // 800 dp/s projects to 300, so it closes.
    if (dragY > 140.dp.toPx() || dragY + velocity.y * 0.25f > 280.dp.toPx()) controller.close() else {
        drag.animateTo(Offset.Zero, spring(dampingRatio = 0.72f, stiffness = 250f))
    }
}
