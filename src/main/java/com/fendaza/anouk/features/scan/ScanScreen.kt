/*
 * Shows a full-screen camera dialog that reads QR codes, turns each one into a card id through
 * CardLink, checks that id with a GET request on the session API, then closes and passes the id to
 * onCard. Camera permission lives in the remembered access state. It is requested once at start if
 * not already held and rechecked on resume after a denial, and it decides whether the preview, a
 * spinner or a settings prompt is shown. Decoded text goes from CameraPreview's zxing callback
 * through rememberUpdatedState into onCode. onCode throttles repeated codes, uses checking to
 * block overlapping requests and puts any error into message, which is shown at the bottom.
 */
package com.fendaza.anouk.features.scan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.CardDetail
import com.fendaza.anouk.core.CardLink
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.DialogSystemIcons
import com.fendaza.anouk.ui.EmptyState
import com.fendaza.anouk.ui.LocalSession
import com.fendaza.anouk.ui.SmallProminentButton
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/** Plein ecran camera, code-barres QR, cadre blanc net, bouton ferme. */
@Composable
fun ScanScreen(onClose: () -> Unit, onCard: (String) -> Unit) {
    val session = LocalSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Reads the permission fresh on every call, so the resume observer sees a change made in
    // system settings.
    fun cameraGranted() = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

    // Starts as Granted when the permission is already held, so no request is launched; otherwise
    // it stays Unknown until the launcher answers.
    var access by remember {
        mutableStateOf(if (cameraGranted()) Access.Granted else Access.Unknown)
    }
    var message by remember { mutableStateOf<String?>(null) }
    // True while a card lookup is in flight; a Found code that arrives meanwhile starts nothing.
    var checking by remember { mutableStateOf(false) }
    var lastCode by remember { mutableStateOf<String?>(null) }
    var lastScanMillis by remember { mutableLongStateOf(0L) }

    // The user's answer maps straight to Granted or Denied; after a denial the only way back is
    // the settings page and the resume check below.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> access = if (granted) Access.Granted else Access.Denied }

    // Keyed on Unit, so the request is launched only on first composition and not again when
    // access changes.
    LaunchedEffect(Unit) {
        if (access == Access.Unknown) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Coming back from the settings rechecks a denied camera.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Removing the observer in onDispose keeps it from outliving the dialog; access is state, so
    // each event reads its current value.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && access == Access.Denied && cameraGranted()) {
                access = Access.Granted
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Un meme code n'est relu qu'apres 2 secondes.
    val onCode: (String) -> Unit = { code ->
        val now = System.currentTimeMillis()
        if (code != lastCode || now - lastScanMillis >= 2000) {
            // These are recorded for every accepted code, refused or found. For example, code A at
            // 0 ms passes, A again at 1500 ms is dropped, and A at 2000 ms or a different code B
            // at 100 ms passes.
            lastCode = code
            lastScanMillis = now
            // The session environment is passed in, so the same text can be Found or Refused
            // depending on it; only Found leads to a network call.
            when (val outcome = CardLink.cardId(code, session.environment)) {
                is CardLink.Result.Found -> {
                    // A valid code seen while checking still updated lastCode and lastScanMillis
                    // above, so that same code can only retry after 2 seconds.
                    if (!checking) {
                        checking = true
                        scope.launch {
                            try {
                                // The decoded CardDetail is not kept; only whether the request
                                // succeeds or throws decides what happens next.
                                session.api.request(
                                    "GET",
                                    "/cards/${outcome.id}",
                                    null,
                                    CardDetail.serializer(),
                                )
                                Haptics.success()
                                onClose()
                                onCard(outcome.id)
                            } catch (e: CancellationException) {
                                // The scanner closed before the answer: nothing failed.
                                throw e
                            } catch (e: Exception) {
                                // Every failure except cancellation goes to session.handle before
                                // the on-screen text is chosen.
                                session.handle(e)
                                // Compares by equality with a server error carrying exactly this
                                // text and replaces it with a cabinet-specific message; any other
                                // error uses ApiError.message.
                                message = if (e == ApiError.Server("Carte introuvable.")) {
                                    "Cette carte n'est pas dans ton cabinet."
                                } else {
                                    ApiError.message(e)
                                }
                                Haptics.error()
                            }
                            // Runs after success or a caught failure; a cancellation skips it
                            // because of the rethrow.
                            checking = false
                        }
                    }
                }
                is CardLink.Result.Refused -> {
                    // Vibrates only when the refusal text changes, so the same refused code seen
                    // again after each 2-second window does not buzz again.
                    if (message != outcome.error.message) Haptics.error()
                    message = outcome.error.message
                }
            }
        }
    }
    // CameraPreview's long-lived callback always reaches the onCode built in the latest
    // composition, with current state captured.
    val latestOnCode = rememberUpdatedState(onCode)

    // With the platform width off and decorFitsSystemWindows false, the black box fills the whole
    // screen, bars included; insets are applied by the Column below.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        DialogSystemIcons(false)
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            when (access) {
                Access.Granted -> {
                    CameraPreview(onCode = { latestOnCode.value(it) })
                    // Cadre de visee
                    Box(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(250.dp)
                            .border(3.dp, Color.White, RoundedCornerShape(28.dp)),
                    )
                }
                // Shown only while the first permission request is waiting for an answer.
                Access.Unknown -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                )
                // The button opens this app's details page in settings, with
                // FLAG_ACTIVITY_NEW_TASK added to the intent; on return, the resume observer
                // switches access to Granted if the camera was allowed.
                Access.Denied -> Box(Modifier.align(Alignment.Center)) {
                    EmptyState(
                        icon = Icons.Filled.CameraAlt,
                        title = "Caméra bloquée",
                        message = "Autorise la caméra dans les réglages pour scanner les cartes.",
                        tint = Color.White,
                        action = {
                            SmallProminentButton("Ouvrir les réglages", onClick = {
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", context.packageName, null),
                                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            })
                        },
                    )
                }
            }

            // Bouton fermer et message, au-dessus du flux camera.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.ime)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                IconButton(
                    onClick = { Haptics.tap(); onClose() },
                    modifier = Modifier.padding(8.dp),
                    content = ScanScreenComposables.closeIcon,
                )
                // The weighted spacer pushes the message block to the bottom while the close
                // button stays at the top.
                Box(Modifier.weight(1f))
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The default hint has a white background and any set message has the citron
                    // colour, so errors and refusals stand out.
                    val text = message ?: "Vise le QR code de la carte du patient."
                    Text(
                        text = text,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                if (message == null) Color.White else Anouk.colors.citron,
                                RoundedCornerShape(16.dp),
                            )
                            .padding(14.dp),
                        color = Anouk.colors.inkFixed,
                        textAlign = TextAlign.Center,
                        style = AnoukType.body(16, FontWeight.Medium),
                    )
                }
            }
        }
    }
}

/** Apercu camera zxing qui ne decode que les QR codes. */
@Composable
private fun CameraPreview(onCode: (String) -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val currentOnCode = rememberUpdatedState(onCode)
    // Built once and kept across recompositions. Only QR codes are decoded, the status text is
    // blanked and the library's own viewfinder is hidden, because ScanScreen draws its own white
    // frame.
    val view = remember {
        DecoratedBarcodeView(context).apply {
            barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
            setStatusText("")
            viewFinder.visibility = android.view.View.GONE
            // decodeContinuous reports every decode, including repeats of the same code, so
            // throttling is left to onCode; results with null text are dropped.
            decodeContinuous { result -> result.text?.let { currentOnCode.value(it) } }
        }
    }
    // Ties the camera to the lifecycle, paused in the background and resumed on return.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> view.resume()
                Lifecycle.Event.ON_PAUSE -> view.pause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Starts the camera at once; the pause in onDispose stops it whenever the preview leaves
        // composition, such as when the dialog closes.
        view.resume()
        onDispose {
            lifecycle.removeObserver(observer)
            view.pause()
        }
    }
    // The factory returns the remembered view, so the same camera instance stays attached.
    AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
}
