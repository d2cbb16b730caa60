/*
 * Renders the patient roster screen: it loads patients once on entry, shows them in a
 * pull-to-refresh list grouped into sections, and overlays a top bar with search, filter and add
 * actions. The model carries the shared state. Its `state` drives the loading and retry wrapper,
 * `groups` feeds the list, and `query`, `filter` and `showsTools` are both read by the list's
 * empty-state wording and written by the top bar controls. The top bar's measured height is kept
 * in local state and fed back as the list's top padding, so rows start below the bar. `PatientRow`
 * draws one roster entry from a `Patient`.
 */
package com.fendaza.anouk.features.patients

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Patient
import com.fendaza.anouk.features.LocalNavigator
import com.fendaza.anouk.features.Route
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.LocalSession
import com.fendaza.anouk.ui.Loadable
import com.fendaza.anouk.ui.Refreshable
import com.fendaza.anouk.ui.ScreenBox
import com.fendaza.anouk.ui.EmptyState
import com.fendaza.anouk.ui.SectionCaps
import com.fendaza.anouk.ui.TopBar
import com.fendaza.anouk.ui.SearchBar
import com.fendaza.anouk.ui.RoundButton
import com.fendaza.anouk.ui.Tint
import com.fendaza.anouk.ui.PerforationLine
import com.fendaza.anouk.ui.Nunito
import com.fendaza.anouk.ui.tile
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Patient list grouped by section, with a floating search/filter bar and the new-patient form.
@Composable
fun PatientsScreen(model: PatientsModel) {
    // The session is handed to every load, retry and refresh task, so all of them fetch within the
    // current session.
    val session = LocalSession.current
    val nav = LocalNavigator.current
    val scope = rememberCoroutineScope()
    val focuses = LocalFocusManager.current
    val density = LocalDensity.current
    var adding by remember { mutableStateOf(false) }
    // Starts at zero, so the list has no top inset until the bar's first measurement lands and
    // triggers a recomposition.
    var barHeightPx by remember { mutableIntStateOf(0) }
    // Shared between the search field, which attaches it, and the search toggle handler, which
    // uses it to move focus into the field.
    val searchFocus = remember { FocusRequester() }

    // Keyed on `Unit`, so the initial load runs once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit, block = PatientsStartupLoadTask(model, session))

    ScreenBox {
        // Recomputed on each recomposition, so the padding follows the bar as it grows or shrinks
        // when the tools open or close.
        val listTopPadding = with(density) { barHeightPx.toDp() }

        // `model.state` decides whether the content, a loading view or an error with retry is
        // shown; retrying reuses the same load task as startup.
        Loadable(model.state, onRetry = PatientsLoadTask(model, session)) {
            Refreshable(
                onRefresh = PatientsReloadTask(model, session),
                modifier = Modifier.fillMaxSize(),
            ) {
                val groups = model.groups
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = listTopPadding, bottom = 16.dp),
                ) {
                    // A non-blank query takes precedence over the filter when choosing the
                    // empty-state wording, since a failed name search is the likelier cause.
                    if (groups.isEmpty()) item {
                        EmptyState(
                            icon = Icons.Filled.AutoAwesome,
                            title = if (model.query.isNotBlank()) "Aucun résultat" else when (model.filter) {
                                PatientFilter.All -> "Aucun patient"
                                PatientFilter.WithCard -> "Aucune carte en cours"
                                PatientFilter.WithoutCard -> "Tout le monde a une carte"
                            },
                            message = if (model.query.isNotBlank()) "Essaie un autre nom." else when (model.filter) {
                                PatientFilter.All -> "Ajoute ton premier patient avec le bouton jaune."
                                PatientFilter.WithCard -> "Les patients qui ont une carte en cours arriveront ici."
                                PatientFilter.WithoutCard -> "Les patients sans carte en cours arriveront ici."
                            },
                        )
                    }
                    // Lazy list keys must be unique across every item in the column. Headers get a
                    // "header-" prefix to keep them apart from patient ids, and a patient id
                    // appearing in two groups would break this rule.
                    groups.forEachIndexed { groupIndex, group ->
                        item(key = "header-${group.id}") {
                            // Only the first header gets a 4dp top margin instead of 16dp, so the
                            // list does not open with a large gap under the bar.
                            SectionCaps(
                                group.id,
                                modifier = Modifier
                                    .padding(
                                        start = 26.dp,
                                        top = if (groupIndex == 0) 4.dp else 16.dp,
                                        end = 20.dp,
                                        bottom = 2.dp,
                                    )
                                    .animateItem()
                            )
                        }
                        // Rows are keyed by patient id, so item animations and remembered row
                        // state follow the patient when groups reorder.
                        items(group.patients.size, key = { group.patients[it].id }) { index ->
                            PatientItemContent(group.patients, index, nav)
                        }
                    }
                }
            }
        }

        // The top bar floats over the list; its measured height becomes the list's top padding.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { barHeightPx = it.height }
                .animateContentSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // `expanded` follows `showsTools`, so the search field and filter chips appear only
            // while the tools are toggled on.
            TopBar(
                expanded = model.showsTools,
                tools = {
                    SearchBar(
                        placeholder = "Nom du patient",
                        value = model.query,
                        onChange = { model.query = it },
                        focus = searchFocus,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // One chip is made for each `PatientFilter` entry, so adding a filter case
                        // adds a chip without changing this screen.
                        patientFilterChips(PatientFilter.entries, model)
                    }
                },
                endActions = {
                    RoundButton(
                        icon = if (model.showsTools) Icons.Filled.Close else Icons.Filled.Search,
                        description = if (model.showsTools) "Masquer la recherche" else "Rechercher et filtrer",
                        active = model.showsTools,
                        onClick = {
                            Haptics.tap()
                            model.showsTools = !model.showsTools
                            if (model.showsTools) {
                                // Give the tools a moment to appear before focusing the search field.
                                scope.launch {
                                    // The search field is only attached once the expanded tools
                                    // have composed, which is why focus waits 150 ms.
                                    delay(150)
                                    // If focus still cannot be taken, the exception is swallowed
                                    // and the tools simply open unfocused.
                                    runCatching { searchFocus.requestFocus() }
                                }
                            } else {
                                // Closing the tools also resets the query and filter, so a hidden
                                // search cannot keep narrowing the list.
                                focuses.clearFocus()
                                model.query = ""
                                model.filter = PatientFilter.All
                            }
                        }
                    )
                    RoundButton(
                        icon = Icons.Filled.Add,
                        description = "Nouveau patient",
                        onClick = { Haptics.tap(); adding = true },
                        tint = Anouk.colors.citron,
                    )
                }
            )
        }
    }

    // A null patient opens the form for a new entry. On save, the refresh runs in the screen's
    // coroutine scope while the detail route for the new id is pushed right away, without waiting
    // for the reload.
    if (adding) PatientForm(
        patient = null,
        onClose = { adding = false },
        onSaved = { id -> scope.launch { model.refresh(session) }; nav.push(Route.PatientDetail(id)) },
    )
}

// One roster row: a coloured initial medallion, the name and one contact line, and the live card
// count at the right.
@Composable
fun PatientRow(patient: Patient) {
    val colors = Anouk.colors
    // The colour comes only from the patient id, so a patient keeps the same tint whatever its
    // position or group.
    val tint = Tint.named(Tint.stableName(patient.id))
    // A missing card count is treated as zero, so such patients show the "sans carte" stub.
    val cards = patient.activeCards ?: 0

    // `IntrinsicSize.Min` gives the row a definite height, which lets the stub column's
    // `fillMaxHeight` and the perforation line span the full row. `clearAndSetSemantics` replaces
    // every child label with the single description built below.
    Row(
        modifier = Modifier.fillMaxWidth()
            .height(IntrinsicSize.Min)
            .tile()
            .clearAndSetSemantics {
                // Examples: 1 card gives "<name>, 1 carte en cours", 3 give "<name>, 3 cartes en
                // cours", and 0 gives "<name>, sans carte en cours".
                contentDescription = "${patient.name}, " +
                    if (cards > 0) "$cards carte${if (cards > 1) "s" else ""} en cours" else "sans carte en cours"
            },
        verticalAlignment = Alignment.Top,
    ) {
        // The name block takes the remaining width; the card stub keeps a fixed width.
        Row(
            modifier = Modifier.weight(1f).padding(start = 14.dp, end = 4.dp, top = 15.dp, bottom = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 46dp medallion draws the tint's base colour at 60% alpha behind initials in the
            // tint's deep shade.
            Box(
                modifier = Modifier.size(46.dp).background(tint.base.copy(alpha = 0.6f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    patient.initials, color = tint.deep,
                    style = TextStyle(fontFamily = Nunito, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp),
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                // The visible name is last name then first name, whereas the spoken label uses
                // `patient.name`.
                Text(
                    "${patient.lastName} ${patient.firstName}", color = colors.ink,
                    style = AnoukType.body(17, FontWeight.SemiBold),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Shows the email when it is non-null, otherwise the phone, and otherwise a
                // placeholder, always on one truncated line.
                Text(
                    patient.email ?: patient.phone ?: "Aucun contact renseigné",
                    color = colors.secondary,
                    style = AnoukType.body(13),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Divides the flexible name block from the card stub; the vertical padding keeps it from
        // touching the row's edges.
        PerforationLine(
            colors.ink.copy(alpha = 0.12f),
            modifier = Modifier.padding(vertical = 14.dp),
        )
        // The fixed 84dp width keeps the stubs aligned down the list however long the names are.
        Column(
            modifier = Modifier.width(84.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The count and the singular or plural word are stacked and centred together by the
            // 3dp spaced-by arrangement.
            if (cards > 0) {
                Text("$cards", color = colors.ink, style = AnoukType.title(26))
                Text(
                    if (cards > 1) "cartes" else "carte",
                    color = colors.secondary,
                    style = AnoukType.body(11, FontWeight.Bold),
                )
            } else {
                // The icon has no description of its own because the row's cleared semantics
                // already say "sans carte en cours".
                Icon(
                    Icons.Outlined.ConfirmationNumber, null, tint = colors.ink.copy(alpha = 0.22f),
                    modifier = Modifier.size(22.dp),
                )
                Text("sans carte", color = colors.secondary, style = AnoukType.body(11, FontWeight.Bold))
            }
        }
    }
}
