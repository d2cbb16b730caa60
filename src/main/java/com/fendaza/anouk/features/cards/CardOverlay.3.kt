package com.fendaza.anouk.features.cards

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.fendaza.anouk.core.Card
import com.fendaza.anouk.core.CardDetail
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.core.SessionEntry
import com.fendaza.anouk.core.TimelineEvent
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.ErrorBanner
import com.fendaza.anouk.ui.SecondaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.sin

// Overlay content: the flipping card when it is loaded, an error panel when loading failed,
// or a spinner while it is loading.
@Composable
private fun BoxWithConstraintsScope.cardOverlayContent(
    density: Density,
    drag: Animatable<Offset, AnimationVector2D>,
    model: CardsModel,
    card: Card?,
    flipRotation: Animatable<Float, AnimationVector1D>,
    entries: SnapshotStateList<SessionEntry>,
    detail: MutableState<CardDetail?>,
    scope: CoroutineScope,
    stackHeight: Animatable<Float, AnimationVector1D>,
    expanded: MutableState<Boolean>,
    s: String,
    session: Session,
    stampOverride: MutableState<Int?>,
    visible: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
    snap: MutableState<String?>,
    error: MutableState<String?>,
    stampPressed: MutableState<Boolean>,
    journalPressed: MutableState<Boolean>,
    faceHeight: MutableFloatState,
    highlightLatest: MutableState<Boolean>,
    flipped: MutableState<Boolean>,
) {
    val containerH = with(density) { maxHeight.toPx() }
    // Drag progress from 0 to 1. Only downward drags count, and a 260 dp pull gives full lift, so
    // 130 dp down gives 0.5.
    val lift = (drag.value.y / with(density) { 260.dp.toPx() }).coerceIn(0f, 1f)
    // The scrim fades as the card is pulled down: alpha 0.72 at rest, and (1 − 0.55) × 0.72 ≈ 0.32
    // at full lift.
    val floor = Anouk.colors.paper.copy(alpha = (1f - 0.55f * lift) * 0.72f)
    // Scrim: a tap outside the card closes the overlay.
    Box(
        Modifier
            .fillMaxSize()
            .background(floor)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { model.close() }
    )

    val current = card
    if (current != null) {
        // Past the quarter turn the back face is the one facing the viewer. This flag hides the
        // front, disables its stamp actions and decides which face is drawn.
        val showingBack = flipRotation.value >= 90f
        // Until the card detail loads, the history is built from the session entries. The first
        // entry gets the highest number, so with 3 entries they read 3, 2, 1.
        val rows = detail.value?.timeline
            ?: entries.mapIndexed { i, e ->
                TimelineEvent(e.id, e.doneAt, "session", "Séance ${entries.size - i} effectuée", e.memberName)
            }
        // Dragging down tilts and shrinks the card; dragging up only moves it a little.
        Column(
            Modifier
                .align(Alignment.Center)
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(horizontal = 22.dp)
                .graphicsLayer {
                    val dragY = drag.value.y
                    // Upward drags are damped to 22%, so a 100 px pull up moves the card only 22
                    // px.
                    translationY = if (dragY > 0f) dragY else dragY * 0.22f
                    rotationZ = drag.value.x * 0.015f
                    rotationX = 18f * lift
                    val scaleDown = 1f - lift * 0.07f
                    scaleX = scaleDown
                    scaleY = scaleDown
                    // The scaling pivots on the top edge, so the card shrinks toward its top
                    // instead of its centre.
                    transformOrigin = TransformOrigin(pivotFractionX = 0.5f, pivotFractionY = 0f)
                    // Camera distance scales with screen density so the tilt perspective looks
                    // alike across screens.
                    cameraDistance = density.density * 14f
                },
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Paper bulge in the middle of the quarter turn.
            val bulge = 1f + sin(flipRotation.value / 180f * PI.toFloat()) * 0.05f
            // The height is fixed only while expanded. Collapsed, the box wraps the front face,
            // whose measured height is recorded in faceHeight.
            Box(
                Modifier
                    .fillMaxWidth()
                    .then(if (expanded.value) Modifier.height(with(density) { stackHeight.value.toDp() }) else Modifier)
                    .graphicsLayer {
                        rotationY = flipRotation.value
                        scaleX = bulge
                        scaleY = bulge
                        cameraDistance = density.density * 10f
                    }
            ) {
                // Front face (stamps); hidden past the quarter turn (alpha 0).
                StampFace(
                    current,
                    stampOverride.value ?: current.used,
                    entries.firstOrNull(),
                    visible.value,
                    busy.value || stopped.value || showingBack,
                    snap.value,
                    { stamp(model, s, scope, busy, stopped, snap, stampOverride, session, entries, detail, visible, error) },
                    { Haptics.tap(); stampPressed.value = true },
                    { Haptics.tap(); journalPressed.value = true },
                    Modifier
                        .fillMaxWidth()
                        .then(if (expanded.value) Modifier.fillMaxSize() else Modifier)
                        .onSizeChanged { if (!expanded.value) faceHeight.floatValue = it.height.toFloat() }
                        .alpha(if (showingBack) 0f else 1f),
                )
                if (showingBack) {
                    // The back face carries its own 180° turn, which cancels the parent's rotation
                    // so its content is not mirrored.
                    JournalFace(
                        current,
                        rows,
                        visible.value,
                        detail.value?.invoiceNumber,
                        detail.value?.imported == true,
                        highlightLatest.value,
                        Modifier
                            .matchParentSize()
                            .graphicsLayer { rotationY = 180f },
                    )
                }
            }
            // Switches between the stamp face and the card history.
            Text(
                text = if (showingBack) "Revenir aux tampons" else "Voir l'historique de la carte",
                style = AnoukType.body(14, FontWeight.SemiBold).copy(textDecoration = TextDecoration.Underline),
                color = Anouk.colors.ink.copy(alpha = 0.75f),
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onFlipTap(scope, stopped, flipped, flipRotation, stackHeight, containerH, faceHeight, expanded, highlightLatest) }
                    .padding(8.dp),
            )
        }
    } else if (error.value != null) {
        Column(
            Modifier
                .align(Alignment.Center)
                .padding(horizontal = 22.dp)
                .background(Anouk.colors.surface, RoundedCornerShape(24.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            ErrorBanner(error.value!!)
            SecondaryButton("Fermer", { model.close() })
        }
    } else {
        CircularProgressIndicator(
            modifier = Modifier.align(Alignment.Center).size(44.dp),
            color = Anouk.colors.blue
        )
    }
}

/**
 * Flips the card between its stamp face and its history. The rotation, the height change and the
 * highlight each run in their own coroutine.
 */
private fun onFlipTap(
    scope: CoroutineScope,
    stopped: MutableState<Boolean>,
    flipped: MutableState<Boolean>,
    flipRotation: Animatable<Float, AnimationVector1D>,
    stackHeight: Animatable<Float, AnimationVector1D>,
    containerH: Float,
    faceHeight: MutableFloatState,
    expanded: MutableState<Boolean>,
    highlightLatest: MutableState<Boolean>,
) {
    // Flipping is ignored while the card is stopped.
    if (stopped.value) return
    Haptics.tap()
    // The flag changes at once, not at the end of the animation, so a second tap mid-turn reverses
    // direction.
    val to = !flipped.value
    flipped.value = to
    scope.launch { flipRotation.animateTo(if (to) 180f else 0f) }
    // The card grows from its measured face height to the container height, and back.
    scope.launch {
        if (to) {
            // Start from the collapsed face height before switching to a fixed height, so the card
            // grows smoothly instead of jumping to a stale stackHeight.
            stackHeight.snapTo(faceHeight.floatValue)
            expanded.value = true
            stackHeight.animateTo(containerH)
        } else {
            stackHeight.animateTo(faceHeight.floatValue)
            // This is re-read after the animation, because a tap during the collapse may have
            // flipped the card back. It then has to stay expanded.
            if (!flipped.value) expanded.value = false
        }
    }
    if (to) {
        // Flipping to the back briefly highlights the latest stamp.
        scope.launch {
            highlightLatest.value = true
            // The latest stamp stays highlighted for 600 ms.
            delay(600)
            highlightLatest.value = false
        }
    } else {
        // Turning back to the front clears any highlight still running.
        highlightLatest.value = false
    }
}
