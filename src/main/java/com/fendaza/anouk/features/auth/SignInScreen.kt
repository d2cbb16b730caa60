package com.fendaza.anouk.features.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.fendaza.anouk.R
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.AppEnvironment
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.ChoiceDialog
import com.fendaza.anouk.ui.ErrorBanner
import com.fendaza.anouk.ui.FormField
import com.fendaza.anouk.ui.FormSection
import com.fendaza.anouk.ui.LightOnly
import com.fendaza.anouk.ui.LocalSession
import com.fendaza.anouk.ui.PlainField
import com.fendaza.anouk.ui.PrimaryButton
import com.fendaza.anouk.ui.Sheet
import com.fendaza.anouk.ui.WhiteSystemIcons

import kotlinx.coroutines.launch

/** Écran de connexion. Colonne plein écran sur le bleu Anouk : le logo, la promesse, les champs
 *  à l'intérieur de petites cartes blanches arrondies, puis les liens de bascule connexion/création
 *  et « Mot de passe oublié ». Couleurs figées (l'identité ne change pas au mode sombre). */
@Composable
fun SignInScreen() {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val focusManager = LocalFocusManager.current

    // Mode création de compte : on rafraîchit l'UI en place (le titre, la politique de
    // confidentialité, le lien basculent) plutôt que de naviguer. Le mode, le nom et l'email
    // survivent à une rotation d'écran.
    var isCreating by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    // The password, error and busy flags use plain remember, not rememberSaveable. A rotation
    // keeps the mode, name and email but clears the password.
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Sélecteur d'environnement : ouvert par le geste secret sur le logo ou par l'indicateur de
    // serveur, une fois la bascule débloquée.
    val showEnvPickerState = remember { mutableStateOf(false) }
    var showEnvPicker by showEnvPickerState
    // Read once when the screen is first composed. The long press re-reads it, so an unlock that
    // happens afterwards is picked up without recreating the screen.
    val switchingUnlockedState = remember { mutableStateOf(AppEnvironment.switchingUnlocked(session.preferences)) }
    var switchingUnlocked by switchingUnlockedState

    var showForgot by remember { mutableStateOf(false) }

    // Enchaînement du clavier (bouton Suivant) : focus programmatique du champ suivant.
    val emailFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }

    // Disponibilité du bouton : email et mot de passe remplis ; en inscription, le prénom et nom
    // aussi (la longueur minimale du mot de passe est vérifiée à la soumission).
    val enabled = email.isNotEmpty() && password.isNotEmpty() &&
        (!isCreating || name.isNotBlank())

    /** Valide puis soumet (connexion ou création, selon le mode). */
    fun submit() {
        // Both the button and the password field's Go key call this. The busy check stops a second
        // request while one is running. The enabled check matters for the keyboard path, because
        // Go is not greyed out the way the button is.
        if (busy || !enabled) return
        // The minimum length is enforced only when creating an account. Sign-in sends any
        // non-empty password and lets the server decide.
        if (isCreating && password.length < 8) {
            error = "Mot de passe trop court (8 caractères minimum)."
            return
        }
        busy = true
        error = null
        // Clearing focus before the request lowers the keyboard, so the spinner and any error
        // banner stay in view.
        focusManager.clearFocus()
        scope.launch {
            try {
                // The mode is read when the request starts, so toggling modes later does not
                // change which call is made.
                if (isCreating) session.signUp(name, email, password)
                else session.signIn(email, password)
            } catch (e: Exception) {
                // The error stays shown until the next submit or a mode toggle clears it.
                error = ApiError.message(e)
                Haptics.error()
            }
            // Reached after success and after a caught failure alike, so the button leaves its
            // loading state either way.
            busy = false
        }
    }

    // Notre bleu sur TOUT le bord haut : batteries/icônes passent en blanc, cohérence avec le logo blanc.
    WhiteSystemIcons()

    // La page de connexion reste bleue même si l'appareil est en mode sombre (identité Anouk
    // figée), comme un écran de lancement : on impose le thème clair ici.
    LightOnly {

    // The blue fills the Box, which has no insets padding, so it reaches under the status and
    // navigation bars while the content stays inside them.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(Anouk.colors.brandBlue)) {

        // Insets padding is applied before verticalScroll, so the scroll viewport shrinks above
        // the keyboard and a focused field can scroll into view. The horizontal padding comes
        // after, so it belongs to the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                // Barres système + clavier (ime) : sans ça, le clavier masque les champs en focus
                // (écran plein bord, sans Scaffold qui le gère).
                .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.ime))
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(28.dp)
        ) {
            // Le logo porte le geste secret du sélecteur d'environnement.
            Image(
                painter = painterResource(R.drawable.logo_white),
                contentDescription = "Anouk",
                modifier = Modifier
                    .padding(top = 64.dp)
                    .width(200.dp)
                    .pointerInput(Unit) {
                        // A long press opens the picker only if switching is unlocked. The same
                        // result also shows or hides the server indicator below.
                        detectTapGestures(onLongPress = {
                            val unlocked = AppEnvironment.switchingUnlocked(session.preferences)
                            switchingUnlocked = unlocked
                            showEnvPicker = unlocked
                        })
                    }
                    // Holding it two seconds unlocks switching and opens the picker.
                    .pointerInput(Unit, signInPointerHandler(session, switchingUnlockedState, showEnvPickerState))
            )

            // Promesse centrée.
            Text(
                if (isCreating) "Crée ton compte.\nC'est gratuit." else "Le carnet de séances\nde ton cabinet.",
                color = Color.White,
                textAlign = TextAlign.Center,
                style = AnoukType.title(28)
            )

            // Champs, puis le bouton : disponible si rempli, grisé sinon (enabled).
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start  // alignés à gauche
            ) {
                // The name field exists only in creation mode. Its Next key moves focus to the
                // email field.
                if (isCreating) {
                    SignInField(name, { name = it }, "Prénom et nom",
                        contentType = ContentType.PersonFullName,
                        capitalization = KeyboardCapitalization.Words,
                        onImeAction = { emailFocus.requestFocus() })
                }
                // The email's Next key moves focus to the password. This works because both fields
                // share their FocusRequester.
                SignInField(email, { email = it }, "Email",
                    contentType = ContentType.Username + ContentType.EmailAddress,  // les deux aident l'autofill
                    keyboardType = KeyboardType.Email,
                    focusRequester = emailFocus,
                    onImeAction = { passwordFocus.requestFocus() })
                // In creation mode the NewPassword content type lets autofill offer a fresh
                // password instead of a saved one.
                SignInField(password, { password = it },
                    if (isCreating) "Mot de passe (8 caractères minimum)" else "Mot de passe",
                    contentType = if (isCreating) ContentType.NewPassword else ContentType.Password,
                    keyboardType = KeyboardType.Password, isPassword = true,
                    focusRequester = passwordFocus, imeAction = ImeAction.Go, onImeAction = { submit() })
                error?.let { ErrorBanner(it, onBrand = true) }
                // Un seul bouton, libellé selon le mode : Se connecter ⇄ Créer mon compte.
                PrimaryButton(
                    title = if (isCreating) "Créer mon compte" else "Se connecter",
                    onClick = { submit() },
                    enabled = enabled,
                    loading = busy,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }

            // Basculer la page de connexion/création. Underline pour signaler que c'est un lien
            // (pas un libellé).
            Text(
                if (isCreating) "Déjà un compte ? Connecte-toi." else "Pas encore de compte ? Crée-le ici.",
                color = Color.White,
                style = AnoukType.body(15, FontWeight.SemiBold)
                    .copy(textDecoration = TextDecoration.Underline),
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { isCreating = !isCreating; error = null }
                    .padding(6.dp)
            )

            // « Mot de passe oublié » : ouvre la feuille d'envoi du lien de réinitialisation.
            // Uniquement en mode connexion.
            if (!isCreating) {
                Text("Mot de passe oublié ?",
                    color = Color.White.copy(alpha = 0.85f),
                    style = AnoukType.body(14, FontWeight.Medium),
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { showForgot = true }
                        .padding(6.dp))
            } else {
                // En mode création : lien vers la politique de confidentialité, ouverte dans le
                // navigateur.
                Text("En créant ton compte, tu acceptes la politique de confidentialité.",
                    color = Color.White.copy(alpha = 0.85f), textAlign = TextAlign.Center,
                    style = AnoukType.body(13).copy(textDecoration = TextDecoration.Underline),
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { uriHandler.openUri(AppEnvironment.PRIVACY_URL) }
                        .padding(6.dp))
            }

            // Indicateur de serveur discret, grisé, affiché seulement une fois la bascule débloquée
            // (AppEnvironment.switchingUnlocked) ; un clic ouvre le sélecteur.
            if (switchingUnlocked) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { showEnvPicker = true }
                        .padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(Icons.Filled.SwapHoriz, null, modifier = Modifier.size(18.dp),
                        tint = Color.White.copy(alpha = 0.7f))
                    Text("Serveur : ${session.environment.label}",
                        color = Color.White.copy(alpha = 0.7f),
                        style = AnoukType.body(13, FontWeight.Medium))
                }
            }

            // With spacedBy(28), this leaves space below the last item when the column is scrolled
            // to the end.
            Spacer(Modifier.height(24.dp))
        }
    }

    }  // fin LightOnly

    // Mot de passe oublié : feuille pré-remplie avec l'email saisi.
    if (showForgot) ForgotPasswordSheet(email) { showForgot = false }

    // Sélecteur d'environnement ; l'entrée courante est marquée « (actuel) ».
    if (showEnvPicker) {
        // Rebuilt on every composition while the dialog is shown, so the "(actuel)" mark follows
        // session.environment.
        val options = AppEnvironment.entries.map { env ->
            val label = if (env == session.environment) "${env.label} (actuel)" else env.label
            // The trailing Unit makes the lambda return Unit instead of the Job returned by
            // launch.
            label to { scope.launch { selectEnvironment(session, env) }; Unit }
        }
        ChoiceDialog("Environnement", "Le serveur auquel l'app se connecte.", options,
            onDismiss = { showEnvPicker = false })
    }
}

/** PlainField (kit) dans une petite carte blanche arrondie 16. Couleurs figées : l'écran de
 *  connexion est verrouillé en thème clair (LightOnly). */
@Composable
private fun SignInField(
    value: String, onValueChange: (String) -> Unit, label: String, contentType: ContentType,
    keyboardType: KeyboardType = KeyboardType.Text, capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    isPassword: Boolean = false, focusRequester: FocusRequester? = null,
    imeAction: ImeAction = ImeAction.Next, onImeAction: () -> Unit
) {
    // The card has a fixed 54 dp height and centres the field vertically. Text that is larger than
    // usual is not given more room.
    Box(
        modifier = Modifier.fillMaxWidth().height(54.dp)
            .background(Color.White, RoundedCornerShape(16.dp)).padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        PlainField(
            value = value, onValueChange, label,
            modifier = Modifier.fillMaxWidth()
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .semantics { this.contentType = contentType; this.contentDescription = label },
            textColor = Anouk.colors.inkFixed, // champ blanc : texte foncé fixe (figé, pas du ink adaptatif)
            placeholderColor = Color(0xFF8E8E93),
            keyboardType = keyboardType, capitalization = capitalization,
            imeAction = imeAction, onImeAction = onImeAction, isPassword = isPassword
        )
    }
}

/** Mot de passe oublié : saisie de l'e-mail, envoi du lien de réinitialisation, puis confirmation. */
@Composable
private fun ForgotPasswordSheet(initialEmail: String, onDismiss: () -> Unit) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    // Seeded from the sign-in email only when the sheet first appears. Later edits on the screen
    // behind it do not reach this field.
    val emailState = remember { mutableStateOf(initialEmail) }
    val busy = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    Sheet("Mot de passe oublié", onDismiss) {
        // Once sent, the sheet shows only the confirmation until it is dismissed. Reopening it
        // starts from fresh state because it left the composition.
        if (sent.value) {
            FormSection {
                // The wording is the same whether or not an account exists for that address.
                Text("Si un compte existe pour cette adresse, tu vas recevoir un lien.",
                    style = AnoukType.body(15))
            }
        } else {
            FormSection(footer = "Tu recevras un lien pour choisir un nouveau mot de passe.") {
                FormField(emailState.value, { emailState.value = it }, "Email",
                    keyboardType = KeyboardType.Email, capitalization = KeyboardCapitalization.None)
            }
            error.value?.let { ErrorBanner(it) }
            // The only check before sending is that the address contains "@"; the server judges
            // the rest.
            val canSend = emailState.value.contains("@")
            PrimaryButton("Recevoir le lien",
                onClick = {
                    busy.value = true; error.value = null
                    scope.launch { forgotPasswordRequest(session, emailState, sent, error, busy) }
                },
                enabled = canSend, loading = busy.value)
        }
    }
}
