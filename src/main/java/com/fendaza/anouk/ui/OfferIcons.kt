/*
 * Turns string icon ids stored for an offer into Material icon vectors, and lists those ids under
 * French headings. vector resolves an id through the private icons map. It returns a default
 * vector when the id is null or unknown, so a lookup never throws. groups and icons are kept in
 * step by hand. Each of the 45 ids in groups has a key in icons, and icons has no key outside
 * groups, so every listed id gets its own entry rather than the fallback.
 */
package com.fendaza.anouk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.AccessibilityNew
import androidx.compose.material.icons.filled.Accessible
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.DownhillSkiing
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.Elderly
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.GolfCourse
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Healing
import androidx.compose.material.icons.filled.Hiking
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Opacity
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Pool
import androidx.compose.material.icons.filled.PregnantWoman
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.SportsTennis
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Waves
import androidx.compose.ui.graphics.vector.ImageVector

//region - Icônes des prestations
object OfferIcons {

  /**
   * A null id skips the map through the safe call, and a non-null id missing from icons makes the
   * map get return null. In both cases the elvis returns fallback. Example: vector("pool") gives
   * Icons.Filled.Pool, while vector("unknown") and vector(null) both give Icons.Filled.Layers.
   * Keys match exactly and are case-sensitive, so "Pool" also falls back. It reads fallback and
   * icons only when called, so declaring it above them does not matter once the object is
   * initialized.
   */
  fun vector(id: String?): ImageVector = id?.let { icons[it] } ?: fallback

  /**
   * Layers is also the vector mapped to "rectangle.stack.fill", so that id and an unrecognized id
   * look the same.
   */
  val fallback: ImageVector = Icons.Filled.Layers

  /**
   * A List of pairs, unlike a map, keeps the headings and the ids inside each heading in written
   * order. An id added here also needs a key in icons, or vector renders it as fallback.
   */
  val groups: List<Pair<String, List<String>>> = listOf(
    "Activités" to listOf(
      "figure.mind.and.body", "figure.flexibility", "figure.strengthtraining.traditional",
      "figure.run", "sprint", "nordic_walking", "directions_bike", "pool",
      "sports_tennis", "sports_soccer", "golf_course", "downhill_skiing",
    ),
    "Soins et techniques" to listOf(
      "hands.sparkles.fill", "back_hand", "drop.fill", "leaf.fill", "wind", "waves",
      "electric_bolt", "ac_unit", "heat", "healing", "acupuncture", "skeleton",
      "footprint", "neurology", "monitor_heart", "mindfulness", "moon.fill", "sleep", "nutrition",
    ),
    "Publics" to listOf(
      "person.fill", "person.2.fill", "groups",
      "pregnant_woman", "child_care", "elderly", "accessible",
    ),
    "Formats" to listOf(
      "assignment", "videocam", "home",
      "heart.fill", "bolt.fill", "sparkles", "rectangle.stack.fill",
    ),
  )

  /**
   * Private, so callers must go through vector and its fallback. Several ids share one vector:
   * figure.run and sprint both give DirectionsRun, figure.mind.and.body and mindfulness give
   * SelfImprovement, and figure.flexibility and skeleton give AccessibilityNew. mapOf keeps the
   * last pair for a repeated key, so a duplicated id would silently replace the earlier icon.
   */
  private val icons: Map<String, ImageVector> = mapOf(
    "figure.mind.and.body" to Icons.Filled.SelfImprovement,
    "figure.flexibility" to Icons.Filled.AccessibilityNew,
    "figure.strengthtraining.traditional" to Icons.Filled.FitnessCenter,
    "figure.run" to Icons.AutoMirrored.Filled.DirectionsRun,
    "sprint" to Icons.AutoMirrored.Filled.DirectionsRun,
    "nordic_walking" to Icons.Filled.Hiking,
    "directions_bike" to Icons.AutoMirrored.Filled.DirectionsBike,
    "pool" to Icons.Filled.Pool,
    "sports_tennis" to Icons.Filled.SportsTennis,
    "sports_soccer" to Icons.Filled.SportsSoccer,
    "golf_course" to Icons.Filled.GolfCourse,
    "downhill_skiing" to Icons.Filled.DownhillSkiing,
    "hands.sparkles.fill" to Icons.Filled.Spa,
    "back_hand" to Icons.Filled.PanTool,
    "drop.fill" to Icons.Filled.Opacity,
    "leaf.fill" to Icons.Filled.Eco,
    "wind" to Icons.Filled.Air,
    "waves" to Icons.Filled.Waves,
    "electric_bolt" to Icons.Filled.FlashOn,
    "ac_unit" to Icons.Filled.AcUnit,
    "heat" to Icons.Filled.LocalFireDepartment,
    "healing" to Icons.Filled.Healing,
    "acupuncture" to Icons.Filled.PushPin,
    "skeleton" to Icons.Filled.AccessibilityNew,
    "footprint" to Icons.AutoMirrored.Filled.DirectionsWalk,
    "neurology" to Icons.Filled.Psychology,
    "monitor_heart" to Icons.AutoMirrored.Filled.ShowChart,
    "mindfulness" to Icons.Filled.SelfImprovement,
    "moon.fill" to Icons.Filled.DarkMode,
    "sleep" to Icons.Filled.Bedtime,
    "nutrition" to Icons.Filled.Restaurant,
    "person.fill" to Icons.Filled.Person,
    "person.2.fill" to Icons.Filled.People,
    "groups" to Icons.Filled.Groups,
    "pregnant_woman" to Icons.Filled.PregnantWoman,
    "child_care" to Icons.Filled.ChildCare,
    "elderly" to Icons.Filled.Elderly,
    "accessible" to Icons.Filled.Accessible,
    "assignment" to Icons.AutoMirrored.Filled.Assignment,
    "videocam" to Icons.Filled.Videocam,
    "home" to Icons.Filled.Home,
    "heart.fill" to Icons.Filled.Favorite,
    "bolt.fill" to Icons.Filled.Bolt,
    "sparkles" to Icons.Filled.AutoAwesome,
    "rectangle.stack.fill" to Icons.Filled.Layers,
  )
}
//endregion
