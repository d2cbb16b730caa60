/*
 * Builds the cabinet home screen: a settings button, the cabinet logo and names, navigation tiles
 * and a subscription summary. CabinetScreen reads the session and navigator from composition
 * locals and asks the session to refresh the current user once on entry. Tapping a tile pushes its
 * route onto the navigator; which tiles appear, and their subtitles, depend on me.isOwner. A local
 * showAccount flag opens the account sheet, and the sheet's dismiss callback clears it. The
 * subscription card shows usage against the plan limit and prefers the session's refreshed plan
 * over the one passed in.
 */
package com.fendaza.anouk.features.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Me
import com.fendaza.anouk.core.TrackScreen
import com.fendaza.anouk.features.LocalNavigator
import com.fendaza.anouk.features.Route
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.CabinetLogo
import com.fendaza.anouk.ui.LocalSession
import com.fendaza.anouk.ui.Pressable
import com.fendaza.anouk.ui.ProgressBar
import com.fendaza.anouk.ui.RoundButton
import com.fendaza.anouk.ui.ScreenBox
import com.fendaza.anouk.ui.SectionCaps
import com.fendaza.anouk.ui.TopBar
import com.fendaza.anouk.ui.tile

/**
 * The me argument is the caller's snapshot. Only the plan is taken from the refreshed session.me;
 * the cabinet name, member name and owner checks always come from the argument.
 */
@Composable
fun CabinetScreen(me: Me) {
    val session = LocalSession.current
    val nav = LocalNavigator.current
    // Held with remember rather than saved instance state, so an open account sheet is not
    // restored if the screen is recreated.
    var showAccount by remember { mutableStateOf(false) }

    // Refresh the session's copy of the current user when the screen opens.
    LaunchedEffect(Unit) { session.refreshMe() }

    // The outer column holds the top bar in place while the inner column below it scrolls.
    ScreenBox {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TopBar {
                RoundButton(
                    Icons.Filled.Settings,
                    "Réglages",
                    onClick = { Haptics.tap(); showAccount = true },
                )
            }
            // The two padding calls stack: 20dp on each side, plus 4dp above and 24dp below the
            // scrolling content.
            Column(
                modifier = Modifier.fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(top = 4.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                // Logo and names; only the logo badge sits on a surface.
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A circular surface with a faint border, drawn behind the 92dp logo.
                    Box(
                        Modifier.background(Anouk.colors.surface, CircleShape)
                            .border(1.dp, Anouk.colors.ink.copy(alpha = 0.08f), CircleShape),
                    ) {
                        CabinetLogo(me.cabinet, side = 92.dp)
                    }
                    Text(
                        me.cabinet.name,
                        color = Anouk.colors.ink,
                        style = AnoukType.title(26),
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        me.member.name,
                        color = Anouk.colors.ink.copy(alpha = 0.7f),
                        style = AnoukType.body(16, FontWeight.SemiBold),
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    CabinetTile(
                        Icons.Filled.LocalOffer,
                        "Offres",
                        "Ce que le cabinet vend",
                        onClick = { nav.push(Route.Offers) },
                    )
                    // Owners get revenue wording; other members get wording about their own cards
                    // and what they still have to collect. The route pushed is the same for both.
                    CabinetTile(
                        Icons.Filled.BarChart,
                        "Tableau de bord",
                        if (me.isOwner) "Ce que rapporte le cabinet"
                        else "Tes cartes, ton reste à encaisser",
                        onClick = { nav.push(Route.Dashboard) },
                    )
                    CabinetTile(
                        Icons.Filled.People,
                        "Équipe",
                        if (me.isOwner) "Les praticiens et les invitations"
                        else "Les praticiens du cabinet",
                        onClick = { nav.push(Route.Team) },
                    )
                    // Only owners see the transfers tile, so non-owners have no way into
                    // Route.Transfers from this screen.
                    if (me.isOwner) {
                        CabinetTile(
                            Icons.Filled.SwapHoriz,
                            "Reversements",
                            "Qui reverse à qui",
                            onClick = { nav.push(Route.Transfers) },
                        )
                    }
                }
                // Prefer the session's refreshed plan over the one passed in.
                (session.me?.plan ?: me.plan)?.let { Subscription(it) }
            }
        }
    }

    // TrackScreen is composed only while the sheet is open. When the sheet's callback sets
    // showAccount to false, both TrackScreen and AccountSheet leave composition together.
    if (showAccount) {
        TrackScreen("Account")
        AccountSheet(me) { showAccount = false }
    }
}

/** A tappable row: an icon, a title and a one-line subtitle. */
@Composable
private fun CabinetTile(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // The haptic tap happens here before the caller's onClick, so the tile closures in
    // CabinetScreen do not call Haptics themselves.
    Pressable(onClick = { Haptics.tap(); onClick() }) {
        Row(
            Modifier.fillMaxWidth().height(82.dp)
                .background(Anouk.colors.surface, RoundedCornerShape(22.dp))
                .border(1.dp, Anouk.colors.ink.copy(alpha = 0.07f), RoundedCornerShape(22.dp))
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 50dp rounded square that centres the 24dp icon. The icon has no content
            // description; the title text in the same row carries the label.
            Box(
                Modifier.size(50.dp)
                    .background(Anouk.colors.ciel, RoundedCornerShape(15.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Anouk.colors.blue,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(title, color = Anouk.colors.ink, style = AnoukType.title(19))
                // Limited to one line with an ellipsis, so a long subtitle cannot grow past the
                // row's fixed 82dp height.
                Text(
                    subtitle,
                    color = Anouk.colors.secondary,
                    style = AnoukType.body(14),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Shows a header with the plan's tier name. When the plan has a limit, it shows a count against
 * that limit and a progress bar; when the limit is null, it shows only the count and an unlimited
 * note.
 */
@Composable
private fun Subscription(plan: Me.Plan) {
    val colors = Anouk.colors
    Column(
        Modifier.fillMaxWidth().tile(22.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionCaps("Abonnement", Modifier.weight(1f))
            Text(
                "Palier ${plan.name}",
                Modifier.background(colors.ciel, CircleShape)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = colors.blue,
                style = AnoukType.body(14, FontWeight.Bold),
            )
        }
        // Copied into a local so that the null check smart-casts it to a non-null value in the
        // branch below.
        val limit = plan.limit
        if (limit != null) {
            Text(
                "${plan.activeCards} cartes actives sur $limit",
                color = colors.ink,
                style = AnoukType.title(18),
            )
            // The limit is converted to Float, so this is float division: 7 active cards of 10
            // gives 0.7, where Int division would give 0. maxOf keeps the divisor at least 1, so a
            // limit of 0 gives activeCards / 1 rather than a division by zero. The fill turns
            // corail once activeCards reaches the limit: 10 of 10 gives 1.0 in corail.
            ProgressBar(
                progress = plan.activeCards / maxOf(limit, 1).toFloat(),
                fillColor = if (plan.activeCards >= limit) colors.corail else colors.blue,
                trackColor = colors.ink.copy(alpha = 0.08f),
            )
            // Uses the same test as the fill colour, so the note appears exactly when the bar
            // turns corail, including 0 of a 0 limit.
            if (plan.activeCards >= limit) {
                Text(
                    "La limite est atteinte : une carte qui se termine libère une place.",
                    color = colors.secondary,
                    style = AnoukType.body(13),
                )
            }
        } else {
            // A null limit means no cap: no progress bar and no limit note, only the active-card
            // count.
            Text(
                "${plan.activeCards} cartes actives, sans limite",
                color = colors.ink,
                style = AnoukType.title(18),
            )
        }
    }
}
