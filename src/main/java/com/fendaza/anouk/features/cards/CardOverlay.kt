package com.fendaza.anouk.features.cards

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import com.fendaza.anouk.core.CardDetail
import com.fendaza.anouk.core.SessionEntry
import com.fendaza.anouk.features.sell.PaymentSheet
import com.fendaza.anouk.ui.ConfirmDialog
import com.fendaza.anouk.ui.LocalSession
import kotlinx.coroutines.launch

private val Ink = Color(0xFF0B1035)

@Composable
fun CardOverlay(cardId: String) {
    val session = LocalSession.current
    val model = LocalCards.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    val card = model.card(cardId)
    val detail = remember { mutableStateOf<CardDetail?>(null) }
    val sessions = remember { mutableStateListOf<SessionEntry>() }
    val loaded = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }
    val leaving = remember { mutableStateOf(false) }
    val registeredStamp = remember { mutableStateOf(false) }
    val dragging = remember { mutableStateOf(false) }
    val dragOffset = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val slide = remember { Animatable(0f) }
    val pending = remember { mutableStateOf(false) }
    val selectedIndex = remember { mutableStateOf<Int?>(null) }
    val selected = remember { mutableStateOf<String?>(null) }
    val confirmUndo = remember { mutableStateOf(false) }
    val paymentShown = remember { mutableStateOf(false) }
    val liveStamp = remember { mutableFloatStateOf(0f) }
    val flipped = remember { mutableStateOf(false) }
    val darkAlpha = remember { Animatable(0f) }

    // A new cardId cancels the running load and starts another. The remembered state above is not
    // keyed and is not cleared first.
    LaunchedEffect(cardId) { load(session, cardId, model, sessions, detail, loaded, failure) }

    // Back closes at once, without the slide-off animation.
    BackHandler {
        model.close()
    }

    // The card follows the finger; on release it either leaves the screen or springs back.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
            .pointerInput(Unit) {
                // One tracker serves every drag, since the Unit key never restarts this block.
                // Each drag start resets it so old samples do not skew the velocity.
                val velocityTracker = VelocityTracker()
                detectDragGestures(
                    onDragStart = {
                        dragging.value = true
                        velocityTracker.resetTracking()
                    },
                    onDrag = { change, amount ->
                        change.consume()
                        velocityTracker.addPosition(change.uptimeMillis, change.position)
                        scope.launch { dragOffset.snapTo(dragOffset.value + amount) }
                    },
                    onDragEnd = {
                        val velocity = velocityTracker.calculateVelocity()
                        val y = dragOffset.value.y
                        scope.launch {
                            // The pointer area's size in pixels is read at release, so a resize
                            // during the drag is taken into account.
                            val height = size.height.toFloat()
                            // Release dismisses if the card is more than a quarter of the height
                            // down, or flung down faster than one height per second. With a height
                            // of 2000 px, that is 500 px of drag or 2000 px/s.
                            if (y > height / 4f || velocity.y > height) {
                                // The exit carries only the vertical fling speed and recentres x.
                                // Because animateTo suspends, close runs only after the card has
                                // left the screen.
                                dragOffset.animateTo(Offset(0f, height), initialVelocity = Offset(0f, velocity.y))
                                model.close()
                            } else {
                                dragOffset.animateTo(Offset.Zero, initialVelocity = Offset(0f, velocity.y))
                            }
                        }
                        scope.launch { dragging.value = false }
                    },
                    onDragCancel = {
                        scope.launch { dragOffset.animateTo(Offset.Zero) }
                        dragging.value = false
                    },
                )
            },
    ) {
        CardOverlayContent(
            density, dragOffset, model, card, slide, sessions, detail, scope, darkAlpha, flipped,
            cardId, session, selectedIndex, loaded, pending, dragging, selected, failure,
            confirmUndo, paymentShown, liveStamp, registeredStamp, leaving,
        )
    }

    // The sheet needs a resolved card, so it stays hidden while model.card returns null even if
    // paymentShown is set.
    if (paymentShown.value && card != null) {
        PaymentSheet(
            card = card,
            onDismiss = { paymentShown.value = false },
            onPaid = { model.replace(it) },
        )
    }

    if (confirmUndo.value) {
        // Confirming only starts unstamp here, and confirmUndo is reset only by dismiss.
        ConfirmDialog(
            title = "Annuler la dernière séance ?",
            body = "La séance est rendue au patient.",
            confirm = "Retirer le tampon",
            dismiss = "Garder",
            onConfirm = {
                unstamp(
                    model, cardId, scope, pending, selected, selectedIndex,
                    session, sessions, detail, loaded, failure,
                )
            },
            onDismiss = { confirmUndo.value = false },
        )
    }
}
