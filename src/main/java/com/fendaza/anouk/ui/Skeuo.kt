/*
 * Paints the raised, tinted look of cards and their parts in Compose. It provides modifier chains
 * for card bodies and recessed wells, round glyph tiles, a dashed divider, two bars and a
 * press-scale helper. Extension getters turn Card, Offer and SellOptions.Offer into a Tint and an
 * ImageVector, which the other functions take as parameters. Their colours come from the Tint's
 * light, base, shade and deep members, plus white and fixed greys. The press scale only changes
 * once the returned interaction source is attached to an interactive modifier.
 */
package com.fendaza.anouk.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import com.fendaza.anouk.core.Card
import com.fendaza.anouk.core.Offer
import com.fendaza.anouk.core.SellOptions

/** Palette and symbol of a card, falling back to those of its offer. */
val Card.palette: Tint get() = Tint.of(tint ?: offerTint, offerId ?: offerName)
/**
 * As with palette above, the card's own icon wins, and offerIcon is used only when icon is null.
 */
val Card.symbol: ImageVector get() = OfferIcons.vector(icon ?: offerIcon)

/**
 * Offer is keyed by its id alone, with no name fallback as on Card.
 */
val Offer.palette: Tint get() = Tint.of(tint, id)
val Offer.symbol: ImageVector get() = OfferIcons.vector(icon)

/**
 * The same pair of getters for the nested SellOptions.Offer type, taking its tint, id and icon as
 * they are.
 */
val SellOptions.Offer.palette: Tint get() = Tint.of(tint, id)
val SellOptions.Offer.symbol: ImageVector get() = OfferIcons.vector(icon)

// ── Card body ─────────────────────────────────────────────────────────────

/** The tinted card body: shadow, gradient fill, top sheen and a bezel. */
fun Modifier.skeuoCard(palette: Tint, corner: Dp = 26.dp): Modifier = this
    .shadow(
        elevation = 18.dp,
        shape = RoundedCornerShape(corner),
        clip = false,
        ambientColor = palette.deep.copy(alpha = 0.30f),
        spotColor = palette.deep.copy(alpha = 0.35f),
    )
    .background(
        brush = Brush.verticalGradient(listOf(palette.light, palette.base, palette.shade)),
        shape = RoundedCornerShape(corner),
    )
    // Sheen fading out from the top edge.
    .background(
        brush = Brush.verticalGradient(
            0f to Color.White.copy(alpha = 0.35f),
            0.4f to Color.White.copy(alpha = 0.06f),
            1f to Color.White.copy(alpha = 0f),
        ),
        shape = RoundedCornerShape(corner),
    )
    .border(
        width = 1.dp,
        brush = Brush.linearGradient(
            listOf(
                Color.White.copy(alpha = 0.95f),
                Color.White.copy(alpha = 0.20f),
                palette.deep.copy(alpha = 0.30f),
            ),
        ),
        shape = RoundedCornerShape(corner),
    )

/** An indented section. A top shadow and a bottom lip are painted over the
 *  content to give the groove its depth. */
fun Modifier.recessed(palette: Tint, corner: Dp = 18.dp): Modifier {
    // One shape serves both clip and border, so the outline follows the clipped corners exactly.
    val shape = RoundedCornerShape(corner)
    return this
        .clip(shape)
        .background(palette.shade.copy(alpha = 0.42f))
        .drawWithContent {
            // Content is drawn first so the gradient lands on top of it; drawn before, children
            // would hide the groove. On a 100px-high section, the dark shadow fades out over the
            // top 6px and the white lip rises over the bottom 6px, leaving the middle untouched.
            drawContent()
            // Without a size, drawRect covers the whole layout, and the earlier clip keeps its
            // corners rounded.
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color(0xFF0B1035).copy(alpha = 0.10f),
                    0.06f to Color.Transparent,
                    0.94f to Color.Transparent,
                    1f to Color.White.copy(alpha = 0.50f),
                ),
            )
        }
        .border(1.dp, Color(0xFF0B1035).copy(alpha = 0.07f), shape)
}

// ── Medallion / icon tile ─────────────────────────────────────────────────

/** A 46dp raised dome carrying an identity symbol. */
@Composable
fun SkeuoMedallion(symbol: ImageVector, palette: Tint, diameter: Dp = 46.dp) {
    // Size comes before shadow so the shadow matches the diameter. The shadow does not clip, so
    // the circle comes from the background and border shapes.
    Box(
        modifier = Modifier
            .size(diameter)
            .shadow(3.dp, CircleShape, clip = false,
                ambientColor = palette.deep.copy(alpha = 0.20f),
                spotColor = palette.deep.copy(alpha = 0.20f))
            .background(
                brush = Brush.linearGradient(listOf(Color.White, palette.light, palette.base)),
                shape = CircleShape,
            )
            .border(1.4.dp, Brush.verticalGradient(
                listOf(Color.White, palette.shade.copy(alpha = 0.9f))), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is 46% of the diameter, about 21dp on the default 46dp dome.
        Icon(symbol, contentDescription = null,
            modifier = Modifier.size(diameter * 0.46f), tint = palette.deep)
    }
}

/** Flat-tint glyph tile. A **filled** tile swaps the palette for a neutral
 *  well and a grey glyph and is drawn at reduced opacity. */
@Composable
fun TintIcon(symbol: ImageVector, palette: Tint, diameter: Dp = 46.dp, filled: Boolean = false) {
    // The theme only matters for unfilled tiles.
    val dark = Anouk.colors.isDark
    // A filled tile ignores the palette entirely. An unfilled well is more opaque in dark theme,
    // at 0.92 against 0.60.
    val well = if (filled) Color(0xFF8E8E93).copy(alpha = 0.35f)
               else palette.base.copy(alpha = if (dark) 0.92f else 0.60f)
    val glyph = if (filled) Color(0xFF3A3A3C) else palette.deep
    // The graphicsLayer alpha dims well and glyph together, so a filled well ends near 0.35 × 0.7
    // ≈ 0.25 opacity.
    Box(
        modifier = Modifier
            .size(diameter)
            .background(well, CircleShape)
            .graphicsLayer { this.alpha = if (filled) 0.7f else 1f },
        contentAlignment = Alignment.Center,
    ) {
        // At 48% of 46dp, the glyph is about 22dp.
        Icon(symbol, contentDescription = null,
            modifier = Modifier.size(diameter * 0.48f), tint = glyph)
    }
}

// ── Dashed perforation ────────────────────────────────────────────────────

@Composable
fun PerforationLine(color: Color, modifier: Modifier = Modifier) {
    // The line runs down the centre of a 2dp-wide strip that fills the parent's height.
    Canvas(modifier = modifier.width(2.dp).fillMaxHeight()) {
        // Dash and gap are each 4dp, converted at draw time so the pattern keeps its physical size
        // on any density.
        drawLine(
            color = color,
            start = Offset(size.width / 2f, 0f),
            end = Offset(size.width / 2f, size.height),
            strokeWidth = 1.4.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
        )
    }
}

// ── Gauge ─────────────────────────────────────────────────────────────────

/** A gauge track: the well, then a saturated fill with a gloss band. */
@Composable
fun GaugeTrack(fraction: Float, palette: Tint) {
    // The target is clamped before animating, so a fraction of 1.4 settles at full width. On first
    // composition the value starts at the target; later changes spring towards it.
    val f by animateFloatAsState(
        fraction.coerceIn(0f, 1f), spring(stiffness = 200f, dampingRatio = 0.8f),
        label = "gauge")
    // BoxWithConstraints exposes maxWidth so the fill can be sized as a share of the track.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(12.dp)
            .clip(CircleShape)
            .background(palette.shade.copy(alpha = 0.6f)),
    ) {
        // On a 300dp track at f = 0.25, the fill is 75dp. The second background lays a white gloss
        // over its top half.
        Box(
            modifier = Modifier
                .width(maxWidth * f)
                .height(12.dp)
                .clip(CircleShape)
                .background(Brush.verticalGradient(
                    listOf(palette.deep.copy(alpha = 0.75f), palette.deep)))
                .background(Brush.verticalGradient(
                    0f to Color.White.copy(alpha = 0.4f),
                    0.5f to Color.Transparent)),
        )
    }
}

/** Generic progress bar; the fill never gets narrower than [minWidth]. */
@Composable
fun ProgressBar(progress: Float, fillColor: Color, trackColor: Color, minWidth: Dp = 8.dp) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().height(8.dp).clip(CircleShape).background(trackColor)) {
        // The max keeps a sliver visible near zero. On a 200dp bar, a progress of 0.02 gives 4dp,
        // which is raised to 8dp.
        Box(
            modifier = Modifier
                .width(max(minWidth, maxWidth * progress.coerceIn(0f, 1f)))
                .height(8.dp)
                .clip(CircleShape)
                .background(fillColor),
        )
    }
}

// ── Press feedback — a 0.975 spring ───────────────────────────────────────

@Composable
fun rememberPressScale(): Pair<MutableInteractionSource, Float> {
    // The source is remembered, so its press state survives recomposition.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // The scale is 0.975 while pressed. A stiff spring with damping below 1 lets it settle
    // quickly, with a slight overshoot on release.
    val scale by animateFloatAsState(
        if (pressed) 0.975f else 1f,
        spring(stiffness = 900f, dampingRatio = 0.72f),
        label = "press",
    )
    // The scale is only returned, never applied, so the caller must feed it into a scale or
    // graphicsLayer modifier itself.
    return source to scale
}
