/*
 * Shows a full-screen overlay for one card: it loads the card's detail and session list, draws a
 * stamp face that records or undoes sessions, and flips to a journal face listing the card's
 * history. CardOverlay remembers the shared state holders and passes them to CardOverlayContent
 * and to the plain functions load, stamp, unstamp and onFlipTap, which write back into them so the
 * UI recomposes. A stamp or undo sets busy and an optimistic pendingUsed, calls the server,
 * replaces the card in the model, clears pendingUsed, reloads the detail, and only then clears
 * busy. A far enough downward drag, a back press, a scrim tap or the error panel's button close
 * the overlay through the model. A flip runs the rotation, the height change and the journal
 * reveal in separate coroutines.
 */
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
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.CardResponse
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Session
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.fendaza.anouk.core.Card
import com.fendaza.anouk.core.TimelineEvent
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.ErrorBanner
import com.fendaza.anouk.ui.SecondaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.sin
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.scale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import com.fendaza.anouk.core.CardStatus
import com.fendaza.anouk.core.Money
import com.fendaza.anouk.ui.GaugeTrack
import com.fendaza.anouk.ui.PrimaryButton
import com.fendaza.anouk.ui.SkeuoMedallion
import com.fendaza.anouk.ui.palette
import com.fendaza.anouk.ui.recessed
import com.fendaza.anouk.ui.rememberPressScale
import com.fendaza.anouk.ui.skeuoCard
import com.fendaza.anouk.ui.symbol
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.spring
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.fendaza.anouk.core.DayFormat
import com.fendaza.anouk.ui.Tint
import com.fendaza.anouk.ui.Nunito
import androidx.compose.foundation.Canvas
import androidx.compose.material.icons.filled.Check
import androidx.compose.ui.draw.rotate
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Send
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Fixed text color for names, amounts and footer labels, so these stay the same whatever the
 * card's tint palette.
 */
private val Ink = Color(0xFF0B1035)

/**
 * Entry point for one card id. The card is looked up in the model on every recomposition, while
 * the other values live in remembered holders that the helpers below mutate; the pointer handler,
 * the content, the payment sheet and the undo dialog all read and write these same holders.
 */
@Composable
fun CardOverlay(cardId: String) {
    val session = LocalSession.current
    val model = LocalCards.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Read from the model, not from detail, so a card the model already holds shows at once; after
    // load, stamp, unstamp or the payment sheet call model.replace, the new card appears here.
    // Null selects the failure panel or the spinner.
    val card = model.card(cardId)
    // Last full server response; its timeline, invoice number and imported flag feed the journal
    // face. It stays null until the first load succeeds.
    val detail = remember { mutableStateOf<CardDetail?>(null) }
    // Mirror of the server's session list, refilled on each load. Its first entry serves as the
    // last session in the footnote, and the whole list backs the journal when detail or its
    // timeline is null.
    val sessions = remember { mutableStateListOf<SessionEntry>() }
    // Set true after a successful load; nothing here sets it back. Until then the footnote can
    // hide its prompt and the journal shows a spinner.
    val loaded = remember { mutableStateOf(false) }
    // Set only when loading fails and the model has no card for this id; a non-null value switches
    // the content to the error panel.
    val failure = remember { mutableStateOf<String?>(null) }
    // Side chosen by the last flip tap; it changes at once, while the visible side follows the
    // animated flipRotation.
    val flipped = remember { mutableStateOf(false) }
    // Drives the staggered entrance of the journal rows; set after a short wait when flipping to
    // the back and cleared at once when flipping to the front.
    val revealed = remember { mutableStateOf(false) }
    // True from drag start until just after release; stamp and onFlipTap both check it, and the
    // front face is disabled while it holds.
    val dragging = remember { mutableStateOf(false) }
    // Pixel offset of the card while dragged; also animated off screen on dismiss or back to zero.
    val dragOffset = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    // Flip angle in degrees: 0 shows the stamp face, 180 the journal face.
    val flipRotation = remember { Animatable(0f) }
    // Guards against overlapping requests: stamp and unstamp return early while it is true, and it
    // stays true through the follow-up reload.
    val busy = remember { mutableStateOf(false) }
    // Optimistic session count shown while a request runs; null means the face shows card.used.
    val pendingUsed = remember { mutableStateOf<Int?>(null) }
    // Message from a failed stamp or undo, shown as a banner on the front face and cleared at the
    // start of the next attempt.
    val error = remember { mutableStateOf<String?>(null) }
    val confirmUndo = remember { mutableStateOf(false) }
    val paymentShown = remember { mutableStateOf(false) }
    // Height in pixels of the front face while collapsed, recorded by its onSizeChanged; the
    // expand animation starts from it and the collapse animation ends on it.
    val faceHeight = remember { mutableFloatStateOf(0f) }
    // While true the card box takes the fixed height in stackHeight instead of wrapping the front
    // face.
    val expanded = remember { mutableStateOf(false) }
    // Animated box height in pixels, from the face height up to the container height and back.
    val stackHeight = remember { Animatable(0f) }

    // Keyed on cardId, so the fetch runs on first composition and again if the id changes; it is
    // cancelled when the overlay leaves composition.
    LaunchedEffect(cardId) { load(session, cardId, model, sessions, detail, loaded, failure) }

    // The back button closes the overlay directly, without the slide-down animation a drag plays.
    BackHandler {
        model.close()
    }

    // The card follows the finger; on release it either leaves the screen or springs back.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
            .pointerInput(Unit) {
                // Created once per pointerInput block; with the Unit key the block is not
                // restarted, so the same tracker serves every drag and is reset at each drag
                // start.
                val velocityTracker = VelocityTracker()
                // Each drag event consumes the change, records its position for the velocity
                // estimate and launches followDrag with the movement delta.
                detectDragGestures(
                    onDragStart = {
                        dragging.value = true
                        velocityTracker.resetTracking()
                    },
                    onDrag = { change, amount ->
                        change.consume()
                        velocityTracker.addPosition(change.uptimeMillis, change.position)
                        scope.launch { followDrag(dragOffset, amount) }
                    },
                    onDragEnd = {
                        val velocity = velocityTracker.calculateVelocity()
                        val y = dragOffset.value.y
                        scope.launch {
                            // Size of the pointer input area in pixels, which fills the overlay.
                            val height = size.height.toFloat()
                            // Dismiss rule: pulled down more than a quarter of the height, or
                            // flung down faster than one height per second. With a 2000 px height,
                            // a 600 px pull or a 2500 px/s fling dismisses; a 300 px pull at 800
                            // px/s springs back. An upward drag or fling never satisfies either
                            // test.
                            if (y > height / 4f || velocity.y > height) {
                                // Slides the card off the bottom carrying the finger's vertical
                                // speed; close runs only after the animation ends, so the exit is
                                // seen.
                                dragOffset.animateTo(Offset(0f, height), initialVelocity = Offset(0f, velocity.y))
                                model.close()
                            } else {
                                // Returns the card to its resting place, starting from the release
                                // speed so the spring does not jump.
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
        // Draws the scrim and, depending on state, the card, the failure panel or the spinner;
        // every holder is passed down so the content and the helpers it calls share the same
        // state.
        CardOverlayContent(
            density, dragOffset, model, card, flipRotation, sessions, detail, scope, stackHeight, expanded,
            cardId, session, pendingUsed, loaded, busy, dragging, error, failure,
            confirmUndo, paymentShown, faceHeight, revealed, flipped,
        )
    }

    // Shown above the overlay only while the card is known. onPaid hands the updated card to the
    // model, so the amount due and the payment footer refresh.
    if (paymentShown.value && card != null) {
        PaymentSheet(
            card = card,
            onClose = { paymentShown.value = false },
            onPaid = { model.replace(it) },
        )
    }

    // Confirming runs unstamp, which removes the last session; dismissing only hides the dialog.
    if (confirmUndo.value) {
        ConfirmDialog(
            title = "Annuler la dernière séance ?",
            message = "La séance est rendue au patient.",
            confirmLabel = "Retirer le tampon",
            dismissLabel = "Garder",
            onConfirm = {
                unstamp(
                    model, cardId, scope, busy, error, pendingUsed,
                    session, sessions, detail, loaded, failure,
                )
            },
            onDismiss = { confirmUndo.value = false },
        )
    }
}

/**
 * Fetches the card detail, replaces the card in the model, then refills the session list and
 * detail and marks the overlay loaded. It is called on entry and again after each successful stamp
 * or undo to refresh the history. On error the exception goes to session.handle, and failure is
 * set only when the model has no card, so a failed refresh leaves the card on screen with its
 * previous history.
 */
private suspend fun load(
    session: Session,
    cardId: String,
    model: CardsModel,
    sessions: SnapshotStateList<SessionEntry>,
    detail: MutableState<CardDetail?>,
    loaded: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    try {
        // GET with no body; the reply is decoded with the CardDetail serializer.
        val response = session.api.request("GET", "/cards/$cardId", null, CardDetail.serializer())
        // The model is updated first, so the face count reflects the server before the history
        // lists change.
        model.replace(response.card)
        // Cleared before refilling so the list matches the server's rather than accumulating
        // duplicates across reloads.
        sessions.clear()
        sessions.addAll(response.sessions)
        detail.value = response
        loaded.value = true
    } catch (e: Exception) {
        session.handle(e)
        if (model.card(cardId) == null) failure.value = ApiError.message(e)
    }
}

/**
 * Shared failure path for stamp and unstamp: dropping pendingUsed makes the face fall back to the
 * model's card, which was not replaced, so the optimistic count is rolled back; the message shows
 * as a banner.
 */
private fun fail(session: Session, e: Exception, pendingUsed: MutableState<Int?>, error: MutableState<String?>) {
    session.handle(e)
    pendingUsed.value = null
    error.value = ApiError.message(e)
    Haptics.error()
}

/**
 * Records one session for the card. The optimistic count, the request, the model update and the
 * history reload run in that order, and busy stays true until the reload has finished.
 */
private fun stamp(
    model: CardsModel,
    cardId: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    dragging: MutableState<Boolean>,
    error: MutableState<String?>,
    pendingUsed: MutableState<Int?>,
    session: Session,
    sessions: SnapshotStateList<SessionEntry>,
    detail: MutableState<CardDetail?>,
    loaded: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    // Returns silently when the model no longer holds the card.
    val card = model.card(cardId) ?: return
    // Stamping is refused while a request is in flight, while the card is dragged or once nothing
    // remains, so one tap adds at most one session.
    if (busy.value || dragging.value || card.remaining <= 0) return
    // Set before launching, so a second tap handled before the coroutine starts already sees busy
    // and returns.
    busy.value = true
    error.value = null
    Haptics.stamp()
    // Optimistic count shown until the server answers.
    pendingUsed.value = card.used + 1
    scope.launch {
        try {
            val response = session.api.request(
                "POST",
                "/cards/$cardId/sessions",
                null,
                CardResponse.serializer(),
            )
            // The server's card becomes the truth before the optimistic value is cleared, so the
            // count does not flicker back.
            model.replace(response.card)
            pendingUsed.value = null
            // The success haptic plays only on the stamp that leaves zero sessions remaining.
            if (response.card.remaining == 0) Haptics.success()
            // Reloads the detail so the new session appears in the journal and the footnote.
            load(session, cardId, model, sessions, detail, loaded, failure)
        } catch (e: Exception) {
            fail(session, e, pendingUsed, error)
        }
        // Reached after either the successful reload or the failure path, since the catch does not
        // rethrow.
        busy.value = false
    }
}

/**
 * Removes the last recorded session; it mirrors stamp, but skips the drag check and the starting
 * haptic, since it runs from the confirmation dialog.
 */
private fun unstamp(
    model: CardsModel,
    cardId: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    pendingUsed: MutableState<Int?>,
    session: Session,
    sessions: SnapshotStateList<SessionEntry>,
    detail: MutableState<CardDetail?>,
    loaded: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    val card = model.card(cardId) ?: return
    // Nothing to undo when no session is used, and no second request while one is running.
    if (busy.value || card.used <= 0) return
    busy.value = true
    error.value = null
    // With used at 5 the face shows 4 until the server answers.
    pendingUsed.value = card.used - 1
    scope.launch {
        try {
            val response = session.api.request(
                "DELETE",
                "/cards/$cardId/sessions/last",
                null,
                CardResponse.serializer(),
            )
            // The server's card replaces the optimistic count before the history reload runs.
            model.replace(response.card)
            pendingUsed.value = null
            load(session, cardId, model, sessions, detail, loaded, failure)
        } catch (e: Exception) {
            fail(session, e, pendingUsed, error)
        }
        busy.value = false
    }
}

// Overlay content: the flipping card when it is loaded, an error panel when loading failed,
// or a spinner while it is loading.
@Composable
private fun BoxWithConstraintsScope.CardOverlayContent(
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
    cardId: String,
    session: Session,
    pendingUsed: MutableState<Int?>,
    loaded: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    dragging: MutableState<Boolean>,
    error: MutableState<String?>,
    failure: MutableState<String?>,
    confirmUndo: MutableState<Boolean>,
    paymentShown: MutableState<Boolean>,
    faceHeight: MutableFloatState,
    revealed: MutableState<Boolean>,
    flipped: MutableState<Boolean>,
) {
    // Container height in pixels, the target of the card box when it expands to show the journal.
    val containerH = with(density) { maxHeight.toPx() }
    // Downward pull normalized over 260 dp and capped to 0..1. At density 3, 260 dp is 780 px, so
    // a 390 px pull gives 0.5; an upward pull gives 0.
    val lift = (drag.value.y / with(density) { 260.dp.toPx() }).coerceIn(0f, 1f)
    // Scrim alpha is 0.72 at rest and falls to (1 - 0.55) * 0.72 = 0.324 at full lift, so the
    // background shows through as the card is pulled away.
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
        // Derived from the animated angle, so the faces swap at the middle of the turn rather than
        // on the tap; it also disables the front face's controls once the turn is past halfway.
        val showingBack = flipRotation.value >= 90f
        // Without a server timeline, rows are built from the session list, numbered from the list
        // size down: with 3 entries the titles read sessions 3, 2 and 1, so the list is taken as
        // newest first.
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
                    // An upward drag moves the card only 22 percent: -100 px becomes -22 px.
                    val dragY = drag.value.y
                    translationY = if (dragY > 0f) dragY else dragY * 0.22f
                    // Sideways drag tilts the card: 100 px gives 1.5 degrees.
                    rotationZ = drag.value.x * 0.015f
                    // Tilts back up to 18 degrees and shrinks up to 7 percent at full lift.
                    rotationX = 18f * lift
                    val scaleDown = 1f - lift * 0.07f
                    scaleX = scaleDown
                    scaleY = scaleDown
                    // Pivot at the top center, so the tilt and shrink hinge on the top edge.
                    transformOrigin = TransformOrigin(pivotFractionX = 0.5f, pivotFractionY = 0f)
                    // Camera distance scales with density so the perspective looks the same on
                    // every screen density.
                    cameraDistance = density.density * 14f
                },
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Paper bulge in the middle of the quarter turn.
            val bulge = 1f + sin(flipRotation.value / 180f * PI.toFloat()) * 0.05f
            // The height is fixed only while expanded. Collapsed, the box wraps the front face,
            // whose measured height is recorded in faceHeight. The weight caps it at the room the
            // link below leaves, so the link to the stamps stays on screen.
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .then(if (expanded.value) Modifier.height(with(density) { stackHeight.value.toDp() }) else Modifier)
                    .graphicsLayer {
                        // Both faces rotate with this layer; bulge peaks at 5 percent at 90
                        // degrees, where sin is 1, and is 1 at 0 and 180.
                        rotationY = flipRotation.value
                        scaleX = bulge
                        scaleY = bulge
                        cameraDistance = density.density * 10f
                    }
            ) {
                // Front face (stamps); hidden past the quarter turn (alpha 0).
                StampFace(
                    current,
                    pendingUsed.value ?: current.used,
                    entries.firstOrNull(),
                    loaded.value,
                    busy.value || dragging.value || showingBack,
                    error.value,
                    { stamp(model, cardId, scope, busy, dragging, error, pendingUsed, session, entries, detail, loaded, failure) },
                    { Haptics.tap(); confirmUndo.value = true },
                    { Haptics.tap(); paymentShown.value = true },
                    Modifier
                        .fillMaxWidth()
                        .then(if (expanded.value) Modifier.fillMaxSize() else Modifier)
                        .onSizeChanged { if (!expanded.value) faceHeight.floatValue = it.height.toFloat() }
                        .alpha(if (showingBack) 0f else 1f),
                )
                // The back face is composed only past the halfway angle; its own 180-degree turn
                // cancels the parent's, so its text reads normally. matchParentSize takes the
                // box's size without changing how the box is measured.
                if (showingBack) {
                    JournalFace(
                        current,
                        rows,
                        loaded.value,
                        detail.value?.invoiceNumber,
                        detail.value?.imported == true,
                        revealed.value,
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
                    .clickable { onFlipTap(scope, dragging, flipped, flipRotation, stackHeight, containerH, faceHeight, expanded, revealed) }
                    .padding(8.dp),
            )
        }
    } else if (failure.value != null) {
        // Failure panel, reached only when no card is known and loading failed.
        Column(
            Modifier
                .align(Alignment.Center)
                .padding(horizontal = 22.dp)
                .background(Anouk.colors.surface, RoundedCornerShape(24.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Non-null here because this branch was entered on failure.value != null.
            ErrorBanner(failure.value!!)
            SecondaryButton("Fermer", { model.close() })
        }
    } else {
        // Shown while no card is known and no failure has been recorded.
        CircularProgressIndicator(
            modifier = Modifier.align(Alignment.Center).size(44.dp),
            color = Anouk.colors.blue
        )
    }
}

/**
 * Flips the card between its stamp face and its history. The rotation, the height change and the
 * reveal each run in their own coroutine.
 */
private fun onFlipTap(
    scope: CoroutineScope,
    dragging: MutableState<Boolean>,
    flipped: MutableState<Boolean>,
    flipRotation: Animatable<Float, AnimationVector1D>,
    stackHeight: Animatable<Float, AnimationVector1D>,
    containerH: Float,
    faceHeight: MutableFloatState,
    expanded: MutableState<Boolean>,
    revealed: MutableState<Boolean>,
) {
    // Flipping is ignored while the card is dragged.
    if (dragging.value) return
    // The tap haptic plays before any animation starts.
    Haptics.tap()
    // True means the turn goes to the journal side.
    val to = !flipped.value
    // Updated at once, so a second tap during the turn reverses it; animateTo on the same
    // Animatable cancels the running animation.
    flipped.value = to
    scope.launch { flipRotation.animateTo(if (to) 180f else 0f) }
    // The card grows from its measured face height to the container height, and back.
    scope.launch {
        if (to) {
            // Snapping to the measured face height before switching to fixed height keeps the box
            // from jumping when expanded becomes true.
            stackHeight.snapTo(faceHeight.floatValue)
            expanded.value = true
            stackHeight.animateTo(containerH)
        } else {
            // Shrinks back to the face height, then returns to wrapping the face only if no later
            // tap has turned to the back again.
            stackHeight.animateTo(faceHeight.floatValue)
            if (!flipped.value) expanded.value = false
        }
    }
    if (to) {
        // Flipping to the back plays the journal rows' entrance after revealAfterDelay's short
        // wait, as the turn ends; the rows then stay shown while the back faces the viewer.
        scope.launch { revealAfterDelay(revealed) }
    } else {
        // Turning back to the front clears revealed at once, so the next flip replays the entrance.
        revealed.value = false
    }
}

// Front of a card: header with the session count, the stamp grid (or a gauge
// for large bundles), the optional error banner, the footnote and the
// payment footer when something is still due.
@Composable
fun StampFace(
    card: Card,
    used: Int,
    lastSession: SessionEntry?,
    loaded: Boolean,
    busy: Boolean,
    error: String?,
    onStamp: () -> Unit,
    onUnstamp: () -> Unit,
    onPay: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One palette drives every tinted color on this face.
    val tint = card.palette
    // Never below used, so an over-stamped card still draws a cell per used session: 11 used of 10
    // shows 11/11.
    val total = card.sessionsTotal.coerceAtLeast(used)
    // Stamping needs sessions left in sessionsTotal and a card that is not closed; with 10 total
    // and 10 used it is false.
    val canStamp = used < card.sessionsTotal && card.status != CardStatus.Closed
    // Up to 30 cells are drawn as a grid; larger bundles use the gauge.
    val grid = total <= 30
    // Column count by size: 6 cells give 3 columns in 2 rows, 10 give 4 columns in 3 rows, 20 give
    // 5 columns in 4 rows.
    val cols = when {
        total <= 6 -> 3
        total <= 12 -> 4
        else -> 5
    }

    Column(
        modifier = modifier.skeuoCard(tint).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SkeuoMedallion(card.symbol, tint)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = card.offerName.uppercase(),
                    style = AnoukType.caps(),
                    color = tint.deep.copy(alpha = 0.85f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = card.patientName,
                    style = AnoukType.title(22),
                    color = Ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Shows the count passed in, which is the optimistic pendingUsed while a request runs.
            Text(
                text = "${used}/${total}",
                style = AnoukType.title(17),
                color = tint.deep,
            )
        }

        if (grid) {
            Column(
                modifier = Modifier.fillMaxWidth().recessed(tint).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // One row per cols cells, starting at 0, cols, 2 cols, and so on.
                for (rowStart in 0 until total step cols) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (i in rowStart until minOf(rowStart + cols, total)) {
                            // Cells below used are stamped; the cell at used is the next one and
                            // is highlighted only while stamping is allowed.
                            val stamped = i < used
                            val pending = i == used && canStamp
                            // Only the last stamped cell and the cells from used on can be
                            // enabled. With used 4: cells 0 to 2 are inert, cell 3 undoes, and
                            // cells 4 and up stamp when canStamp holds.
                            val enabled = !busy && (stamped || canStamp) && i >= used - 1
                            val (press, pressScale) = rememberPressScale()
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .scale(pressScale)
                                    .alpha(if (i >= used && !canStamp) 0.45f else 1f)
                                    .clickable(
                                        interactionSource = press,
                                        indication = null,
                                        enabled = enabled,
                                        onClick = {
                                            // Only the last stamp can be undone.
                                            if (stamped) {
                                                // A tap on an earlier stamped cell does nothing;
                                                // only cell used - 1 asks to undo.
                                                if (i == used - 1) onUnstamp()
                                            } else if (canStamp) {
                                                // Any unstamped cell records the next session, not
                                                // that particular cell.
                                                onStamp()
                                            }
                                        },
                                    )
                                    .semantics {
                                        // Screen readers get the session number and whether it is
                                        // stamped.
                                        contentDescription = "Séance ${i + 1}"
                                        stateDescription = if (stamped) "tamponnée" else "à tamponner"
                                    },
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // The cell draws its frame, number and animated mark.
                                StampCase(i, stamped, pending, tint)
                            }
                        }
                        // Pads a short last row with empty weighted spacers so its cells keep the
                        // same width: 10 cells in 4 columns leaves 2 in the last row and 2
                        // spacers.
                        repeat(cols - (if (rowStart + cols <= total) cols else total - rowStart)) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        } else {
            // Large bundles: gauge + big stamp action.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Fill fraction is used over total: 12 of 40 gives 0.3.
                GaugeTrack(
                    fraction = if (total == 0) 0f else used.toFloat() / total.toFloat(),
                    palette = tint,
                )
                // The single button stamps the next session, disabled while busy or when stamping
                // is not allowed.
                PrimaryButton(
                    title = "Tamponner une séance",
                    onClick = onStamp,
                    enabled = !busy && canStamp,
                    icon = Icons.Filled.Verified,
                )
                // Undo is offered only once a session has been used.
                if (used > 0) {
                    Text(
                        text = "Annuler la dernière séance",
                        style = AnoukType.body(14, FontWeight.SemiBold),
                        color = tint.deep,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = !busy, onClick = onUnstamp)
                            .padding(6.dp),
                    )
                }
            }
        }

        // A failed stamp or undo message shows between the stamps and the footnote.
        error?.let { ErrorBanner(it) }

        // Footnote slot is always occupied (a space when empty).
        Text(
            text = footnote(card, used, lastSession, loaded) ?: " ",
            style = AnoukType.body(13, FontWeight.SemiBold),
            color = tint.deep.copy(alpha = 0.85f),
            maxLines = 2,
            modifier = Modifier.fillMaxWidth().heightIn(min = 34.dp),
        )

        // The payment footer appears only while an amount is still due.
        if (card.dueCents > 0) {
            // Payment footer for the amount still due.
            val (press, pressScale) = rememberPressScale()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .scale(pressScale)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.8f))
                    .border(1.5.dp, Anouk.colors.corail, CircleShape)
                    .clickable(interactionSource = press, indication = null, enabled = !busy, onClick = onPay)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Reste à encaisser",
                    style = AnoukType.body(15, FontWeight.Bold),
                    color = Ink,
                    modifier = Modifier.weight(1f),
                )
                // Amount due is formatted from cents.
                Text(Money.format(card.dueCents), style = AnoukType.title(17), color = Ink)
                Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = Ink, modifier = Modifier.size(20.dp))
            }
        }
    }
}

/**
 * Picks the footnote by priority: cancelled, closed, finished, expired, last session, then the tap
 * prompt. It returns null only while sessions exist but are not loaded yet.
 */
private fun footnote(card: Card, used: Int, lastSession: SessionEntry?, loaded: Boolean): String? {
    if (card.cancelled) return "Vente annulée."
    if (card.status == CardStatus.Closed) return "Carte clôturée."
    // Checked before expiry, so a finished card that has also expired reads as finished.
    if (used >= card.sessionsTotal) return "Dernier tampon posé : la carte est terminée."
    if (card.status == CardStatus.Expired) {
        return card.expiryLabel?.let { "Carte expirée le $it." } ?: "Carte expirée."
    }
    // Prefers the card's own date and falls back to the newest loaded session.
    val lastAt = card.lastSessionAt ?: lastSession?.doneAt
    if (lastAt != null) {
        // The name is taken from the same source as the date, so the two always belong to the same
        // session.
        val who = when {
            card.lastSessionAt != null -> card.lastSessionBy
            lastSession != null -> lastSession.memberName
            else -> null
        }
        // Gives the date and, when a name is known, a separator and the name; without a name the
        // separator is left out.
        return "Dernier tampon : ${DayFormat.dateTime(lastAt)}${who?.let { " · $it" } ?: ""}"
    }
    if (used > 0 && !loaded) return null   // sessions not loaded yet: show no prompt
    return "Touche une case pour tamponner une séance."
}
/**
 * One grid cell: a translucent rounded tile with a dashed border, a solid inner border when it is
 * the next cell, the cell number, and the stamp mark that animates in and out.
 */
@Composable
private fun StampCase(index: Int, stamped: Boolean, highlighted: Boolean, tint: Tint) {
    Box(
        Modifier
            .fillMaxSize()
            .drawBehind {
                // The same corner radius is shared by the fill and both borders.
                val cr = CornerRadius(13.dp.toPx())
                drawRoundRect(Color.White.copy(alpha = .62f), cornerRadius = cr)
                val stroke = 1.4.dp.toPx()
                // Inset by half the stroke width so the dashed border stays inside the cell
                // bounds.
                drawRoundRect(
                    color = tint.deep.copy(alpha = if (highlighted) .55f else .32f),
                    topLeft = Offset(stroke / 2, stroke / 2),
                    size = Size(size.width - stroke, size.height - stroke),
                    cornerRadius = cr,
                    style = Stroke(
                        width = stroke,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
                    ),
                )
                // The extra solid border marks the next cell to stamp.
                if (highlighted) {
                    val s = 2.dp.toPx()
                    drawRoundRect(
                        color = tint.deep.copy(alpha = .50f),
                        topLeft = Offset(s / 2, s / 2),
                        size = Size(size.width - s, size.height - s),
                        cornerRadius = cr,
                        style = Stroke(width = s),
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The number fades further once stamped, since the mark is drawn over it.
        Text(
            "${index + 1}",
            color = tint.deep.copy(alpha = if (stamped) .18f else .32f),
            style = TextStyle(fontFamily = Nunito, fontWeight = FontWeight.Black, fontSize = 15.sp),
        )
        // The mark drops in from 1.7 times size with a bouncy spring and shrinks to half size as
        // it fades out on undo.
        AnimatedVisibility(
            visible = stamped,
            enter = scaleIn(
                initialScale = 1.7f,
                animationSpec = spring(dampingRatio = .62f, stiffness = 300f),
            ) + fadeIn(),
            exit = scaleOut(
                targetScale = .5f,
                animationSpec = spring(stiffness = 400f),
            ) + fadeOut(),
        ) {
            StampMark(tint, index)
        }
    }
}

// Draws the tilted circular stamp mark with its check icon inside a box.
@Composable
private fun StampMark(tint: Tint, index: Int) {
    // Index-derived tilt, so each stamp leans a little differently.
    val delta = index * 53 % 17 - 8
    // Tilt ranges from -8 to 8 degrees: index 0 gives -8, index 1 gives 53 % 17 - 8 = -6, index 2
    // gives 106 % 17 - 8 = -4.
    Box(
        Modifier
            .fillMaxSize()
            .padding(5.dp)
            .rotate(delta.toFloat()),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The outer ring is inset by half its stroke so it is not clipped at the canvas edge.
            val stroke = 2.5f.dp.toPx()
            drawCircle(
                tint.deep.copy(alpha = 0.85f), radius = size.minDimension / 2 - stroke / 2,
                style = Stroke(width = stroke),
            )
            // The thinner inner ring sits about 5 dp inside the outer edge.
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

// Journal face of a card: header with medallion, patient and offer names, a loading spinner
// or the journal events, and the price, balance, validity and invoice lines.
@Composable
private fun JournalFace(
    card: Card,
    events: List<TimelineEvent>,
    isLoaded: Boolean,
    invoiceNumber: String?,
    invoicePaidBefore: Boolean,
    revealed: Boolean,
    modifier: Modifier = Modifier,
) {
    // Same palette as the front face, so both sides of the card match.
    val tint = card.palette
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        modifier = modifier
            .skeuoCard(tint)
            .padding(18.dp),
    ) {
        // Header : médaillon, patiente et offre.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SkeuoMedallion(card.symbol, tint)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = "HISTORIQUE",
                    style = AnoukType.caps(),
                    color = tint.deep.copy(alpha = 0.85f),
                )
                Text(
                    text = card.patientName,
                    style = AnoukType.title(22),
                    color = Ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = card.offerName,
                    style = AnoukType.body(14, FontWeight.SemiBold),
                    color = tint.deep.copy(alpha = 0.9f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Timeline des passages, défilable et creusée comme un registre.
        Column(
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .recessed(tint)
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
        ) {
            // The spinner shows above the rows while loading; rows built from already known
            // sessions still render beneath it.
            if (!isLoaded) {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 20.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = tint.deep,
                    )
                }
            }
            // Rows animate in only while revealed is true.
            JournalEvents(events, tint, revealed)
        }

        // Pied : prix, reste dû, validité et facture.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val expiry = card.expiryLabel
            JournalLine("Prix", Money.format(card.priceCents), tint)
            // The remaining amount line appears only while something is still due.
            if (card.dueCents > 0) {
                JournalLine("Reste à encaisser", Money.format(card.dueCents), tint)
            }
            JournalLine(
                "Valable",
                if (expiry == null) "Sans échéance" else "Jusqu'au $expiry",
                tint,
            )
            // An imported card shows the paid-before note instead of an invoice number; with
            // neither, no invoice line is drawn.
            when {
                invoicePaidBefore -> JournalLine(
                    "Facture",
                    "Reprise, réglée avant Anouk",
                    tint,
                )
                invoiceNumber != null -> JournalLine("Facture", invoiceNumber, tint)
            }
        }
    }
}

@Composable
private fun JournalLine(label: String, text: String, tint: Tint) {
    // One label and value pair of the journal footer, top aligned so a wrapped label keeps the
    // value on its first line.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1 gives this label only the width left after the value text takes its natural
        // width, so a long label wraps here rather than squeezing the text.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = AnoukType.body(14),
            color = tint.deep.copy(alpha = 0.85f),
        )
        // The fixed Ink color keeps the value text the same whatever the tint.
        Text(text, style = AnoukType.body(14, FontWeight.SemiBold), color = Ink)
    }
}

// Unknown kinds fall back to the ticket icon.
private fun eventIcon(kind: String): ImageVector = when (kind) {
    "payment" -> Icons.Filled.CreditCard
    "credit" -> Icons.Filled.Description
    "session" -> Icons.Filled.Verified
    "reminder" -> Icons.Filled.Send
    else -> Icons.Filled.ConfirmationNumber
}

// Vertical list of timeline events, each with an icon dot, a title and a subtitle.
// Rows fade and slide in one after another while revealed; a line links each dot to the next.
@Composable
private fun JournalEvents(list: List<TimelineEvent>, tint: Tint, revealed: Boolean) {
    // Rows stack from the top; each row remembers its own appear animation.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        list.forEachIndexed { index, event ->
            val appear = remember { Animatable(0f) }
            // Keyed on revealed: hiding snaps every row to invisible at once, showing staggers
            // rows by 45 ms per index, capped at 12, so row 3 starts after 135 ms and no row waits
            // more than 540 ms.
            LaunchedEffect(revealed) {
                if (!revealed) appear.snapTo(0f) else {
                    delay(minOf(index, 12) * 45L)
                    appear.animateTo(1f, spring(dampingRatio = 0.8f, stiffness = 380f))
                }
            }
            // The last row draws no connector below its dot.
            val last = index == list.lastIndex
            Row(
                modifier = Modifier.fillMaxWidth()
                    .graphicsLayer { alpha = appear.value; translationY = (1 - appear.value) * 14.dp.toPx() }
                    .drawBehind {
                        // The connector runs at x 15 dp, the dot's center, from the dot's bottom
                        // at 30 dp down to the row's bottom edge.
                        if (!last) drawLine(tint.deep.copy(alpha = 0.25f),
                            Offset(15.dp.toPx(), 30.dp.toPx()), Offset(15.dp.toPx(), size.height),
                            strokeWidth = 1.5.dp.toPx())
                    },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Session events get a filled dot with a white icon; other kinds get a light dot
                // with a tinted icon.
                val isSession = event.kind == "session"
                Box(modifier = Modifier.size(30.dp).background(
                    if (isSession) tint.deep else Color.White.copy(alpha = 0.75f), CircleShape),
                    contentAlignment = Alignment.Center) {
                    Icon(eventIcon(event.kind), null, modifier = Modifier.size(16.dp),
                        tint = if (isSession) Color.White else tint.deep)
                }
                // The 16 dp bottom padding leaves room for the connector between rows.
                Column(modifier = Modifier.padding(top = 4.dp, bottom = if (last) 0.dp else 16.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                    Text(event.title, style = AnoukType.body(15, FontWeight.SemiBold), color = Ink)
                    // Joins the member name and the date with a separator, or shows the date alone
                    // when the name is null.
                    val who = listOfNotNull(event.memberName, DayFormat.dateTime(event.at)).joinToString(" · ")
                    Text(who, style = AnoukType.body(13), color = tint.deep.copy(alpha = 0.85f))
                }
            }
        }
    }
}

// Small helpers that write values into the overlay's state holders.

private fun setCardDetail(state: MutableState<CardDetail>, detail: CardDetail) {
    // Replaces the held detail with the given one.
    state.value = detail
}

private fun setCardText(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Passing null clears the count.
 */
private fun setCardCount(state: MutableState<Int?>, count: Int?) {
    state.value = count
}

private fun setNoteText(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Writes through floatValue, the primitive setter of a float state.
 */
private fun setFloatState(state: MutableFloatState, value: Float) {
    state.floatValue = value
}
