package com.fendaza.anouk.features.cards

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.CardDetail
import com.fendaza.anouk.core.CardResponse
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.core.SessionEntry
import kotlinx.coroutines.launch

@Composable
fun CardOverlay(
    cardId: String,
    model: CardsModel,
    contacts: ContactsModel,
    session: Session,
    pass: RemotePass,
    apiWallet: ApiWallet,
    isPro: Boolean,
    iapEnabled: Boolean,
    requestDialles: Boolean,
    onAllowNumberLookup: () -> Unit,
    onUpgrade: () -> Unit,
    onRedeem: suspend () -> Unit,
    onClose: () -> Unit,
    onOrder: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val activity = LocalContext.current as? FragmentActivity

    var detail by remember { mutableStateOf<CardDetail?>(null) }
    val sessions = remember { mutableStateListOf<SessionEntry>() }
    var loaded by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    // Saveable flags survive recreation; loaded data is refetched.
    var revealed by rememberSaveable { mutableStateOf(false) }
    var flipped by rememberSaveable { mutableStateOf(false) }
    var unstampBusy by rememberSaveable { mutableStateOf(false) }
    var busy by rememberSaveable { mutableStateOf(false) }
    var pendingUsed by remember { mutableStateOf<Int?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var dismissed by rememberSaveable { mutableStateOf(false) }
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    var arcProgress by remember { mutableFloatStateOf(0f) }
    var confirmed by rememberSaveable { mutableStateOf(false) }

    suspend fun load() {
        try {
            val response = session.api.request("GET", "/cards/$cardId", null, serializer = CardDetail.serializer())
            model.replace(response.card)
            // The list is cleared before adding so the server's sessions replace it rather than
            // append.
            sessions.clear()
            sessions.addAll(response.sessions)
            detail = response
            loaded = true
        } catch (e: Exception) {
            session.handle(e)
            // A failed refresh only reports an error when no copy of the card is cached; otherwise
            // the cached card stays on screen.
            if (model.card(cardId) == null) failure = ApiError.message(e)
        }
    }

    fun fail(e: Exception) {
        session.handle(e)
        // Dropping the optimistic count makes the display fall back to the model's value.
        pendingUsed = null
        error = ApiError.message(e)
        Haptics.error()
    }

    fun stamp() {
        val card = model.card(cardId) ?: return
        // Stamping is refused while either request is in flight or once nothing remains, so one
        // tap adds at most one session.
        if (busy || unstampBusy || card.remaining <= 0) return
        busy = true
        error = null
        Haptics.stamp()
        // Optimistic count shown until the server answers.
        pendingUsed = card.used + 1
        scope.launch {
            try {
                val response = session.api.request(
                    "POST",
                    "/cards/$cardId/sessions",
                    null,
                    serializer = CardResponse.serializer(),
                )
                model.replace(response.card)
                pendingUsed = null
                if (response.card.remaining == 0) Haptics.success()
                // The refresh runs inside the same try, but load() catches its own errors, so the
                // stamp is not reported as failed when only the refresh fails.
                load()
            } catch (e: Exception) {
                fail(e)
            }
            // Runs after both success and failure, so the button is never left locked.
            busy = false
        }
    }

    fun unstamp() {
        val card = model.card(cardId) ?: return
        if (busy || card.used <= 0) return
        busy = true
        error = null
        // With 3 used, 2 is shown until the server answers.
        pendingUsed = card.used - 1
        scope.launch {
            try {
                val response = session.api.request(
                    "DELETE",
                    "/cards/$cardId/sessions/last",
                    null,
                    serializer = CardResponse.serializer(),
                )
                model.replace(response.card)
                pendingUsed = null
                load()
            } catch (e: Exception) {
                fail(e)
            }
            busy = false
        }
    }

}
