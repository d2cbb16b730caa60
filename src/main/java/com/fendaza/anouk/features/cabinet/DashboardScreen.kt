/*
 * Shows the cabinet dashboard for one period. It fetches the figures from the API through
 * loadDashboard and keeps them in three remembered state holders: the loaded data, the load status
 * and the period string. The first load runs once when the screen enters composition. Reloads and
 * the period chips get the same holders, so every refresh writes into the state this screen reads.
 * The screen shows period chips, statistic tiles two per row and a hint when there are no offers,
 * and only the owner sees the bar charts and the transfer summary.
 */
package com.fendaza.anouk.features.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.Dashboard
import com.fendaza.anouk.core.Money
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.features.LocalNavigator
import com.fendaza.anouk.features.Route
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.LoadState
import com.fendaza.anouk.ui.LocalSession
import com.fendaza.anouk.ui.OfferIcons
import com.fendaza.anouk.ui.Tint
import com.fendaza.anouk.ui.ProgressBar
import com.fendaza.anouk.ui.ScreenHeader
import com.fendaza.anouk.ui.Loadable
import com.fendaza.anouk.ui.Refreshable
import com.fendaza.anouk.ui.TextLink
import com.fendaza.anouk.ui.TintIcon
import com.fendaza.anouk.ui.tile

/**
 * Le tableau de bord : les chiffres de la période choisie. Le chiffre
 * d'affaires, les offres, les séances et les reversements ne sont montrés
 * qu'au titulaire.
 */
@Composable
fun DashboardScreen(onBack: () -> Unit) {
    val session = LocalSession.current
    val navigator = LocalNavigator.current
    val scope = rememberCoroutineScope()
    // Stays null until the first successful load and is never set back to null, so a failed reload
    // keeps the last figures on screen.
    val board = remember { mutableStateOf<Dashboard?>(null) }
    val state = remember { mutableStateOf<LoadState>(LoadState.Loading) }
    // Starts as "mois" but is overwritten by the period the server returns, so the chips follow
    // the server's value and not only the user's last tap.
    val period = remember { mutableStateOf("mois") }

    // The Unit key makes this run once per entry into composition. Changing the period does not
    // restart it; reloads go through the reload action instead.
    LaunchedEffect(Unit) { loadDashboard(session, period, board, state) }

    Column(Modifier.fillMaxSize().background(Anouk.colors.paper)) {
        ScreenHeader("Tableau de bord", onBack)
        Box(Modifier.weight(1f)) {
            // The same holders are passed to the reload action for the error state and for
            // pull-to-refresh, so a retry updates both the figures and the status.
            Loadable(state.value, reloadDashboardAction(session, period, board, state)) {
                // Guards the window where the status may say loaded but no Dashboard is stored
                // yet; the content is then simply empty.
                val d = board.value ?: return@Loadable
                Refreshable(reloadDashboardAction(session, period, board, state), Modifier.fillMaxSize()) {
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(22.dp),
                    ) {
                        // The period selector only appears when the server sends choices; with an
                        // empty list the stats start at the top.
                        if (d.periods.isNotEmpty()) {
                            val periods = d.periods
                            LazyRow(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                contentPadding = PaddingValues(vertical = 4.dp),
                            ) {
                                // Items are addressed by index, and PeriodItem gets the whole list
                                // plus the shared state so it can trigger a load for its own
                                // period.
                                items(periods.size, contentType = ContentTypeAt(NullContentType, periods)) { i ->
                                    PeriodItem(i, periods, scope, session, period, board, state)
                                }
                            }
                        }

                        // Groups the stats in pairs, so five stats give rows of 2, 2 and 1.
                        d.stats.chunked(2).forEach { row ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                row.forEach { s ->
                                    Column(
                                        Modifier
                                            .weight(1f)
                                            .tile(20.dp, hi = false)
                                            .padding(14.dp),
                                        verticalArrangement = Arrangement.spacedBy(4.dp),
                                    ) {
                                        Text(
                                            s.label,
                                            color = Anouk.colors.secondary,
                                            style = AnoukType.body(13, FontWeight.SemiBold),
                                        )
                                        // Long values get a smaller font so they fit on one line:
                                        // a 12-character value is drawn at 18, a 10-character one
                                        // at 24.
                                        Text(
                                            s.value,
                                            color = Anouk.colors.ink,
                                            maxLines = 1,
                                            style = AnoukType.title(if (s.value.length > 10) 18 else 24),
                                        )
                                        // A single space stands in for a missing subtitle so the
                                        // tile keeps its third line and tiles in one row stay the
                                        // same height.
                                        Text(
                                            s.sub ?: " ",
                                            color = Anouk.colors.secondary,
                                            style = AnoukType.body(12),
                                        )
                                    }
                                }
                                // A lone tile in the last row takes only half the width, because
                                // the spacer claims the other weight share.
                                if (row.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }

                        // Shown to everyone while there are no offers; only the second line
                        // changes with ownership.
                        if (!d.hasOffers) {
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .background(Anouk.colors.ciel, RoundedCornerShape(20.dp))
                                    .padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text(
                                    "Commence par une offre",
                                    color = Anouk.colors.ink,
                                    style = AnoukType.title(18),
                                )
                                Text(
                                    if (d.isOwner) "Par exemple : 10 séances de pilates."
                                    else "Le titulaire doit d'abord créer une offre.",
                                    color = Anouk.colors.secondary,
                                    style = AnoukType.body(14),
                                )
                            }
                        }

                        // Revenue, best-selling offers, sessions per practitioner and transfers
                        // are drawn only when the server marks the user as owner.
                        if (d.isOwner) {
                            Bars("Chiffre d'affaires par praticien", d.revenue) { Money.format(it.value) }
                            Bars("Offres les plus vendues", d.offers) {
                                // Singular for 0 and 1, plural above: 1 gives "1 carte", 3 gives
                                // "3 cartes".
                                if (it.value > 1) "${it.value} cartes" else "${it.value} carte"
                            }
                            Bars("Séances effectuées par praticien", d.sessions) { "${it.value}" }

                            // A null transfers object drops the whole card, while an empty list
                            // still shows the card with the "nobody owes anything" line.
                            d.transfers?.let { transfers ->
                                Column(
                                    Modifier.fillMaxWidth().tile(20.dp, hi = false).padding(16.dp),
                                    verticalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    Row {
                                        Text(
                                            "Reversements à faire",
                                            color = Anouk.colors.ink,
                                            style = AnoukType.title(18),
                                            modifier = Modifier.weight(1f),
                                        )
                                        Text(
                                            Money.format(transfers.totalCents),
                                            color = Anouk.colors.ink,
                                            style = AnoukType.title(18),
                                        )
                                    }
                                    if (transfers.top.isEmpty()) {
                                        Text(
                                            "Personne ne doit rien à personne.",
                                            color = Anouk.colors.secondary,
                                            style = AnoukType.body(14),
                                        )
                                    }
                                    // Each entry reads as payer → payee with the balance on the
                                    // right, in the order the server sent.
                                    transfers.top.forEach { b ->
                                        Row {
                                            Text(
                                                "${b.fromName} → ${b.toName}",
                                                color = Anouk.colors.ink,
                                                style = AnoukType.body(15, FontWeight.SemiBold),
                                                modifier = Modifier.weight(1f),
                                            )
                                            Text(
                                                Money.format(b.balanceCents),
                                                color = Anouk.colors.ink,
                                                style = AnoukType.body(15, FontWeight.Bold),
                                            )
                                        }
                                    }
                                    // The management link stays visible even when no balance is
                                    // listed.
                                    TextLink("Gérer les reversements", { navigator.push(Route.Transfers) })
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The period is read from the shared state and put in the query string. On success the Dashboard
 * is stored first, then the period, then the status, so the content never sees a loaded status
 * without data from this load.
 */
internal suspend fun loadDashboard(
    session: Session,
    period: MutableState<String>,
    board: MutableState<Dashboard?>,
    state: MutableState<LoadState>,
) {
    try {
        val d = session.api.request("GET", "/dashboard?period=${period.value}", null, Dashboard.serializer())
        board.value = d
        // Takes the period the server says it used, which may differ from the one requested.
        period.value = d.period
        state.value = LoadState.Loaded
    } catch (e: Exception) {
        // Every failure first goes to the session's handler, whatever the screen state.
        session.handle(e)
        // Une erreur ne remplace l'écran que si rien n'a encore été chargé.
        if (board.value == null) state.value = LoadState.Failed(ApiError.message(e))
    }
}

/**
 * Draws one titled card of horizontal bars. Each bar's length is its value relative to the largest
 * value in the list, and the caller's lambda formats the number shown beside it.
 */
@Composable
private fun Bars(title: String, bars: List<Dashboard.Bar>, value: (Dashboard.Bar) -> String) {
    val colors = Anouk.colors
    Column(
        Modifier.fillMaxWidth().tile(20.dp, hi = false).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, color = colors.ink, style = AnoukType.title(18))
        // An empty list shows a placeholder; the loop below then draws nothing.
        if (bars.isEmpty()) {
            Text("Rien sur cette période.", color = colors.secondary, style = AnoukType.body(14))
        }
        // The floor of 1 avoids dividing by zero: values [4, 2] give fractions 1.0 and 0.5, while
        // an empty or all-zero list gives max 1 and empty bars.
        val max = maxOf(bars.maxOfOrNull { it.value } ?: 0, 1)
        bars.forEach { b ->
            val tint = Tint.of(b.tint, b.key)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Only bars that carry an icon get the round coloured badge.
                    b.icon?.let { TintIcon(OfferIcons.vector(it), tint, diameter = 26.dp) }
                    Text(
                        b.label,
                        color = colors.ink,
                        style = AnoukType.body(15, FontWeight.SemiBold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        value(b),
                        color = colors.ink,
                        style = AnoukType.body(15, FontWeight.Bold),
                    )
                }
                // Bars without an icon use the theme blue; bars with an icon use the tint shade
                // for the current light or dark mode, so the bar matches its badge.
                ProgressBar(
                    progress = b.value.toFloat() / max,
                    fillColor = if (b.icon == null) colors.blue else tint.ink(colors.isDark),
                    trackColor = colors.ink.copy(alpha = 0.06f),
                )
                // The optional detail line appears under the bar only when the server supplies it.
                b.detail?.let {
                    Text(it, color = colors.secondary, style = AnoukType.body(12))
                }
            }
        }
    }
}
