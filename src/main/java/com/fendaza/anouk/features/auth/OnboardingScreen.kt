/*
 * Runs a three-step onboarding flow on a brand-blue background: a welcome page, then the cabinet
 * name, then a VAT regime choice that sends both answers through the session. OnboardingScreen
 * holds all the state (step index, name, VAT choice, error, busy flag) and passes values and
 * callbacks down to the stateless composables Welcome, NameStep and VatStep. Every step change
 * goes through the local go helper. The step index also drives the progress segments and the slide
 * direction of AnimatedContent. On step 0 the top-left button opens an account menu with sign-out
 * and account deletion instead of going back.
 */
package com.fendaza.anouk.features.auth

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fendaza.anouk.R
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.features.cabinet.DeleteAccountSheet
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.Destructive
import com.fendaza.anouk.ui.ErrorBanner
import com.fendaza.anouk.ui.LightOnly
import com.fendaza.anouk.ui.LocalSession
import com.fendaza.anouk.ui.PlainField
import com.fendaza.anouk.ui.PrimaryButton
import com.fendaza.anouk.ui.Pressable
import com.fendaza.anouk.ui.WhiteSystemIcons
import kotlinx.coroutines.launch

/**
 * Parcours de création du cabinet : accueil, nom du cabinet, régime de TVA.
 */
@Composable
fun OnboardingScreen() {
    // The session comes from a composition local; this screen reads pendingName from it and calls
    // createCabinet and the sign-out on it.
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // Steps run 0, 1, 2. The when below sends any value other than 0 or 1 to VatStep.
    // rememberSaveable keeps the current step across rotation.
    var step by rememberSaveable { mutableIntStateOf(0) }
    // Les champs de saisie survivent à la rotation / au kill de process.
    var cabinetName by rememberSaveable { mutableStateOf("") }
    var vat by rememberSaveable { mutableStateOf<String?>(null) }
    // Error, busy and the two menu flags use plain remember, so unlike step, name and vat they
    // reset when the screen is recreated.
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var showDeleteAccount by remember { mutableStateOf(false) }
    var showOptionsMenu by remember { mutableStateOf(false) }
    // Takes the first space-separated token of pendingName, and null becomes "". "Marie Dupont"
    // gives "Marie". A leading space, as in " Marie", splits into ["", "Marie"], so the empty
    // token wins and Welcome shows the greeting without a name.
    val firstName = (session.pendingName ?: "").split(" ").firstOrNull().orEmpty()
    // The trimmed value both gates the name step and is sent to createCabinet. A name of only
    // spaces trims to "" and cannot continue.
    val cabinetTrimmed = cabinetName.trim()

    // Each move plays a tap haptic and clears focus, so the keyboard opened by NameStep closes
    // before the content slides away.
    fun go(s: Int) {
        Haptics.tap()
        focus.clearFocus()
        step = s
    }

    // Returns early when no VAT option is chosen or a request is already running. The submit
    // button's enabled flag only checks vat, so this busy check is what stops a second tap from
    // starting a second request.
    fun create() {
        val v = vat
        if (v == null || busy) return
        // busy is set synchronously, before the coroutine starts, so a call made in the same frame
        // already sees it and returns.
        busy = true; error = null
        scope.launch {
            try {
                // On success the only local effect is the success haptic. On an exception the
                // mapped message goes into error, which VatStep shows as a banner. busy is cleared
                // on both paths.
                session.createCabinet(cabinetTrimmed, v)
                Haptics.success()
            } catch (e: Exception) { error = ApiError.message(e); Haptics.error() }
            busy = false
        }
    }

    // Enabled only from step 1 onward, so on the welcome page the system back press is not
    // intercepted here. On later steps it goes back one step.
    BackHandler(enabled = step > 0) { go(step - 1) }
    WhiteSystemIcons()

    LightOnly {
        Box(
            Modifier
                .fillMaxSize()
                .background(Anouk.colors.brandBlue),
        ) {
            // The union of system-bar and IME insets lifts the bottom PrimaryButton above the
            // keyboard while the name field has focus.
            Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.ime)), verticalArrangement = Arrangement.Top) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box {
                        // À la première étape, le bouton ouvre le menu du compte ;
                        // ensuite il ramène à l'étape précédente.
                        CircleIcon(
                            if (step == 0) Icons.Filled.MoreHoriz else Icons.AutoMirrored.Filled.ArrowBack,
                            if (step == 0) "Compte" else "Étape précédente",
                        ) {
                            // The same button acts by step: on step 0 it opens the dropdown
                            // anchored in this Box, and on later steps it goes back through go.
                            if (step == 0) showOptionsMenu = true else go(step - 1)
                        }
                        DropdownMenu(expanded = showOptionsMenu, onDismissRequest = { showOptionsMenu = false }) {
                            DropdownMenuItem(
                                text = { Text("Se déconnecter", color = Anouk.colors.ink, style = AnoukType.body(16)) },
                                onClick = { showOptionsMenu = false; scope.launch { signOutSession(session) } },
                            )
                            DropdownMenuItem(
                                text = { Text("Supprimer mon compte définitivement", color = Destructive, style = AnoukType.body(16)) },
                                onClick = { showOptionsMenu = false; showDeleteAccount = true },
                            )
                        }
                    }
                    // Indicateur de progression : un segment par étape.
                    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Segment i is lit when i <= step. Step 0 lights one segment and step 2
                        // lights all three. The fixed count of 3 keeps each animateColorAsState at
                        // a stable call position.
                        for (i in 0 until 3) {
                            val target = if (i <= step) Anouk.colors.citron else Color.White.copy(alpha = 0.25f)
                            val segmentColor by animateColorAsState(target, label = "step")
                            Box(
                                Modifier.weight(1f).height(5.dp)
                                    .clip(CircleShape)
                                    .background(segmentColor),
                            )
                        }
                    }
                    // An empty box the same 44dp size as CircleIcon balances the row, so the
                    // progress bar sits centred between them.
                    Spacer(Modifier.size(44.dp))
                }
                // Going forward, new content enters from the right edge (offset = full width)
                // while the old one leaves to the left. Going back mirrors both directions.
                AnimatedContent(
                    targetState = step,
                    modifier = Modifier.weight(1f),
                    transitionSpec = {
                        if (targetState > initialState) {
                            (slideInHorizontally { it } + fadeIn()) togetherWith (slideOutHorizontally { -it } + fadeOut())
                        } else {
                            (slideInHorizontally { -it } + fadeIn()) togetherWith (slideOutHorizontally { it } + fadeOut())
                        }
                    },
                    label = "onboarding",
                ) { target ->
                    when (target) {
                        // The lambda switches on target, not step, so the outgoing content keeps
                        // drawing its own step during the transition.
                        0 -> Welcome(name = firstName) { go(1) }
                        // The trimmed name is checked again because the keyboard's Next action
                        // calls this callback even while the Continue button is disabled.
                        1 -> NameStep(name = cabinetName, onNameChange = { cabinetName = it }, canContinue = cabinetTrimmed.isNotEmpty()) {
                            if (cabinetTrimmed.isNotEmpty()) go(2)
                        }
                        else -> VatStep(
                            vat = vat,
                            onVatChange = { vat = it },
                            error = error,
                            busy = busy,
                            onSubmit = { create() },
                        )
                    }
                }
            }
        }
    }

    // Drawn as a sibling of the main layout, so it shows on top of it. Its dismiss callback clears
    // the flag.
    if (showDeleteAccount) {
        DeleteAccountSheet(null) { showDeleteAccount = false }
    }
}

/**
 * The icon itself has no description. The label is set through semantics on the clickable circle,
 * so accessibility services read the whole 44dp target as one control.
 */
@Composable
private fun CircleIcon(icon: ImageVector, label: String, action: () -> Unit) {
    Box(
        Modifier
            .size(44.dp).clip(CircleShape)
            .background(Color.White.copy(alpha = 0.15f))
            .clickable(onClick = action)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, tint = Color.White) }
}

// ─── Étape 1 : accueil ───────────────────────────────────────────────

@Composable
private fun Welcome(name: String, onCreate: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Weights of 0.4 and 1 split the leftover height. This puts the logo group in the upper
        // part of the screen and pushes the button and invitation note to the bottom.
        Spacer(Modifier.weight(0.4f))
        Image(
            painterResource(R.drawable.symbol_white), null,
            modifier = Modifier.width(150.dp),
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = if (name.isEmpty()) "Bienvenue !" else "Bienvenue, $name !",
            color = Color.White, textAlign = TextAlign.Center, style = AnoukType.title(34),
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Ton compte est prêt. Il reste à créer ton cabinet : deux questions, une minute.",
            modifier = Modifier.padding(horizontal = 4.dp), color = Color.White.copy(alpha = 0.85f),
            textAlign = TextAlign.Center, style = AnoukType.body(17),
        )
        Spacer(Modifier.weight(1f))
        PrimaryButton("Créer mon cabinet", onCreate)
        Spacer(Modifier.height(14.dp))
        Text(
            text = "Tu rejoins un cabinet qui existe déjà ? Ouvre le lien d'invitation reçu par email, puis reconnecte-toi.",
            color = Color.White.copy(alpha = 0.75f), textAlign = TextAlign.Center, style = AnoukType.body(13),
        )
        Spacer(Modifier.height(12.dp))
    }
}

// ─── Questions de configuration ──────────────────────────────────────

@Composable
private fun Question(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = title, color = Color.White, style = AnoukType.title(28))
        Text(text = subtitle, color = Color.White.copy(alpha = 0.8f), style = AnoukType.body(15))
    }
}

@Composable
private fun NameStep(
    name: String,
    onNameChange: (String) -> Unit,
    canContinue: Boolean,
    onContinue: () -> Unit,
) {
    val nameFocus = remember { FocusRequester() }
    // Keyed on Unit, so it runs each time NameStep enters composition, including when coming back
    // from step 2. runCatching absorbs the exception requestFocus throws if the requester is not
    // attached yet.
    LaunchedEffect(Unit) { runCatching { nameFocus.requestFocus() } }
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(top = 28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Question(
            "Comment s'appelle ton cabinet ?",
            "Il apparaîtra sur les factures et les emails envoyés aux patients.",
        )
        Box(
            Modifier.fillMaxWidth().height(58.dp)
                .background(Color.White, RoundedCornerShape(18.dp))
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The keyboard's Next action calls the same onContinue as the button, so both paths go
            // through the trimmed-name check in OnboardingScreen.
            PlainField(
                name, onNameChange, "Cabinet des Prés",
                modifier = Modifier.fillMaxWidth().focusRequester(nameFocus),
                textStyle = AnoukType.body(19, FontWeight.SemiBold),
                textColor = Anouk.colors.inkFixed,
                cursor = Color(0xFF8E8E93),
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next,
                onImeAction = onContinue,
            )
        }
        Spacer(Modifier.weight(1f))
        // Only enabled when the parent's trimmed name is non-empty.
        PrimaryButton("Continuer", onContinue, Modifier.padding(bottom = 12.dp), enabled = canContinue)
    }
}

@Composable
private fun VatChoice(title: String, subtitle: String, on: Boolean, action: () -> Unit) {
    // Each press plays a tap haptic, then reports the choice to the parent.
    Pressable({ Haptics.tap(); action() }) {
        val shape = RoundedCornerShape(18.dp)
        Row(
            Modifier.fillMaxWidth()
                .background(Color.White, shape)
                .border(if (on) 3.dp else 0.dp, if (on) Anouk.colors.citron else Color.Transparent, shape)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (on) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked, null, modifier = Modifier.size(26.dp),
                tint = if (on) Anouk.colors.brandBlue else Anouk.colors.inkFixed.copy(alpha = 0.25f),
            )
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(text = title, color = Anouk.colors.inkFixed, style = AnoukType.body(17, FontWeight.SemiBold))
                Text(text = subtitle, color = Anouk.colors.inkFixed.copy(alpha = 0.6f), style = AnoukType.body(14))
            }
        }
    }
}

/**
 * Stateless: the choice, error and busy flag all come from OnboardingScreen, and submitting goes
 * through its create function.
 */
@Composable
private fun VatStep(
    vat: String?,
    onVatChange: (String) -> Unit,
    error: String?,
    busy: Boolean,
    onSubmit: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(top = 28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Question(
            "Factures-tu la TVA sur le hors nomenclature ?",
            "En cas de doute, garde la franchise : tu pourras la changer dans les réglages du cabinet.",
        )
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The strings "franchise" and "assujetti" are the values stored in vat and sent to
            // createCabinet. Each option is on only when vat equals its string, so null shows
            // neither as chosen.
            VatChoice(
                "Non, franchise en base",
                "Pas de TVA sur les factures (article 293 B du CGI).",
                vat == "franchise",
            ) { onVatChange("franchise") }
            VatChoice("Oui, TVA à 20 %", "Le prix payé par le patient inclut la TVA.", vat == "assujetti") { onVatChange("assujetti") }
        }
        // The message comes from a failed create call and is cleared when the next attempt starts.
        if (error != null) ErrorBanner(error, onBrand = true)
        Spacer(Modifier.weight(1f))
        // Enabled as soon as an option is picked. busy only switches the loading look, and the
        // guard in create blocks a repeat submit.
        PrimaryButton(
            "Créer le cabinet",
            onSubmit,
            Modifier.padding(bottom = 12.dp),
            enabled = vat != null,
            loading = busy,
        )
    }
}
