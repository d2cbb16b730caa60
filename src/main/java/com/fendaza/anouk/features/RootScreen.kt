/*
 * Routes the app on the session state: a spinner while loading, a retry screen when unreachable,
 * sign-in or onboarding, and otherwise a three-tab shell. The shell keeps one Navigator per tab, a
 * saveable state holder keyed by route key, and shared Cards and Patients models. A Triple of tab,
 * route key and top entry drives a single AnimatedContent, which crossfades on a tab change and
 * slides on a push or pop. RouteScreen maps a pushed Entry's Route to its screen and pops through
 * that tab's navigator, freeing the popped route's saved state. An opened card in the shared
 * CardsModel blurs the tabs and shows CardOverlay above them.
 */
package com.fendaza.anouk.features

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil.compose.SubcomposeAsyncImage

import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Me
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.core.SessionState
import com.fendaza.anouk.core.TrackScreen
import com.fendaza.anouk.features.auth.OnboardingScreen
import com.fendaza.anouk.features.auth.SignInScreen
import com.fendaza.anouk.features.cabinet.CabinetScreen
import com.fendaza.anouk.features.cabinet.DashboardScreen
import com.fendaza.anouk.features.cabinet.TeamScreen
import com.fendaza.anouk.features.cards.CardOverlay
import com.fendaza.anouk.features.cards.CardsModel
import com.fendaza.anouk.features.cards.CardsScreen
import com.fendaza.anouk.features.cards.LocalCards
import com.fendaza.anouk.features.offers.OfferDetailScreen
import com.fendaza.anouk.features.offers.OffersScreen
import com.fendaza.anouk.features.patients.PatientDetailScreen
import com.fendaza.anouk.features.patients.PatientsModel
import com.fendaza.anouk.features.patients.PatientsScreen
import com.fendaza.anouk.features.transfers.PairScreen
import com.fendaza.anouk.features.transfers.TransfersScreen
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.EmptyState
import com.fendaza.anouk.ui.EnvironmentBadge
import com.fendaza.anouk.ui.LocalSession
import com.fendaza.anouk.ui.SmallProminentButton
import com.fendaza.anouk.ui.WhiteSystemIcons

import kotlinx.coroutines.launch

/**
 * Order matters: index 0 is Cards, 1 is Patients and anything else is Cabinet in MainTabs, TabIcon
 * and the tab back handler; only the label is shown in the bar.
 */
private val tabs = listOf(
    Tab("Cartes", "Cards"),
    Tab("Patients", "Patients"),
    Tab("Cabinet", "Cabinet"),
)

// The whole authenticated app keys on the environment and the member: a change
// re-creates every tab and clears its back routes.
@Composable
fun RootScreen() {
    val session = LocalSession.current
    // The retry button launches in this scope, so a pending restore is cancelled if RootScreen
    // leaves composition.
    val scope = rememberCoroutineScope()

    Box(Modifier.fillMaxSize()) {
        // Binding the state lets the SignedIn branch read state.me after the smart cast.
        when (val state = session.state) {
            SessionState.Loading -> Box(
                Modifier.fillMaxSize().background(Anouk.colors.brandBlue),
                contentAlignment = Alignment.Center,
            ) { WhiteSystemIcons(); CircularProgressIndicator(color = Color.White) }

            SessionState.Unreachable -> Box(
                Modifier.fillMaxSize().background(Anouk.colors.paper),
                contentAlignment = Alignment.Center,
            ) {
                // Retry calls session.restore(), which moves the session back into one of these
                // states.
                EmptyState(
                    icon = Icons.Filled.WifiOff,
                    title = "Connexion impossible",
                    message = "Anouk ne répond pas. Vérifie ta connexion.",
                    action = {
                        SmallProminentButton("Réessayer") { scope.launch { session.restore() } }
                    },
                )
            }

            SessionState.SignedOut -> {
                // Each branch tracks its screen name before drawing it.
                TrackScreen("Sign In")
                SignInScreen()
            }

            SessionState.NeedsCabinet -> {
                TrackScreen("Onboarding")
                OnboardingScreen()
            }

            is SessionState.SignedIn ->
                key(session.environment.raw + "-" + state.me.member.id) {
                    // For example, environment raw "a" and member id 7 give the key "a-7"; any
                    // change to either discards MainTabs' remembered navigators, models and tab
                    // index.
                    MainTabs(state.me)
                }
        }
        // Drawn after the when, so the badge sits above every state in the Box.
        EnvironmentBadge(session.environment)
    }
}

/**
 * Hosts the bottom bar, one navigation stack per tab and the card overlay; all of its remembered
 * state lives only as long as the key set by RootScreen.
 */
@Composable
private fun MainTabs(me: Me) {
    // Starts on Cards (0) and survives configuration changes through rememberSaveable.
    var tabIndex by rememberSaveable { mutableIntStateOf(0) }

    // One navigator per tab keeps each tab's back stack, so switching tabs
    // never discards it.
    val navigators = remember { List(tabs.size) { Navigator(it) } }
    // Shared by the Cards tab and the card overlay.
    val cardsModel = remember { CardsModel() }
    // Remembered here rather than in PatientsScreen so its data outlives a switch to another tab.
    val patientsModel = remember { PatientsModel() }
    // Holds each route's rememberSaveable state under its route key while that route is out of
    // composition, so returning to a tab or popping back restores it.
    val holder = rememberSaveableStateHolder()

    val navigator = navigators[tabIndex]
    // An empty stack means the tab shows its root screen.
    val atTabRoot = navigator.stack.isEmpty()
    // At the root of another tab, with no card open, back returns to the
    // Cards tab.
    BackHandler(enabled = atTabRoot && tabIndex != 0 && cardsModel.openedId == null) {
        // At the Cards root this handler is disabled, so back falls through to whatever handles it
        // outside MainTabs.
        tabIndex = 0
    }

    // CardsScreen and CardOverlay both read this same model through LocalCards.
    CompositionLocalProvider(LocalCards provides cardsModel) {
    Box(Modifier.fillMaxSize()) {
    // Blur the tabs behind an opened card.
    val blur by animateDpAsState(
        targetValue = if (cardsModel.openedId != null) 14.dp else 0.dp,
        label = "blur",
    )
    // The blur is applied to the whole Scaffold, bottom bar included; zero content insets mean the
    // padding below covers only the bar.
    Scaffold(
        modifier = Modifier.blur(blur),
        containerColor = Anouk.colors.paper,
        contentWindowInsets = WindowInsets(0),
        bottomBar = {
            NavigationBar(containerColor = Anouk.colors.surface, tonalElevation = 0.dp) {
                tabs.forEachIndexed { i, tab ->
                    val selected = i == tabIndex
                    // Switching tabs only changes tabIndex, so the left tab's navigator keeps its
                    // stack.
                    NavigationBarItem(
                        selected = selected,
                        onClick = {
                            Haptics.tap()
                            // Re-tapping the active tab returns to its root, freeing the popped
                            // screens' saved state.
                            if (selected) {
                                navigators[i].stack.forEach { holder.removeState(it.key) }
                                navigators[i].popToRoot()
                            } else tabIndex = i
                        },
                        icon = { TabIcon(i, selected, me) },
                        label = {
                            Text(
                                tab.label,
                                style = AnoukType.body(12, FontWeight.SemiBold),
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Anouk.colors.blue,
                            selectedTextColor = Anouk.colors.blue,
                            indicatorColor = Anouk.colors.ciel,
                            unselectedIconColor = Anouk.colors.secondary,
                            unselectedTextColor = Anouk.colors.secondary,
                        ),
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // Root screens read the current tab's navigator from LocalNavigator to push routes.
            CompositionLocalProvider(LocalNavigator provides navigator) {
                // One transition keys on both the tab and the top route, so a
                // tab change crossfades while a push/pop slides.
                val top = navigator.stack.lastOrNull()
                // For tab 1 with an empty stack this is (1, navigator 1's rootKey, null);
                // contentKey uses the middle value, so a new key means new content.
                val route = Triple(tabIndex, top?.key ?: navigator.rootKey, top)
                // A root counts as id 0: pushing entry 5 over a root gives 5 > 0, a forward slide;
                // popping from entry 5 back to entry 3 gives 3 > 5 false, a backward slide.
                AnimatedContent(
                    targetState = route,
                    // A higher entry id within the same tab slides in as a push,
                    // a lower one as a pop.
                    transitionSpec = {
                        val sameTab = initialState.first == targetState.first
                        val forward = (targetState.third?.id ?: 0) > (initialState.third?.id ?: 0)
                        when {
                            // Any tab change crossfades, whatever the stacks hold.
                            !sameTab ->
                                fadeIn() togetherWith fadeOut()
                            // On a push the new screen enters from the right edge while the old
                            // one drifts a quarter width left and fades.
                            forward -> (slideInHorizontally { it } togetherWith
                                (slideOutHorizontally { -it / 4 } + fadeOut()))
                            else -> ((slideInHorizontally { -it / 4 } + fadeIn())
                                togetherWith slideOutHorizontally { it })
                        }
                    },
                    label = "navigation",
                    contentKey = { it.second },
                ) { (tab, routeKey, entry) ->
                    holder.SaveableStateProvider(routeKey) {
                        // A null entry means the tab root for the tab carried in the animated
                        // state, not the current tabIndex.
                        if (entry == null) {
                            // Index 2 and any higher index fall through to Cabinet.
                            when (tab) {
                                0 -> { TrackScreen("Cards"); CardsScreen() }
                                1 -> { TrackScreen("Patients"); PatientsScreen(patientsModel) }
                                else -> { TrackScreen("Cabinet"); CabinetScreen(me) }
                            }
                        } else {
                            // Uses navigators[tab] from the animated state, so a screen still
                            // leaving after a tab switch pops its own tab's stack.
                            RouteScreen(
                                entry,
                                navigators[tab],
                                onBack = { holder.removeState(it) },   // free popped screens' saved state
                            )
                        }
                    }
                }
            }
        }
    }
    // The opened card is shown over the blurred tabs as a sibling, keyed by
    // card id so a different card gets its own composition.
    AnimatedVisibility(
        visible = cardsModel.openedId != null,
        enter = fadeIn(spring(dampingRatio = 1f, stiffness = 500f)) +
            scaleIn(spring(dampingRatio = 0.84f, stiffness = 400f), initialScale = 0.9f),
        exit = fadeOut(spring(dampingRatio = 1f, stiffness = 600f)) +
            scaleOut(spring(dampingRatio = 1f, stiffness = 600f), targetScale = 0.9f),
    ) {
        // Reads lastOpenedId because openedId is already null while the exit animation runs; the
        // null check still guards the first frame.
        val openedId = cardsModel.lastOpenedId
        if (openedId != null) key(openedId) {
            // Each card id gets its own keyed composition, so opening another card never reuses
            // this overlay's state.
            TrackScreen("Card")
            CardOverlay(openedId)
        }
    }
    }
    }   // end CompositionLocalProvider(LocalCards)
}

// Each route tracks its own screen.
@Composable
private fun RouteScreen(entry: Entry, navigator: Navigator, onBack: (String) -> Unit) {
    // Swipe-back pops exactly like the back button, freeing the leaving
    // screen's saved state alongside it.
    val pop: () -> Unit = remember(onBack, navigator) {
        { navigator.pop()?.let { onBack(it.key) } }
    }
    // Only composed for pushed routes, where MainTabs' handler is off because the stack is
    // non-empty, so this one takes the back press.
    BackHandler(onBack = pop)
    // The when is exhaustive over Route; every case passes pop so the screen's own back control
    // frees state exactly like system back.
    when (val route = entry.route) {
        is Route.PatientDetail -> { TrackScreen("Patient"); PatientDetailScreen(route.id, pop) }
        Route.Offers -> { TrackScreen("Offers"); OffersScreen(pop) }
        is Route.OfferDetail -> { TrackScreen("Offer"); OfferDetailScreen(route.id, pop) }
        Route.Dashboard -> { TrackScreen("Dashboard"); DashboardScreen(pop) }
        Route.Team -> { TrackScreen("Team"); TeamScreen(pop) }
        Route.Transfers -> { TrackScreen("Transfers"); TransfersScreen(pop) }
        is Route.Pair -> {
            TrackScreen("Transfer Pair")
            // The pair screen gets both ids and the methods from the route itself.
            PairScreen(route.fromId, route.toId, route.methods, pop)
        }
    }
}

/**
 * Filled icons mark the selected tab and outlined ones the rest; the Cabinet icon uses the filled
 * building glyph either way.
 */
@Composable
private fun TabIcon(i: Int, selected: Boolean, me: Me) = when (i) {
    0 -> Icon(
        if (selected) Icons.Filled.ConfirmationNumber else Icons.Outlined.ConfirmationNumber,
        null,
    )
    1 -> Icon(if (selected) Icons.Filled.People else Icons.Outlined.People, null)
    // Cabinet tab: the cabinet's logo when it has one, the generic building
    // glyph otherwise.
    else -> {
        // The logo comes from the signed-in member's cabinet.
        val logo = me.cabinet.logoUrl
        // With no logo URL the building glyph is drawn; while loading or on error the same glyph
        // shows, so the tab is never blank.
        if (logo == null) Icon(Icons.Filled.Apartment, null)
        else SubcomposeAsyncImage(
            model = logo,
            contentDescription = null,
            modifier = Modifier.size(26.dp).clip(CircleShape)
                .background(Color.White).padding(2.dp),
            loading = RootScreenPlaceholders.loading,
            error = RootScreenPlaceholders.error,
            contentScale = ContentScale.Fit,
        )
    }
}
