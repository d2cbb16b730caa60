/*
 * Builds the account sheet and the account-deletion sheet as Compose UI, reading the current
 * session from LocalSession. AccountSheet shows the cabinet, the member's identity, an environment
 * picker when allowed, links, sign-out, and an entry into DeleteAccountSheet, which it shows on
 * top of itself while deleteOpen is true. Environment changes and sign-out first close the sheet,
 * then run their session work in a coroutine from the sheet's scope. DeleteAccountSheet loads the
 * account status once through deleteAccountSheetLoad, which writes into two state holders the
 * sheet reads. Deletion then needs a non-empty password and a second confirmation dialog.
 */
package com.fendaza.anouk.features.cabinet

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import com.fendaza.anouk.core.AccountStatus
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.AppEnvironment
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Me
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.ConfirmDialog
import com.fendaza.anouk.ui.Destructive
import com.fendaza.anouk.ui.ErrorBanner
import com.fendaza.anouk.ui.FormButtonRow
import com.fendaza.anouk.ui.FormChoiceRow
import com.fendaza.anouk.ui.FormDivider
import com.fendaza.anouk.ui.FormField
import com.fendaza.anouk.ui.FormSection
import com.fendaza.anouk.ui.LabeledRow
import com.fendaza.anouk.ui.Loadable
import com.fendaza.anouk.ui.LoadState
import com.fendaza.anouk.ui.LocalSession
import com.fendaza.anouk.ui.PrimaryButton
import com.fendaza.anouk.ui.Sheet
import kotlinx.coroutines.launch

@Composable
fun AccountSheet(me: Me, onClose: () -> Unit) {
    // Session, scope, URI handler and context are captured here so the click lambdas below can use
    // them outside composition.
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    // A non-null value means the confirmation dialog for that environment is showing; null means
    // no switch is pending.
    var pendingEnvironment by remember { mutableStateOf<AppEnvironment?>(null) }
    var deleteOpen by remember { mutableStateOf(false) }

    Sheet("Compte", onClose) {
        FormSection("Cabinet", null) {
            Row(
                modifier = Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Anouk.colors.ciel),
                    contentAlignment = Alignment.Center,
                ) {
                    // The logo slot is a 40dp rounded tile. With no logo URL it shows the building
                    // icon. If the image fails to load, the error slot is empty, so only the tile
                    // background remains.
                    val logo = me.cabinet.logoUrl
                    if (logo != null) {
                        SubcomposeAsyncImage(
                            model = logo,
                            error = { },
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.size(40.dp),
                        )
                    } else {
                        Icon(Icons.Filled.Apartment, null, tint = Anouk.colors.blue)
                    }
                }
                Text(me.cabinet.name, color = Anouk.colors.ink,
                    style = AnoukType.body(17, FontWeight.SemiBold))
            }
        }

        FormSection("Toi", null) {
            LabeledRow("Nom", me.member.name)
            FormDivider()
            LabeledRow("Email", me.user.email)
            FormDivider()
            // The role text depends only on isOwner: owners see "Titulaire", everyone else
            // "Praticien".
            LabeledRow("Rôle", if (me.isOwner) "Titulaire" else "Praticien")
        }

        // La section n'apparaît que si le changement est déverrouillé ou hors Production.
        if (AppEnvironment.switchingUnlocked(session.preferences) ||
            session.environment != AppEnvironment.Production
        ) {
            FormSection(
                "Environnement",
                "Test sert à essayer l'app sans toucher aux vrais cabinets.",
            ) {
                // A divider goes before every row except the first, so N environments give N−1
                // dividers. Tapping the current environment does nothing; tapping another one only
                // records it in pendingEnvironment, and the switch waits for the dialog below.
                AppEnvironment.entries.forEachIndexed { i, environment ->
                    if (i > 0) FormDivider()
                    FormChoiceRow(
                        label = environment.label,
                        selected = environment == session.environment,
                        onClick = {
                            if (environment != session.environment) pendingEnvironment = environment
                        },
                    )
                }
            }
        }

        FormSection(null, null) {
            FormButtonRow(
                title = "Politique de confidentialité",
                icon = Icons.Filled.PrivacyTip,
                onClick = { uriHandler.openUri(AppEnvironment.PRIVACY_URL) },
            )
            FormDivider()
            FormButtonRow(
                title = "Nous écrire",
                icon = Icons.Filled.MailOutline,
                onClick = {
                    try {
                        // Opens a mail composer addressed to CONTACT_EMAIL through a mailto: URI.
                        // Any Throwable, such as having no activity that handles the intent, is
                        // swallowed, so the tap then has no visible effect.
                        context.startActivity(
                            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${AppEnvironment.CONTACT_EMAIL}")),
                        )
                    } catch (_: Throwable) {
                    }
                },
            )
        }

        FormSection(null, null) {
            // The sheet is closed before sign-out is launched, so the UI does not wait for
            // accountSheetSignOut.
            FormButtonRow("Se déconnecter", onClick = {
                onClose()
                scope.launch { accountSheetSignOut(session) }
            })
            FormDivider()
            // This only raises deleteOpen. The real deletion happens in DeleteAccountSheet after a
            // password and a confirmation.
            FormButtonRow(
                "Supprimer mon compte",
                color = Destructive,
                onClick = { deleteOpen = true },
                trailing = { Icon(Icons.Filled.ChevronRight, null, tint = Destructive) },
            )
        }

        // A fixed footer string, centred under the last section.
        Text(
            "Anouk 1.0.0 (1) · Android",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 12.dp),
            color = Anouk.colors.secondary,
            style = AnoukType.body(13),
            textAlign = TextAlign.Center,
        )
    }

    // The dialog is shown for as long as pendingEnvironment is non-null. Dismissing it clears the
    // value. Confirming closes the sheet and launches accountSheetSwitchEnvironment with the
    // chosen environment; the message warns that this signs the user out.
    pendingEnvironment?.let { environment ->
        ConfirmDialog(
            title = "Passer en ${environment.label} ?",
            message = "Changer d'environnement te déconnecte.",
            confirmLabel = "Changer et me déconnecter",
            destructive = false,
            onConfirm = {
                onClose()
                scope.launch { accountSheetSwitchEnvironment(session, environment) }
            },
            onDismiss = { pendingEnvironment = null },
        )
    }

    // DeleteAccountSheet is drawn on top of this sheet. Its onClose only clears deleteOpen, so the
    // account sheet stays open underneath.
    if (deleteOpen) DeleteAccountSheet(me.cabinet.name, onClose = { deleteOpen = false })
}

@Composable
fun DeleteAccountSheet(cabinetName: String?, onClose: () -> Unit) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    // These two are kept as MutableState objects, not as delegates, so the same holders can be
    // passed to the load function to write into. The delegated reads below still trigger
    // recomposition. The load state starts as Loading.
    val statusHolder = remember { mutableStateOf<AccountStatus?>(null) }
    val loadStateHolder = remember { mutableStateOf<LoadState?>(LoadState.Loading) }
    val status by statusHolder
    val loadState by loadStateHolder
    var password by remember { mutableStateOf("") }
    var confirming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keying on Unit runs the load once, when this sheet first enters composition.
    LaunchedEffect(Unit) { deleteAccountSheetLoad(session, statusHolder, loadStateHolder) }

    // The sheet can be dragged only once the status has loaded. A null load state is treated as
    // Loading.
    Sheet("Supprimer mon compte", onClose, interactiveDrag = loadState is LoadState.Loaded) {
        Loadable(loadState ?: LoadState.Loading, onRetry = { deleteAccountSheetAction(session, statusHolder, loadStateHolder) }) {
            Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                FormSection("Ce qui est supprimé", null) {
                    InfoRow(Icons.Filled.Person, "Ton compte et tes informations de connexion")
                }
                if (cabinetName != null) {
                    FormSection(
                        "Ce qui reste",
                        "Le cabinet a l'obligation de conserver ses factures. " +
                            "Cette action est définitive.",
                    ) {
                        InfoRow(Icons.Filled.Draw, "Ton nom, sur les séances et les ventes que tu as faites")
                        FormDivider()
                        InfoRow(Icons.Filled.Inventory2, "Les cartes, les patients et les factures de $cabinetName")
                    }
                }

                // A non-null blocker from the loaded status replaces the password field and button
                // with an error banner, so deletion cannot be started.
                val blocker = status?.blocker
                if (blocker != null) {
                    // Suppression impossible : la raison s'affiche à la place du formulaire.
                    ErrorBanner(blocker)
                } else {
                    FormSection(null, "Pour confirmer que c'est bien toi.") {
                        FormField(
                            password,
                            { password = it },
                            "Ton mot de passe",
                            keyboardType = KeyboardType.Password,
                            capitalization = KeyboardCapitalization.None,
                            secure = true,
                        )
                    }
                    error?.let { ErrorBanner(it) }
                    // The button stays disabled while the password is empty. Pressing it only
                    // opens the confirmation dialog; the password is sent from the dialog's
                    // onConfirm.
                    PrimaryButton(
                        title = "Supprimer mon compte",
                        onClick = { confirming = true },
                        enabled = password.isNotEmpty(),
                        loading = deleting,
                    )
                }
            }
        }
    }

    // The message names the cabinet when one is known and uses a generic sentence otherwise.
    if (confirming) {
        ConfirmDialog(
            title = "Supprimer définitivement ton compte ?",
            message = if (cabinetName == null) {
                "Tu ne pourras plus te connecter avec ce compte."
            } else {
                "Tu ne pourras plus te connecter à $cabinetName avec ce compte."
            },
            confirmLabel = "Supprimer mon compte",
            onConfirm = {
                if (deleting) return@ConfirmDialog
                deleting = true
                error = null
                scope.launch {
                    // If deleting is already true, the early return drops repeated confirmations,
                    // so only one request is in flight. The previous error is cleared before
                    // retrying. On failure, ApiError turns the exception into the banner text and
                    // an error haptic plays. In both outcomes deleting is reset after the
                    // try/catch, which re-enables the button.
                    try {
                        session.deleteAccount(password)
                        Haptics.success()
                    } catch (e: Exception) {
                        error = ApiError.message(e)
                        Haptics.error()
                    }
                    deleting = false
                }
            },
            onDismiss = { confirming = false },
        )
    }
}

// DeleteAccountSheet's load: used both at first composition and by the retry button. On failure
// the session sees the exception first, then the failure message drives the Loadable state.
internal suspend fun deleteAccountSheetLoad(
    session: Session,
    status: MutableState<AccountStatus?>,
    state: MutableState<LoadState?>,
) {
    try {
        // The status is written before the state turns to Loaded, so content that reads status
        // already has the new value when it first appears. On failure the previous status stays as
        // it was.
        status.value = session.api.request("GET", "/account", null, AccountStatus.serializer())
        state.value = LoadState.Loaded
    } catch (e: Exception) {
        // The exception goes to session.handle and is also turned into the Failed message that
        // Loadable displays.
        session.handle(e)
        state.value = LoadState.Failed(ApiError.message(e))
    }
}

/**
 * A single full-width row, with a 22dp blue icon and 16-size body text, used in the deletion
 * summary sections.
 */
@Composable
internal fun InfoRow(icon: ImageVector, text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = Anouk.colors.blue, modifier = Modifier.size(22.dp))
        Text(text, color = Anouk.colors.ink, style = AnoukType.body(16))
    }
}
