/*
 * Shows a sheet where the user enters an amount and picks a payment method, then posts that
 * payment for the given card. The amount, method, busy flag and error message live in remembered
 * Compose state. The button calls pay, which checks the amount locally and sends the request on
 * the composition's coroutine scope. On success the sheet closes and the caller gets the card
 * returned by the server; on failure the error goes to the session and shows as a banner.
 */
package com.fendaza.anouk.features.sell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.Card
import com.fendaza.anouk.core.CardResponse
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Money
import com.fendaza.anouk.core.PaymentInput
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.core.anoukJson
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.ErrorBanner
import com.fendaza.anouk.ui.FormChoiceRow
import com.fendaza.anouk.ui.FormDivider
import com.fendaza.anouk.ui.FormSection
import com.fendaza.anouk.ui.LocalSession
import com.fendaza.anouk.ui.PlainField
import com.fendaza.anouk.ui.PrimaryButton
import com.fendaza.anouk.ui.Sheet
import kotlinx.coroutines.launch

/**
 * Each pair holds the key sent in the payment body and the label shown in its row; list order sets
 * row order, and "card" matches the initial selection.
 */
private val methods = listOf("card" to "Carte", "cash" to "Espèces", "check" to "Chèque", "transfer" to "Virement")

/** Register a payment against a card and hand the updated card back. */
@Composable
fun PaymentSheet(card: Card, onClose: () -> Unit, onPaid: (Card) -> Unit) {
    val session: Session = LocalSession.current
    val scope = rememberCoroutineScope()
    // Prefilled with the card's remaining due amount, formatted for editing by Money.input.
    var amount by remember { mutableStateOf(Money.input(card.dueCents)) }
    var method by remember { mutableStateOf("card") }
    var busy by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    fun pay() {
        // Stops a second submit, such as a double tap, while a request is still running.
        if (busy) return
        // When Money.parse returns null, the error shows and no request is sent; busy stays false,
        // so the user can correct the amount and retry.
        val cents = Money.parse(amount) ?: run { errorMessage = "Montant invalide."; return }
        busy = true
        errorMessage = null
        // The request runs on the scope from rememberCoroutineScope, which is cancelled when this
        // composable leaves composition.
        scope.launch {
            try {
                val after = session.api.request(
                    "POST", "/cards/${card.id}/payments",
                    anoukJson.encodeToString(PaymentInput.serializer(), PaymentInput(method, cents)),
                    CardResponse.serializer(),
                ).card
                // Success runs a haptic, closes the sheet, then passes the card from the response,
                // not the local one, to onPaid.
                Haptics.success()
                onClose()
                onPaid(after)
            } catch (error: Exception) {
                // session.handle sees the error first; the banner then shows the text from
                // ApiError.message.
                session.handle(error)
                errorMessage = ApiError.message(error)
                Haptics.error()
            }
            // Runs after both success and a caught error, which re-enables the button.
            busy = false
        }
    }

    Sheet("Règlement", onClose) {
        // The footer always shows the card's original due amount, even after the field is edited.
        FormSection("Montant", footer = "Reste à régler : ${Money.format(card.dueCents)}") {
            Row(
                Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                PlainField(
                    amount, { amount = it }, "Montant", Modifier.weight(1f),
                    textStyle = AnoukType.title(28), keyboardType = KeyboardType.Decimal,
                )
                Text("€", style = AnoukType.title(28), color = Anouk.colors.secondary)
            }
        }
        FormSection("Moyen de paiement") {
            // A divider goes before every row except the first.
            methods.forEachIndexed { index, (key, label) ->
                if (index > 0) FormDivider()
                FormChoiceRow(label, selected = method == key, onClick = { method = key })
            }
        }
        // The banner shows only while errorMessage is set; each valid submit clears it.
        errorMessage?.let { ErrorBanner(it) }
        PrimaryButton("Enregistrer", onClick = { pay() }, loading = busy)
    }
}
