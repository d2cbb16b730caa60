package com.fendaza.anouk.features.cards

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Animates the height. When opening, starts from the measured front height, constrains the
 * layout and springs to 72% of the screen height; when closing, springs back to the front
 * height and lifts the constraint unless the journal is open.
 */
internal suspend fun animateHeight(
    opening: Boolean,
    height: Animatable<Float, AnimationVector1D>,
    screenHeight: Float,
    frontHeight: MutableFloatState,
    constrained: MutableState<Boolean>,
    journalOpen: MutableState<Boolean>,
) {
    val spec = spring<Float>(dampingRatio = 0.78f, stiffness = 80f)
    if (opening) {
        // Snapping first makes the spring start from the measured front height, not where height
        // last stopped.
        height.snapTo(frontHeight.floatValue)
        // Set before the spring starts.
        constrained.value = true
        // For example, a 2000 px screen ends at 1440 px.
        height.animateTo(screenHeight * 0.72f, spec)
    } else {
        height.animateTo(frontHeight.floatValue, spec)
        // Only after the spring finishes; an open journal keeps it constrained.
        if (!journalOpen.value) constrained.value = false
    }
}
