/*
 * Shows the clinic team as a list of members and pending invitations loaded from /team, with a
 * sheet to invite a practitioner, a sheet to edit a member and a dialog to remove one. TeamScreen
 * owns all the state: the loaded Team and its LoadState live in two MutableState holders that
 * teamScreenLoad writes, and plain local vars drive the open sheet, the dialog and the banners.
 * Every change goes through session.api with a DELETE, POST or PATCH request and sends failures
 * through session.handle and ApiError.message. It then reloads /team. Revoke and remove reload
 * even after a failure; invite and edit reload only on success. The sheets never touch the list
 * themselves: they close first and then call back, so the parent either reloads or opens the
 * removal dialog.
 */
package com.fendaza.anouk.features.cabinet

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.DayFormat
import com.fendaza.anouk.core.DeletedResponse
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.MemberInput
import com.fendaza.anouk.core.MessageOnly
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.core.Team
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
import com.fendaza.anouk.ui.HeaderIcon
import com.fendaza.anouk.ui.LabeledRow
import com.fendaza.anouk.ui.LoadState
import com.fendaza.anouk.ui.LocalSession
import com.fendaza.anouk.ui.Loadable
import com.fendaza.anouk.ui.NoticeBanner
import com.fendaza.anouk.ui.PrimaryButton
import com.fendaza.anouk.ui.Refreshable
import com.fendaza.anouk.ui.ScreenHeader
import com.fendaza.anouk.ui.SectionCaps
import com.fendaza.anouk.ui.Sheet
import com.fendaza.anouk.ui.SheetConfirm
import com.fendaza.anouk.ui.Tint
import com.fendaza.anouk.ui.Nunito
import com.fendaza.anouk.ui.rememberPressScale
import com.fendaza.anouk.ui.tile
import kotlinx.coroutines.launch

/**
 * The clinic team: its members and pending invitations.
 *
 * Anyone sees who is on the team; a member who can edit invites practitioners (by email,
 * shareable link), changes roles and removes members.
 */
@Composable
fun TeamScreen(onBack: () -> Unit) {
    // The session supplies both the api used for every request here and the handle call that each
    // failure goes through before its message is shown.
    val session = LocalSession.current
    // Coroutines launched from click callbacks run in this scope, which Compose cancels when
    // TeamScreen leaves composition.
    val scope = rememberCoroutineScope()

    // Team and load phase are held as MutableState objects rather than delegated vars so they can
    // be passed to teamScreenLoad, which writes them directly; team and phase below are read-only
    // views of them.
    val teamState = remember { mutableStateOf<Team?>(null) }
    val phaseState = remember { mutableStateOf<LoadState>(LoadState.Loading) }
    val team by teamState
    val phase by phaseState
    // showInvite, editing and confirmRemove each decide whether one overlay is composed at the
    // bottom of this function: a non-null member opens the edit sheet or the removal dialog
    // respectively.
    var showInvite by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Team.Member?>(null) }
    var confirmRemove by remember { mutableStateOf<Team.Member?>(null) }
    // error and notice feed the banners at the top of the list; revoke and remove clear both
    // before starting so an old message never sits beside a new result.
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }

    // Local shortcut used after every change, so each caller reloads with the same session and
    // state holders.
    suspend fun load() = teamScreenLoad(session, teamState, phaseState)

    // The key Unit never changes, so this effect runs once when the screen enters composition, not
    // on each recomposition.
    LaunchedEffect(Unit) { teamLoadFirst(session, teamState, phaseState) }

    Column(Modifier.fillMaxSize().background(Anouk.colors.paper)) {
        ScreenHeader(
            title = "Équipe",
            onBack = onBack,
            trailing = {
                if (team?.canEdit == true) {
                    HeaderIcon(
                        icon = Icons.Filled.PersonAdd,
                        contentDescription = "Inviter un praticien",
                    ) { showInvite = true }
                }
            },
        )
        // weight(1f) gives the list all the height left under the header, so the scrolling column
        // has a bounded size.
        Box(Modifier.weight(1f)) {
            Loadable(phase, onRetry = { teamLoadSecond(session, teamState, phaseState) }) {
                // If the phase lets content through before any team exists, nothing is drawn
                // rather than an empty list.
                val t = team ?: return@Loadable
                Refreshable(onRefresh = { teamLoadThird(session, teamState, phaseState) }, modifier = Modifier.fillMaxSize()) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        error?.let { ErrorBanner(it) }
                        notice?.let { NoticeBanner(it, Icons.Filled.CheckCircle) }

                        // Every member row gets a tap handler, but MemberRow disables clicks when
                        // canEdit is false, so only editors can open the edit sheet.
                        t.members.forEach { member ->
                            val isSelf = member.id == t.selfId
                            MemberRow(
                                member = member,
                                isSelf = isSelf,
                                canEdit = t.canEdit,
                                onClick = {
                                    Haptics.tap()
                                    editing = member
                                },
                                onLongClick = if (t.canEdit && member.id != t.selfId) {
                                    { Haptics.tap(); confirmRemove = member }
                                } else null,
                            )
                        }

                        // The section title and rows appear only when at least one invitation is
                        // pending.
                        if (t.invitations.isNotEmpty()) {
                            SectionCaps("Invitations en attente", Modifier.padding(start = 6.dp, top = 14.dp))
                            t.invitations.forEach { invitation ->
                                InvitationRow(
                                    invitation = invitation,
                                    onRevoke = {
                                        error = null
                                        notice = null
                                        scope.launch {
                                            // The invitation is deleted by id; its response body
                                            // is not read.
                                            try {
                                                session.api.send<DeletedResponse>(
                                                    "DELETE",
                                                    "/team/invitations/${invitation.id}",
                                                )
                                                Haptics.success()
                                            } catch (e: Exception) {
                                                // On failure the handler runs first, then the
                                                // readable message goes to the error banner above
                                                // the list.
                                                session.handle(e)
                                                error = ApiError.message(e)
                                            }
                                            // The reload runs after both success and failure, so
                                            // the list matches the server whether or not the
                                            // revoke went through.
                                            load()
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The sheet is composed only while showInvite is true, so its email and error state start
    // fresh each time it opens.
    if (showInvite) {
        InviteSheet(
            onClose = { showInvite = false },
            onInvited = { message ->
                notice = message
                scope.launch { load() }
            },
        )
    }

    editing?.let { member ->
        val self = team?.selfId == member.id
        MemberSheet(
            member = member,
            isOther = !self,
            onClose = { editing = null },
            onSaved = { scope.launch { load() } },
            onRemove = { confirmRemove = member },
        )
    }

    confirmRemove?.let { member ->
        ConfirmDialog(
            title = "Retirer ${member.name} ?",
            message = "Ses cartes et ses séances sont conservées, sans praticien associé.",
            confirmLabel = "Retirer du cabinet",
            onConfirm = {
                error = null
                notice = null
                scope.launch {
                    try {
                        // Removal is a DELETE on the member id; the dialog's message says their
                        // cards and sessions are kept without a practitioner.
                        session.api.send<MessageOnly>("DELETE", "/team/members/${member.id}")
                        Haptics.success()
                    } catch (e: Exception) {
                        session.handle(e)
                        error = ApiError.message(e)
                        Haptics.error()
                    }
                    // Like revoke, the list reloads whether the removal worked or failed.
                    load()
                }
            },
            onDismiss = { confirmRemove = null },
        )
    }
}

/**
 * Draws one member as a pressable tile with a tinted initials avatar, name and email, and a role
 * badge.
 */
@Composable
private fun MemberRow(
    member: Team.Member,
    isSelf: Boolean,
    canEdit: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
) {
    // The avatar colour depends only on member.id, so renaming a member does not change it.
    val tint = Tint.named(Tint.stableName(member.id))
    // Initials come from the first letter of at most two non-empty space-separated words,
    // uppercased: "alpha  beta gamma" gives "AB" (the double space leaves an empty piece that is
    // filtered out), a single word gives one letter and a blank name gives an empty avatar.
    val initials = member.name.split(" ")
        .filter { it.isNotEmpty() }
        .take(2)
        .mapNotNull { it.firstOrNull()?.toString() }
        .joinToString("")
        .uppercase()

    // The press scale shares its interaction source with combinedClickable, and indication is
    // null, so the shrink on press is the only touch feedback.
    val (src, press) = rememberPressScale()
    Row(
        Modifier
            .fillMaxWidth()
            .scale(press)
            .tile(radius = 20.dp)
            .combinedClickable(
                interactionSource = src,
                indication = null,
                enabled = canEdit,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(46.dp).background(tint.base, CircleShape), Alignment.Center) {
            Text(
                initials,
                color = tint.deep,
                style = TextStyle(
                    fontFamily = Nunito,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 16.sp,
                ),
            )
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The viewer's own row carries a "(toi)" suffix, and the row is cut off with an
            // ellipsis on one line.
            Text(
                if (isSelf) "${member.name} (toi)" else member.name,
                style = AnoukType.body(17, FontWeight.SemiBold),
                color = Anouk.colors.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Members without an account show "Sans compte" instead of their email.
            Text(
                if (member.hasAccount) member.email else "Sans compte",
                style = AnoukType.body(13),
                color = Anouk.colors.secondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The badge text and its colours all follow isOwner: owners get TITULAIRE on ciel,
        // everyone else PRATICIEN on a faint ink tint.
        Text(
            if (member.isOwner) "TITULAIRE" else "PRATICIEN",
            Modifier
                .background(
                    if (member.isOwner) Anouk.colors.ciel else Anouk.colors.ink.copy(alpha = 0.07f),
                    CircleShape,
                )
                .padding(horizontal = 7.dp, vertical = 4.dp),
            style = AnoukType.caps(9, 0.6.sp),
            color = if (member.isOwner) Anouk.colors.blue else Anouk.colors.ink.copy(alpha = 0.6f),
        )
    }
}

/**
 * Shows one pending invitation with its email and expiry date, a button to share its link and a
 * button to revoke it.
 */
@Composable
private fun InvitationRow(invitation: Team.Invitation, onRevoke: () -> Unit) {
    // The composition's context is needed to start the share chooser activity.
    val context = LocalContext.current
    Row(
        Modifier
            .fillMaxWidth()
            .background(Anouk.colors.surface, RoundedCornerShape(20.dp))
            .padding(start = 14.dp, top = 8.dp, end = 4.dp, bottom = 8.dp)
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                invitation.email,
                style = AnoukType.body(16, FontWeight.SemiBold),
                color = Anouk.colors.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "Expire le " + DayFormat.dayMonth(invitation.expiresAt),
                style = AnoukType.body(13),
                color = Anouk.colors.secondary,
            )
        }
        IconButton(onClick = {
            // Opens the system share sheet with the invitation link.
            val send = Intent(Intent.ACTION_SEND).apply {
                // Plain text lets any app that accepts shared text receive the link.
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, invitation.url)
            }
            context.startActivity(Intent.createChooser(send, "Partager le lien d'invitation"))
        }) {
            Icon(Icons.Outlined.Share, contentDescription = "Partager le lien", tint = Anouk.colors.blue)
        }
        // Revoking is left entirely to the parent's callback; this row makes no request itself.
        IconButton(onClick = onRevoke) {
            Icon(Icons.Filled.Delete, contentDescription = "Retirer l'invitation", tint = Anouk.colors.ink.copy(alpha = 0.6f))
        }
    }
}

/**
 * Collects an email and posts an invitation, then closes and hands a confirmation message to the
 * parent.
 */
@Composable
private fun InviteSheet(onClose: () -> Unit, onInvited: (String) -> Unit) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Sheet(
        title = "Inviter un praticien",
        onClose = onClose,
    ) {
        FormSection(footer = "Il recevra un lien valable 14 jours.") {
            FormField(
                value = email,
                onValueChange = { email = it },
                label = "Email du praticien",
                keyboardType = KeyboardType.Email,
                capitalization = KeyboardCapitalization.None,
            )
        }
        error?.let { ErrorBanner(it) }
        // The button is enabled as soon as the text contains an "@": "a" is refused, while "a@b"
        // is accepted.
        PrimaryButton(
            "Envoyer l'invitation",
            onClick = {
                saving = true
                error = null
                scope.launch {
                    try {
                        // The POST returns the created invitation, and the message uses the email
                        // the server returned, not the text that was typed.
                        val result = session.api.send<Team.Invitation, Team.InvitationInput>(
                            "POST",
                            "/team/invitations",
                            Team.InvitationInput(email),
                        )
                        Haptics.success()
                        // Closing comes first so the sheet is gone before the parent shows the
                        // notice and reloads.
                        onClose()
                        onInvited(
                            "Un lien d'invitation a été préparé pour ${result.email}. " +
                                "Partagez-le via son application."
                        )
                    } catch (e: Exception) {
                        session.handle(e)
                        error = ApiError.message(e)
                    }
                    // saving is reset after both success and failure, so after an error the button
                    // is usable again.
                    saving = false
                }
            },
            enabled = "@" in email,
            loading = saving,
        )
    }
}

/**
 * Edits one member's name, role and, for members without an account, email, and offers removal for
 * anyone but the viewer.
 */
@Composable
private fun MemberSheet(
    member: Team.Member,
    isOther: Boolean,
    onClose: () -> Unit,
    onSaved: () -> Unit,
    onRemove: () -> Unit,
) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    // The fields are seeded from member once; remember has no key, so they are not reseeded if
    // another member is passed while the sheet stays open.
    var name by remember { mutableStateOf(member.name) }
    // An account-less member with a generated placeholder address starts with an empty email field.
    var email by remember {
        mutableStateOf(if (member.hasAccount || !member.email.endsWith("@anouk.invalid")) member.email else "")
    }
    // Role holds the raw strings "practitioner" or "owner" that the choice rows below compare
    // against and the PATCH sends.
    var role by remember { mutableStateOf(member.role) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun save() {
        // Ignoring calls while a request is in flight prevents a double submit.
        if (saving) return
        saving = true
        error = null
        scope.launch {
            try {
                // For members with an account the email field is never shown, so email still holds
                // member.email when it is sent.
                session.api.send<MessageOnly, MemberInput>(
                    "PATCH",
                    "/team/members/${member.id}",
                    MemberInput(name, email, role),
                )
                Haptics.success()
                // The sheet closes before onSaved, which reloads the list in TeamScreen's scope.
                onClose()
                onSaved()
            } catch (e: Exception) {
                session.handle(e)
                error = ApiError.message(e)
                Haptics.error()
            }
            saving = false
        }
    }

    Sheet(
        title = "Modifier le membre",
        onClose = onClose,
        confirm = SheetConfirm("Enregistrer", name.isNotBlank(), saving) { save() },
    ) {
        FormSection(footer = if (member.hasAccount) "L'email est celui de son compte." else null) {
            FormField(name, { name = it }, "Prénom et nom")
            FormDivider()
            // An account member's email is shown read-only; only the name and role can change.
            if (member.hasAccount) {
                LabeledRow("Email", member.email)
            } else {
                FormField(
                    email,
                    { email = it },
                    "Email (facultatif)",
                    keyboardType = KeyboardType.Email,
                    capitalization = KeyboardCapitalization.None,
                )
            }
        }
        FormSection(
            header = "Rôle",
            footer = "Le titulaire gère les offres, l'équipe et le cabinet.",
        ) {
            // Picking a role changes only local state; nothing is sent until Enregistrer.
            FormChoiceRow(
                label = "Praticien",
                selected = role == "practitioner",
                onClick = { role = "practitioner" },
            )
            FormDivider()
            FormChoiceRow(
                label = "Titulaire",
                selected = role == "owner",
                onClick = { role = "owner" },
            )
        }
        error?.let { ErrorBanner(it) }
        // The removal button shows only for other members, so the viewer cannot remove themselves
        // from this sheet.
        if (isOther) {
            FormSection {
                FormButtonRow(
                    title = "Retirer du cabinet",
                    color = Destructive,
                    onClick = {
                        onClose()
                        onRemove()
                    },
                )
            }
        }
    }
}

// TeamScreen's load: the first load, the retry and the refresh all run it.
internal suspend fun teamScreenLoad(session: Session, team: MutableState<Team?>, state: MutableState<LoadState>) {
    // On success the team is stored before the phase turns Loaded, so loaded content always has a
    // team to draw.
    try {
        team.value = session.api.get<Team>("/team")
        state.value = LoadState.Loaded
    } catch (e: Exception) {
        session.handle(e)
        // A failed reload keeps an already loaded team on screen and leaves the phase unchanged;
        // the phase turns Failed with the message only while no team has loaded yet.
        if (team.value == null) state.value = LoadState.Failed(ApiError.message(e))
    }
}
