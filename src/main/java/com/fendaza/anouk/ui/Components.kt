/*
 * Compose building blocks that read the Anouk colour tokens and AnoukType styles when they draw.
 * The tile and glass modifiers make the surfaces that RoundButton and SearchBar are built on.
 * PlainField is the bare input under SearchBar and FormField. FormSection is the rounded container
 * that holds FormField, LabeledRow, FormChoiceRow and FormButtonRow, with FormDivider between
 * rows. Besides the press scale, the sheet state and the scroll state, every value comes in as a
 * parameter and every change goes out through a callback, so callers own all screen state and
 * dismissal.
 */
package com.fendaza.anouk.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import com.fendaza.anouk.core.AppEnvironment
import com.fendaza.anouk.core.Me

// The component kit shared by every screen: surfaces, bars, buttons, fields, forms, sheets and
// dialogs, drawn with the Anouk tokens.

/** Red of destructive actions. */
val Destructive = Color(0xFFE5383B)

/** Where a screen's data stands. */
sealed interface LoadState {
    data object Loading : LoadState
    data object Loaded : LoadState
    // Failed is a data class, so two failures with the same message compare equal, and Loading and
    // Loaded are data objects, so they print by their names.
    data class Failed(val message: String) : LoadState
}

// ── Surfaces ──────────────────────────────────────────────────────────────

/** A raised surface: soft shadow, fill, and a light top edge when [hi]. */
@Composable
fun Modifier.tile(radius: Dp = 20.dp, hi: Boolean = true, color: Color? = null): Modifier {
    // Reading the colors once keeps the fill and the edge consistent within one composition.
    val colors = Anouk.colors
    val shape = RoundedCornerShape(radius)
    // With hi, the 1dp border fades from nearly opaque white at the top to a faint ink at the
    // bottom, so the upper edge looks lit. Without it, the whole border is the same faint ink.
    val edge = if (hi) Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.9f), colors.ink.copy(alpha = 0.06f)))
    else SolidColor(colors.ink.copy(alpha = 0.06f))
    // The layer comes first so its 3dp shadow takes the rounded shape; clip = false keeps content
    // that overflows the shape visible. The fill and then the border are drawn with the same shape
    // on top of it. A null color falls back to the surface token.
    return this
        .graphicsLayer { shadowElevation = 3.dp.toPx(); this.shape = shape; clip = false }
        .background(color ?: colors.surface, shape)
        .border(BorderStroke(1.dp, edge), shape)
}

/** A translucent surface over the content behind it. */
@Composable
fun Modifier.glass(shape: Shape): Modifier = this
    .background(Anouk.colors.surface.copy(alpha = 0.86f), shape)
    .border(1.dp, Anouk.colors.ink.copy(alpha = 0.08f), shape)

/** A full screen on the paper background. */
@Composable
fun ScreenBox(content: @Composable BoxScope.() -> Unit) {
    // The content lambda is handed straight to Box, so children get BoxScope for align and
    // matchParentSize.
    Box(Modifier.fillMaxSize().background(Anouk.colors.paper), content = content)
}

/** Content that shrinks a little while pressed. */
@Composable
fun Pressable(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The pair is destructured into an interaction source and a scale. The same source is given to
    // clickable below, so it records this Box's presses.
    val (source, scale) = rememberPressScale()
    // The scale is applied in graphicsLayer, so only drawing shrinks while the layout size stays
    // put. With indication = null there is no ripple, and the scale is the only press feedback.
    Box(
        modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clickable(interactionSource = source, indication = null, role = Role.Button, onClick = onClick),
    ) { content() }
}

// ── Bars and headers ──────────────────────────────────────────────────────

/** The floating bar of a tab root: round actions at the end, and [tools] below while [expanded]. */
@Composable
fun TopBar(
    expanded: Boolean = false,
    tools: @Composable ColumnScope.() -> Unit = ComponentsComposables.emptyColumnContent,
    endActions: @Composable RowScope.() -> Unit,
) {
    // The gradient background is set before statusBarsPadding, so the fill reaches under the
    // status bar while the actions sit below it.
    Column(
        Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Anouk.colors.paper, Anouk.colors.paper.copy(alpha = 0.9f))))
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // spacedBy with Alignment.End packs the actions against the end edge with 10dp between
        // them, however few there are.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
            content = endActions,
        )
        // The tools are composed only while expanded, so collapsing the bar drops them and any
        // state they remembered.
        if (expanded) tools()
    }
}

/** A round icon button of the top bar; [tint] fills it, [active] marks it on. */
@Composable
fun RoundButton(
    icon: ImageVector,
    description: String,
    active: Boolean = false,
    tint: Color? = null,
    onClick: () -> Unit,
) {
    val colors = Anouk.colors
    // tint takes precedence over active. For example, tint = red with active = true still fills
    // red, and blue is used only when there is no tint.
    val fill = tint ?: if (active) colors.blue else colors.surface
    // A 24dp radius on a 48dp box makes the tile a full circle. clip(CircleShape) before clickable
    // keeps the ripple inside that circle. The semantics description stands in for the icon, whose
    // own description is null.
    Box(
        Modifier.size(48.dp)
            .tile(24.dp, color = fill)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The icon colour follows the same precedence: inkFixed on a tinted fill, white on the
        // active blue, and plain ink otherwise.
        Icon(icon, null, tint = if (tint != null) colors.inkFixed else if (active) Color.White else colors.ink)
    }
}

/** A pushed screen's header: back, title, and trailing actions. */
@Composable
fun ScreenHeader(
    title: String,
    onBack: () -> Unit,
    trailing: @Composable RowScope.() -> Unit = ComponentsComposables.emptyRowContent,
) {
    // statusBarsPadding comes before height(56.dp), so the bar is the status bar inset plus 56dp.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, content = ComponentsComposables.backIcon)
        // weight(1f) gives the title all the space the back button and the trailing actions leave,
        // which pushes the trailing actions to the end. maxLines = 1 keeps the header a single
        // line.
        Text(title, Modifier.weight(1f), color = Anouk.colors.ink, style = AnoukType.title(20), maxLines = 1)
        trailing()
    }
}

/**
 * A header action button. enabled both blocks clicks, through IconButton, and dims the tint from
 * blue to the secondary colour.
 */
@Composable
fun HeaderIcon(icon: ImageVector, contentDescription: String, enabled: Boolean = true, onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(icon, contentDescription, tint = if (enabled) Anouk.colors.blue else Anouk.colors.secondary)
    }
}

/** The badge of a non-production environment, over every screen. */
@Composable
fun BoxScope.EnvironmentBadge(environment: AppEnvironment) {
    // In Production the function returns before emitting anything, so no badge is laid out.
    if (environment == AppEnvironment.Production) return
    // align comes from the BoxScope receiver. The background sits between the two paddings, so the
    // coral pill starts 2dp below the status bar and wraps the text with 10dp by 2dp of inner
    // space.
    Text(
        environment.label.uppercase(),
        Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 2.dp)
            .background(Anouk.colors.corail, CircleShape).padding(horizontal = 10.dp, vertical = 2.dp),
        color = Color.White,
        style = AnoukType.caps(10),
    )
}

@Composable
fun SectionCaps(title: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() does not depend on the device locale, so the caps read the same on
    // every device.
    Text(title.uppercase(), modifier, color = Anouk.colors.secondary, style = AnoukType.caps())
}

// ── States ────────────────────────────────────────────────────────────────

/** A centred icon, title and message, with an optional action below. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    message: String,
    tint: Color = Anouk.colors.ink,
    action: (@Composable () -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon at 35%, the title at full strength and the message at 60% all derive from the
        // single tint.
        Icon(icon, null, Modifier.size(44.dp), tint = tint.copy(alpha = 0.35f))
        Text(title, color = tint, style = AnoukType.title(20), textAlign = TextAlign.Center)
        Text(message, color = tint.copy(alpha = 0.6f), style = AnoukType.body(15), textAlign = TextAlign.Center)
        // The Spacer adds 6dp to the column's 10dp spacing, so the action sits 16dp below the
        // message, and only when one is given.
        if (action != null) {
            Spacer(Modifier.height(6.dp))
            action()
        }
    }
}

@Composable
fun ErrorBanner(text: String, onBrand: Boolean = false) {
    // onBrand switches to white text over a 18% white fill for coloured backgrounds. Otherwise the
    // text is red over a 10% red fill.
    val color = if (onBrand) Color.White else Destructive
    Row(
        Modifier.fillMaxWidth()
            .background(color.copy(alpha = if (onBrand) 0.18f else 0.1f), RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.ErrorOutline, null, tint = color)
        Text(text, color = color, style = AnoukType.body(14, FontWeight.SemiBold))
    }
}

@Composable
fun NoticeBanner(text: String, icon: ImageVector) {
    Row(
        Modifier.fillMaxWidth().background(Anouk.colors.ciel, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = Anouk.colors.blue)
        Text(text, color = Anouk.colors.ink, style = AnoukType.body(14, FontWeight.SemiBold))
    }
}

// ── Buttons ───────────────────────────────────────────────────────────────

/** The main action: a full-width pill; [loading] shows a spinner and ignores taps. */
@Composable
fun PrimaryButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
) {
    val colors = Anouk.colors
    val (source, scale) = rememberPressScale()
    // The scale layer comes before the background, so the pill fill shrinks with the press. Clicks
    // are live only when enabled and not loading. For example, enabled = true with loading = true
    // keeps the full citron fill but ignores taps, while enabled = false shows a 45% fill.
    Row(
        modifier.fillMaxWidth().height(54.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .background(if (enabled) colors.citron else colors.citron.copy(alpha = 0.45f), CircleShape)
            .clip(CircleShape)
            .clickable(source, null, enabled = enabled && !loading, role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While loading, the spinner replaces both the icon and the title, so the pill's content
        // changes width but not height.
        if (loading) {
            CircularProgressIndicator(Modifier.size(22.dp), color = colors.inkFixed, strokeWidth = 2.5.dp)
        } else {
            icon?.let { Icon(it, null, tint = colors.inkFixed) }
            // When disabled, the title is drawn at half opacity, matching the faded fill.
            Text(title, color = colors.inkFixed.copy(alpha = if (enabled) 1f else 0.5f), style = AnoukType.button)
        }
    }
}

@Composable
fun SecondaryButton(title: String, onClick: () -> Unit) {
    // Pressable supplies the shrink feedback and removes the ripple. The 1.5dp blue outline is the
    // only surface drawn.
    Pressable(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Box(
            Modifier.fillMaxWidth().height(50.dp).border(1.5.dp, Anouk.colors.blue, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text(title, color = Anouk.colors.blue, style = AnoukType.button) }
    }
}

@Composable
fun SmallProminentButton(title: String, onClick: () -> Unit) {
    Pressable(onClick = onClick) {
        // The background is applied before the padding, so the blue pill wraps the text with 20dp
        // by 10dp of space inside the tappable area.
        Text(
            title,
            Modifier.background(Anouk.colors.blue, CircleShape).padding(horizontal = 20.dp, vertical = 10.dp),
            color = Color.White,
            style = AnoukType.body(15, FontWeight.Bold),
        )
    }
}

@Composable
fun TextLink(text: String, onClick: () -> Unit) {
    // clickable comes before the padding, so the 4dp above and below the text also respond to
    // taps.
    Text(
        text,
        Modifier.clickable(role = Role.Button, onClick = onClick).padding(vertical = 4.dp),
        color = Anouk.colors.blue,
        style = AnoukType.body(15, FontWeight.SemiBold),
    )
}

/** A filter pill with its optional count. */
@Composable
fun FilterChip(label: String, count: Int?, selected: Boolean, onClick: () -> Unit) {
    val colors = Anouk.colors
    // One colour serves both the label and the count: white on the selected blue, ink otherwise.
    val text = if (selected) Color.White else colors.ink
    // When selected, the border is drawn at alpha 0 rather than removed, so the chip keeps the
    // same size and its neighbours don't shift. The chip is announced as a tab.
    Row(
        Modifier.clip(CircleShape)
            .background(if (selected) colors.blue else colors.surface)
            .border(1.dp, colors.ink.copy(alpha = if (selected) 0f else 0.08f), CircleShape)
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = text, style = AnoukType.body(14, FontWeight.SemiBold))
        // A null count shows no number at all, while 0 is shown as "0".
        count?.let { Text("$it", color = text.copy(alpha = 0.7f), style = AnoukType.body(13, FontWeight.Bold)) }
    }
}

// ── Fields ────────────────────────────────────────────────────────────────

/** A bare text field with a placeholder; the caller draws what surrounds it. */
@Composable
fun PlainField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = AnoukType.body(17),
    textColor: Color = Anouk.colors.ink,
    placeholderColor: Color = Anouk.colors.secondary,
    cursor: Color = Anouk.colors.blue,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: () -> Unit = {},
    isPassword: Boolean = false,
) {
    // The field is always single line, and every keyboard action, whatever imeAction is set, calls
    // onImeAction. textColor overrides any colour already in textStyle.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = textStyle.copy(color = textColor),
        singleLine = true,
        cursorBrush = SolidColor(cursor),
        keyboardOptions = KeyboardOptions(capitalization = capitalization, keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onImeAction() }),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        decorationBox = { field ->
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                // The placeholder appears only while the value is empty and is drawn under the
                // field in the same Box. It uses textStyle, so it keeps the field's alignment,
                // such as the end alignment FormField sets, while its colour comes from
                // placeholderColor.
                if (value.isEmpty()) Text(placeholder, Modifier.fillMaxWidth(), color = placeholderColor, style = textStyle)
                field()
            }
        },
    )
}

/** The search field of the top bar, with its clear button. */
@Composable
fun SearchBar(
    placeholder: String,
    value: String,
    onChange: (String) -> Unit,
    focus: FocusRequester,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier.height(48.dp).glass(CircleShape).padding(start = 14.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, tint = Anouk.colors.secondary)
        // focusRequester lets the caller move focus into the field. onImeAction is not passed, so
        // the search key runs only the default empty action.
        PlainField(value, onChange, placeholder, Modifier.weight(1f).focusRequester(focus), imeAction = ImeAction.Search)
        // Clearing sends an empty string through onChange. Once the caller passes that value back,
        // the clear button disappears and the placeholder returns.
        if (value.isNotEmpty()) IconButton(onClick = { onChange("") }, content = ComponentsComposables.clearSearchIcon)
    }
}

// ── Forms ─────────────────────────────────────────────────────────────────

/** A group of rows on one surface, with an optional header above and footer below. */
@Composable
fun FormSection(header: String? = null, footer: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        header?.let { SectionCaps(it, Modifier.padding(start = 16.dp)) }
        // The clip comes before the background, so the rows' ripples and fills are cut to the 16dp
        // rounded corners.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Anouk.colors.surface),
            content = content,
        )
        footer?.let {
            Text(it, Modifier.padding(horizontal = 16.dp), color = Anouk.colors.secondary, style = AnoukType.body(13))
        }
    }
}

@Composable
fun FormDivider() {
    // The 16dp start inset matches the rows' horizontal padding, so the line starts under the text
    // rather than at the surface edge.
    HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Anouk.colors.ink.copy(alpha = 0.12f))
}

/** A text row of a form: the label is the placeholder, or sits before the field with a [placeholder]. */
@Composable
fun FormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Sentences,
    secure: Boolean = false,
) {
    // There are two layouts. With label = "Nom" and no placeholder, "Nom" appears inside the empty
    // field, aligned to the start. With placeholder = "Requis", "Nom" sits before the field and
    // "Requis" fills it, aligned to the end.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (placeholder != null) Text(label, color = Anouk.colors.ink, style = AnoukType.body(16))
        // The label is always set as the content description, so screen readers get it even when
        // it shows only as a placeholder that vanishes once text is typed.
        PlainField(
            value, onValueChange, placeholder ?: label,
            Modifier.weight(1f).semantics { contentDescription = label },
            textStyle = AnoukType.body(16).copy(textAlign = if (placeholder != null) TextAlign.End else TextAlign.Start),
            keyboardType = keyboardType,
            capitalization = capitalization,
            isPassword = secure,
        )
    }
}

/** A row that shows a label and its value. */
@Composable
fun LabeledRow(label: String, value: String) {
    // The label is measured first, and the weighted value takes what is left, so a long label
    // squeezes the end-aligned value.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Anouk.colors.ink, style = AnoukType.body(16))
        Text(value, Modifier.weight(1f), color = Anouk.colors.secondary, style = AnoukType.body(16), textAlign = TextAlign.End)
    }
}

/** One choice of a list: a check marks the selected one. */
@Composable
fun FormChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // clickable comes before heightIn and padding, so the whole 50dp row, padding included, is
    // tappable. It is announced as a radio button.
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.RadioButton, onClick = onClick)
            .heightIn(min = 50.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = Anouk.colors.ink, style = AnoukType.body(16))
        // Only the selected row shows the check, and the check carries "Choisi" for screen
        // readers.
        if (selected) Icon(Icons.Filled.CheckCircle, "Choisi", tint = Anouk.colors.blue)
    }
}

/** A tappable row of a form, in [color], with an optional icon and trailing mark. */
@Composable
fun FormButtonRow(
    title: String,
    icon: ImageVector? = null,
    color: Color = Anouk.colors.blue,
    trailing: @Composable () -> Unit = ComponentsComposables.emptyContent,
    onClick: () -> Unit,
) {
    // As in FormChoiceRow, the whole padded row is the tap target. Both the icon and the title
    // take color, which defaults to blue.
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 50.dp).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { Icon(it, null, tint = color) }
        Text(title, Modifier.weight(1f), color = color, style = AnoukType.body(16, FontWeight.SemiBold))
        trailing()
    }
}

// ── Sheets and dialogs ────────────────────────────────────────────────────

/**
 * A bottom sheet with a title bar: a close button, or "Annuler" and the [confirm] action when
 * there is one. Without [interactiveDrag] a swipe does not dismiss it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Sheet(
    title: String,
    onClose: () -> Unit,
    confirm: SheetConfirm? = null,
    interactiveDrag: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // skipPartiallyExpanded opens the sheet fully. When interactiveDrag is false, any change to
    // Hidden is refused. For example, a swipe down then leaves the sheet open, while changes to
    // other states still pass.
    val state = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { interactiveDrag || it != SheetValue.Hidden },
    )
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = state,
        containerColor = Anouk.colors.paper,
        dragHandle = null,
    ) {
        Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both the close icon and "Annuler" only call onClose, and the sheet leaves the
            // closing to the caller.
            if (confirm == null) IconButton(onClick = onClose, content = ComponentsComposables.closeIcon)
            else TextButton(onClick = onClose, content = ComponentsComposables.cancelLabel)
            Text(
                title, Modifier.weight(1f), color = Anouk.colors.ink,
                style = AnoukType.body(17, FontWeight.Bold), textAlign = TextAlign.Center, maxLines = 1,
            )
            // Without a confirm action, a 48dp spacer balances the close button, so the weighted
            // title stays centred. When the confirm is busy, a spinner replaces its button, so it
            // cannot be tapped twice.
            if (confirm == null) Spacer(Modifier.width(48.dp))
            else if (confirm.busy) CircularProgressIndicator(Modifier.padding(horizontal = 20.dp).size(22.dp), strokeWidth = 2.5.dp)
            else TextButton(onClick = confirm.action, enabled = confirm.enabled) {
                Text(confirm.label, style = AnoukType.body(16, FontWeight.Bold))
            }
        }
        // verticalScroll comes before the paddings, so the padding scrolls with the content.
        // navigationBarsPadding keeps the last item above the navigation bar.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 24.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            content = content,
        )
    }
}

/** Asks before an action; [destructive] paints the confirmation red. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    destructive: Boolean = true,
    dismissLabel: String = "Annuler",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm button calls onDismiss before onConfirm, so the dialog is closed before the
    // action runs. A tap outside or the dismiss button calls only onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Anouk.colors.surface,
        title = { Text(title, color = Anouk.colors.ink, style = AnoukType.body(18, FontWeight.Bold)) },
        text = { Text(message, color = Anouk.colors.ink, style = AnoukType.body(15)) },
        confirmButton = {
            TextButton(onClick = { onDismiss(); onConfirm() }) {
                Text(confirmLabel, color = if (destructive) Destructive else Anouk.colors.blue, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismissLabel, color = Anouk.colors.blue) } },
    )
}

/** A list of choices; picking one runs it and closes the dialog. */
@Composable
fun ChoiceDialog(title: String, message: String, options: List<Pair<String, () -> Unit>>, onDismiss: () -> Unit) {
    // Each option dismisses and then runs its own action, in the order of the list. The confirm
    // slot holds only a cancel button that calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Anouk.colors.surface,
        title = { Text(title, color = Anouk.colors.ink, style = AnoukType.body(18, FontWeight.Bold)) },
        text = {
            Column {
                Text(message, color = Anouk.colors.ink, style = AnoukType.body(15))
                // Pairs are destructured into a label and an action. Two options with the same
                // label both appear.
                options.forEach { (label, action) ->
                    TextButton(onClick = { onDismiss(); action() }, Modifier.fillMaxWidth()) {
                        Text(label, Modifier.fillMaxWidth(), color = Anouk.colors.blue, style = AnoukType.body(16, FontWeight.SemiBold))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = ComponentsComposables.cancelLabel) },
    )
}

// ── Cabinet ───────────────────────────────────────────────────────────────

/** The cabinet's logo in a circle of [side], or the building glyph without one. */
@Composable
fun CabinetLogo(cabinet: Me.Cabinet, side: Dp) {
    // A side of 40dp gives an 18dp building icon, which is 45% of the side. The same glyph serves
    // as the no-URL fallback, the loading view and the error view.
    val glyph: @Composable () -> Unit = {
        Box(Modifier.size(side), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Apartment, null, Modifier.size(side * 0.45f), tint = Anouk.colors.blue)
        }
    }
    // A null logoUrl draws the glyph with no image request. Otherwise the loading and error slots
    // show the glyph too, so a failed fetch looks the same as having no logo.
    if (cabinet.logoUrl == null) glyph()
    else SubcomposeAsyncImage(
        model = cabinet.logoUrl,
        contentDescription = cabinet.name,
        modifier = Modifier.size(side).clip(CircleShape),
        loading = { glyph() },
        error = { glyph() },
    )
}
