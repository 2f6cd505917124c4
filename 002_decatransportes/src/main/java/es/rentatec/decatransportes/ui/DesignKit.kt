/*
 * Holds the colour tokens and the small Compose building blocks that the screens share: fields,
 * pickers, headers, cards, pills, empty states, scrolling containers and the form dialog. Many
 * signatures accept alternative parameter names and resolve them by precedence before calling one
 * implementation, chiefly PremiumTextField, SimplePicker or FormDialogFrame. Tone names given as
 * strings go through toneColors, so guidance cards and status pills share colours. The scrolling
 * containers draw the same blue bar through KitScrollbar, and the dialog sizes itself from
 * currentDialogViewport.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.DirectionsBus
import androidx.compose.material.icons.rounded.FactCheck
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/*
 * The shared design kit of the desktop screens: colour tokens and the small components that the
 * screens of all three parts call. Written from those callers; the palette follows the one the
 * entry screens already use.
 */

// Colour tokens. Their second spellings, used by some screens, are in DesignKitAliases.kt. The
// entry screens' palette (EntryVisuals.kt) already holds five of them.
val brandInk = EntryInk
/**
 * Tokens without an entry-screen counterpart are plain ARGB literals; those assigned from Entry*
 * values change with that palette.
 */
val brandNavy = Color(0xFF14283F)
val brandNavySoft = Color(0xFF2A4A6E)
val brandBlue = EntryPrimary
val brandBlueDark = Color(0xFF0B4DB8)
val brandCyan = Color(0xFF45D8EF)
val textMuted = EntryMuted
val textDark = Color(0xFF111827)
val borderSoft = EntryBorder
val appBackground = EntryBackground
val brandSurface = Color.White
val softBlue = Color(0xFFEBF2FF)
val softRed = Color(0xFFFEF3F2)
val softGreen = Color(0xFFE6F5EE)
val softAmber = Color(0xFFFFF3DA)
val gold = Color(0xFFC48A16)
val alertRed = Color(0xFFB42318)
val VultorGreen = Color(0xFF16794A)

// Font family of the program's text; the default until a theme provides another.
val LocalAppFontFamily = staticCompositionLocalOf<FontFamily> { FontFamily.Default }

/**
 * Text colours used only by toneColors for the success and warning tones; the danger and info
 * tones reuse alertRed and brandBlueDark.
 */
private val successInk = Color(0xFF147A4B)
private val warningInk = Color(0xFF8A5B12)

// Background and text colour of a tone named by the callers: info, success, warning, danger.
private fun toneColors(tone: String): Pair<Color, Color> = when (tone.lowercase()) {
    "success", "ok" -> softGreen to successInk
    "warning", "warn" -> softAmber to warningInk
    "danger", "error" -> softRed to alertRed
    "info" -> softBlue to brandBlueDark
    else -> appBackground to textMuted
}

/**
 * One colour set for the outlined fields of the kit (text fields, the search field and pickers):
 * blue when focused, a soft border otherwise, and a white container in both states.
 */
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = brandBlue,
    unfocusedBorderColor = borderSoft,
    focusedLabelColor = brandBlue,
    unfocusedLabelColor = textMuted,
    focusedTextColor = brandInk,
    unfocusedTextColor = brandInk,
    unfocusedContainerColor = Color.White,
    focusedContainerColor = Color.White,
)

/**
 * The text field that most others delegate to. Alternative names collapse by precedence:
 * placeholder, then hint, then leading; and supportingText, then helperText, then support. A
 * non-editable field is passed on as disabled, so it is also greyed out. Setting lines fixes the
 * height: lines = 4 turns singleLine off and sets both minLines and maxLines to 4.
 */
@Composable
fun PremiumTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    supportingText: String? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    enabled: Boolean = true,
    editable: Boolean = true,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    lines: Int? = null,
    hint: String? = null,
    leading: String? = null,
    helperText: String? = null,
    support: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    val shownPlaceholder = placeholder ?: hint ?: leading
    val shownSupport = supportingText ?: helperText ?: support
    // maxLines never falls below minLines: with singleLine off, maxLines = 2 and minLines = 3 give
    // 3 and 3.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled && editable,
        label = { Text(label) },
        placeholder = shownPlaceholder?.let { { Text(it, color = textMuted.copy(alpha = 0.7f)) } },
        supportingText = shownSupport?.let { { Text(it, color = textMuted, fontSize = 11.sp) } },
        leadingIcon = leadingIcon,
        singleLine = singleLine && lines == null,
        minLines = lines ?: minLines,
        maxLines = lines ?: maxOf(maxLines, minLines),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(12.dp),
        colors = fieldColors(),
    )
}

/**
 * A full-width variant for callers that pass the value, the handler, the label and a required
 * leading icon.
 */
@Composable
fun PremiumTextField(
    value: String,
    onValue: (String) -> Unit,
    label: String,
    leadingIcon: @Composable () -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
) = PremiumTextField(value, onValue, label, Modifier.fillMaxWidth(), keyboardType = keyboardType, leadingIcon = leadingIcon)

/**
 * A blank placeholder becomes null, so no placeholder slot is drawn.
 */
@Composable
fun LabeledTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
) = PremiumTextField(value, onValueChange, label, Modifier.fillMaxWidth(), placeholder.ifBlank { null }, keyboardType = keyboardType)

// Dates and times are typed as ISO text (2025-03-14, 08:30), the form the services store.
@Composable
fun ServiceDateField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) =
    PremiumTextField(value, onValueChange, label, modifier, "AAAA-MM-DD")

/**
 * The fifth argument lands in placeholder, so "HH:MM" shows as the hint while the field is empty.
 */
@Composable
fun ServiceTimeField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) =
    PremiumTextField(value, onValueChange, label, modifier, "HH:MM")

/**
 * Two name pairs for one field: query and onQueryChange default to value and onValueChange, so
 * callers may use either pair. The field shows query and reports changes to onQueryChange.
 */
@Composable
fun SearchField(
    value: String = "",
    onValueChange: (String) -> Unit = {},
    placeholder: String = "",
    modifier: Modifier = Modifier,
    query: String = value,
    onQueryChange: (String) -> Unit = onValueChange,
) {
    // The «Limpiar» button appears only while the query is non-empty, and it clears the query by
    // sending an empty string to onQueryChange.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier,
        placeholder = { Text(placeholder, color = textMuted.copy(alpha = 0.75f), maxLines = 1) },
        leadingIcon = { Icon(Icons.Rounded.Search, null, tint = textMuted) },
        trailingIcon = if (query.isNotEmpty()) {
            { TextButton({ onQueryChange("") }) { Text("Limpiar", color = brandBlue, fontSize = 11.sp) } }
        } else null,
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = fieldColors(),
    )
}

/**
 * A read-only field that opens a menu. options, entries and drivers are one list under three
 * names, each defaulting to the one before it, and drivers is the list actually shown. labelFor
 * likewise defaults to optionLabel.
 */
@Composable
fun <T> SimplePicker(
    label: String,
    options: List<T> = emptyList(),
    selected: T?,
    optionLabel: (T) -> String = { it.toString() },
    onSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    placeholder: String = "",
    helper: String? = null,
    fallbackLabel: String? = null,
    emptyText: String? = null,
    compact: Boolean = false,
    entries: List<T> = options,
    drivers: List<T> = entries,
    labelFor: (T) -> String = optionLabel,
) {
    // Whether the menu is open; remembered per picker across recompositions.
    var open by remember { mutableStateOf(false) }
    // The field shows the chosen item's label; failing that, emptyText when there are no items and
    // one was given; otherwise fallbackLabel, then placeholder.
    val shown = when {
        selected != null -> labelFor(selected)
        drivers.isEmpty() && emptyText != null -> emptyText
        else -> fallbackLabel ?: placeholder
    }
    // With no items the click layer is disabled, so an empty picker never opens.
    Box(modifier) {
        OutlinedTextField(
            value = shown,
            onValueChange = {},
            readOnly = true,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
            label = if (compact && label.isBlank()) null else ({ Text(label) }),
            supportingText = helper?.let { { Text(it, color = textMuted, fontSize = 11.sp) } },
            trailingIcon = { Icon(Icons.Rounded.ArrowDropDown, null, tint = if (enabled) brandBlue else textMuted) },
            singleLine = true,
            textStyle = androidx.compose.ui.text.TextStyle(fontSize = if (compact) 13.sp else 15.sp),
            shape = RoundedCornerShape(12.dp),
            colors = fieldColors(),
        )
        // A transparent layer takes the click, because the read-only field would keep it.
        Box(Modifier.matchParentSize().clickable(enabled = enabled && drivers.isNotEmpty()) { open = true })
        // Choosing an item closes the menu first and then reports the item.
        DropdownMenu(open, { open = false }) {
            drivers.forEach { option ->
                DropdownMenuItem(text = { Text(labelFor(option)) }, onClick = { open = false; onSelected(option) })
            }
        }
    }
}

/**
 * Shorthand that fills the width and keeps every other default.
 */
@Composable
fun <T> SimplePicker(label: String, options: List<T>, selected: T?, optionLabel: (T) -> String, onSelected: (T) -> Unit) =
    SimplePicker(label, options, selected, optionLabel, onSelected, Modifier.fillMaxWidth())

// Options given as key to label: the key of the chosen entry is handed on.
@Composable
fun Dropdown(
    label: String,
    selected: String,
    options: List<Pair<String, String>>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onSelect: (String) -> Unit,
) = SimplePicker(
    label, options, options.firstOrNull { it.first == selected }, { it.second }, { onSelect(it.first) }, modifier, enabled,
    placeholder = selected, compact = true,
)

// Options given as labels: the chosen label is handed on.
@Composable
fun Dropdown(
    label: String,
    selected: String,
    options: Collection<String>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onSelect: (String) -> Unit,
) = SimplePicker(label, options.toList(), selected, { it }, onSelect, modifier, enabled)

// Colours and elevation of the plain white cards.
@Composable
fun cardColors() = CardDefaults.cardColors(containerColor = Color.White, contentColor = brandInk)

/**
 * One dp of elevation for cards built on the Material card defaults.
 */
@Composable
fun softShadow() = CardDefaults.cardElevation(defaultElevation = 1.dp)

/**
 * A white rounded surface with a soft border; its content is laid out as a padded column with 10
 * dp between children.
 */
@Composable
fun SectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, borderSoft),
        shadowElevation = 1.dp,
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

/**
 * Title and subtitle take the remaining width, which pushes the optional action row to the right
 * edge; a blank subtitle is not drawn.
 */
@Composable
fun PageHeader(title: String, subtitle: String, action: (@Composable RowScope.() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = brandNavy, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            if (subtitle.isNotBlank()) Text(subtitle, color = textMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        }
        if (action != null) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), content = action)
    }
}

/**
 * Title over subtitle, both always drawn, one size smaller than PageHeader.
 */
@Composable
fun ErpSectionHeading(title: String, subtitle: String) {
    Column {
        Text(title, color = brandNavy, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = textMuted, fontSize = 12.sp)
    }
}

/**
 * The number sits in a 34 dp soft-blue square to the left of the title and subtitle.
 */
@Composable
fun FormSectionHeader(number: String, title: String, subtitle: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(34.dp).background(softBlue, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            Text(number, color = brandBlue, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = brandNavy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = textMuted, fontSize = 12.sp)
        }
    }
}

/**
 * Same text layout as ErpSectionHeading, with extra space above and below for stepped forms.
 */
@Composable
fun StepTitle(title: String, subtitle: String) {
    Column(Modifier.padding(top = 8.dp, bottom = 4.dp)) {
        Text(title, color = brandNavy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = textMuted, fontSize = 12.sp)
    }
}

/**
 * Alternative names resolve by precedence: variant, then style, then tone for the colours;
 * message, then text, then body for the text. A blank title or text is skipped, so the card can
 * show either one alone.
 */
@Composable
fun GuidanceCard(
    title: String,
    body: String = "",
    modifier: Modifier = Modifier,
    tone: String = "info",
    message: String? = null,
    text: String? = null,
    variant: String? = null,
    style: String? = null,
) {
    // Tone names are case-insensitive, and an unknown tone gets the neutral background with muted
    // text.
    val (container, ink) = toneColors(variant ?: style ?: tone)
    Column(
        modifier.background(container, RoundedCornerShape(14.dp)).border(1.dp, ink.copy(alpha = 0.18f), RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (title.isNotBlank()) Text(title, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        val shown = message ?: text ?: body
        if (shown.isNotBlank()) Text(shown, color = brandInk, fontSize = 12.sp, lineHeight = 17.sp)
    }
}

/**
 * text defaults to label, so callers may pass either. The default tone "neutral" matches no case
 * in toneColors and falls to the neutral colours. The 999 dp radius rounds both ends fully
 * whatever the text length.
 */
@Composable
fun ErpStatusPill(label: String = "", tone: String = "neutral", text: String = label) {
    val (container, ink) = toneColors(tone)
    Text(
        text,
        color = ink,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.background(container, RoundedCornerShape(999.dp)).padding(horizontal = 9.dp, vertical = 3.dp),
    )
}

/**
 * A positive flag maps to the green success tone, and anything else maps to neutral.
 */
@Composable
fun StatusBadge(text: String, positive: Boolean) = ErpStatusPill(text, if (positive) "success" else "neutral")

/**
 * The value is kept to one line with an ellipsis, so long figures do not make the card taller; a
 * null or blank subtitle is left out.
 */
@Composable
fun MetricCard(title: String, value: String, subtitle: String? = null, modifier: Modifier = Modifier) {
    Surface(modifier, shape = RoundedCornerShape(14.dp), color = Color.White, border = BorderStroke(1.dp, borderSoft)) {
        Column(Modifier.padding(14.dp)) {
            Text(title, color = textMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(value, color = brandNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = textMuted, fontSize = 11.sp)
        }
    }
}

/**
 * Each pair is shown value first, in bold, followed by its label.
 */
@Composable
fun CompactSummaryStrip(entries: List<Pair<String, String>>, modifier: Modifier = Modifier) {
    Row(
        modifier.background(Color.White, RoundedCornerShape(12.dp)).border(1.dp, borderSoft, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        entries.forEach { (label, value) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(value, color = brandNavy, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(6.dp))
                Text(label, color = textMuted, fontSize = 12.sp)
            }
        }
    }
}

// A cell of a table row in the operations lists.
@Composable
fun OpsCell(text: String, modifier: Modifier = Modifier, bold: Boolean = false, highlight: Boolean = false, alignEnd: Boolean = false) {
    // Highlight both colours the text blue and makes it bold. Every cell is a single line with an
    // ellipsis, so table rows keep their height.
    Text(
        text,
        modifier.padding(horizontal = 7.dp),
        color = if (highlight) brandBlue else brandNavy,
        fontSize = 12.sp,
        fontWeight = if (bold || highlight) FontWeight.Bold else FontWeight.Normal,
        textAlign = if (alignEnd) TextAlign.End else TextAlign.Start,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

// A small text action of a row in the operations lists.
@Composable
fun OpsRowAction(label: String, onClick: () -> Unit, danger: Boolean = false, modifier: Modifier = Modifier) {
    // Danger actions are red and the others blue; the small padding keeps the button compact
    // inside a table row.
    TextButton(onClick, modifier, contentPadding = PaddingValues(horizontal = 7.dp, vertical = 2.dp)) {
        Text(label, color = if (danger) alertRed else brandBlue, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * The same action with the click handler last, so callers can pass it as a trailing lambda.
 */
@Composable
fun OpsRowAction(label: String, danger: Boolean = false, modifier: Modifier = Modifier, onClick: () -> Unit) =
    OpsRowAction(label, onClick, danger, modifier)

/**
 * The key picks the icon: "calendar" and "dispatch" have their own icons, and any other key gets
 * the bus.
 */
@Composable
fun ErpQuickAction(key: String, title: String, subtitle: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val icon: ImageVector = when (key) {
        "calendar" -> Icons.Rounded.CalendarMonth
        "dispatch" -> Icons.Rounded.FactCheck
        else -> Icons.Rounded.DirectionsBus
    }
    Row(
        modifier.background(softBlue, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = brandBlue, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, color = brandNavy, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = textMuted, fontSize = 11.sp)
        }
    }
}

/**
 * The action button is drawn only when both a non-blank label and a handler are given.
 */
@Composable
fun ErpEmptyState(title: String, message: String, modifier: Modifier = Modifier, actionLabel: String = "", onAction: (() -> Unit)? = null) {
    Column(
        modifier.background(Color.White, RoundedCornerShape(14.dp)).border(1.dp, borderSoft, RoundedCornerShape(14.dp)).padding(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = brandNavy, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(message, color = textMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
        if (actionLabel.isNotBlank() && onAction != null) TextButton(onAction) { Text(actionLabel, color = brandBlue) }
    }
}

/**
 * Like ErpEmptyState but without the card frame and with an icon on top; the same rule applies to
 * the action.
 */
@Composable
fun EmptyState(icon: ImageVector, title: String, message: String, actionLabel: String = "", onAction: (() -> Unit)? = null) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 28.dp, horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, null, tint = brandBlue, modifier = Modifier.size(34.dp))
        Text(title, color = brandNavy, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(message, color = textMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
        if (actionLabel.isNotBlank() && onAction != null) TextButton(onAction) { Text(actionLabel, color = brandBlue) }
    }
}

/**
 * Reorders the arguments for callers that pass the icon last.
 */
@Composable
fun EmptyState(title: String, message: String, icon: ImageVector) = EmptyState(icon, title, message)

// A short advice line with the info look.
@Composable
fun AdviceCard(text: String) = GuidanceCard("", text, Modifier.fillMaxWidth())

// The program's brand mark with a label; the entry screens draw it as VultorEntryBrand.
@Composable
fun RentaTecBrand(label: String, compact: Boolean = false, light: Boolean = false) =
    VultorEntryBrand(moduleLabel = label, dark = light, compact = compact)

// Window size as dialogs see it; the flags mark the heights where dialogs shrink their padding.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun currentDialogViewport(): DialogViewport {
    // The container size is in pixels; it is converted to dp with the current density.
    val size = LocalWindowInfo.current.containerSize
    val density = LocalDensity.current
    // A size of zero, as when the window has not yet been measured, falls back to 1280 × 800 dp.
    val width = if (size.width > 0) with(density) { size.width.toDp() } else 1280.dp
    val height = if (size.height > 0) with(density) { size.height.toDp() } else 800.dp
    // Example: a window 700 dp tall is compact but not very compact, while one 560 dp tall is
    // both.
    return DialogViewport(width, height, compactHeight = height < 760.dp, veryCompactHeight = height < 600.dp)
}

/**
 * Returns the same value as currentDialogViewport, read afresh on each call.
 */
@Composable
internal fun rememberDialogViewport(): DialogViewport = currentDialogViewport()

/**
 * Copies the platform scrollbar style and changes only colours and thickness: half-transparent
 * blue at rest, solid blue on hover, 7 dp wide.
 */
@Composable
private fun kitScrollbarStyle() = LocalScrollbarStyle.current.copy(
    unhoverColor = brandBlue.copy(alpha = 0.45f),
    hoverColor = brandBlue,
    thickness = 7.dp,
)

// The scroll bar at the right side of a scrolling box. Its own box only matches the parent's
// size, so the bar never makes the box taller than its content.
@Composable
private fun BoxScope.KitScrollbar(adapter: ScrollbarAdapter) {
    Box(Modifier.matchParentSize()) {
        VerticalScrollbar(adapter, Modifier.align(Alignment.CenterEnd).fillMaxHeight(), style = kitScrollbarStyle())
    }
}

// A column that scrolls within maxHeight, with the blue scroll bar at its side.
@Composable
fun DialogScrollArea(
    maxHeight: Dp = Dp.Unspecified,
    modifier: Modifier = Modifier,
    preferScrollableWhenShort: Boolean = false,
    height: Dp = maxHeight,
    maxBodyHeight: Dp = height,
    content: @Composable ColumnScope.() -> Unit,
) {
    // maxHeight, height and maxBodyHeight are one limit under three names; the default
    // Dp.Unspecified leaves the height unbounded.
    val state = rememberScrollState()
    Box(modifier.heightIn(max = maxBodyHeight)) {
        // The column reserves 12 dp at its right for the bar once the content can scroll, or
        // always when preferScrollableWhenShort is set, so that text does not run under the bar.
        Column(
            Modifier.verticalScroll(state).padding(end = if (preferScrollableWhenShort || state.maxValue > 0) 12.dp else 0.dp),
            content = content,
        )
        KitScrollbar(rememberScrollbarAdapter(state))
    }
}

@Composable
fun ScrollablePage(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The background sits on the outer box and the padding inside the scrolling column, so the
    // padding scrolls with the content.
    val state = rememberScrollState()
    Box(modifier.background(appBackground)) {
        Column(Modifier.fillMaxWidth().verticalScroll(state).padding(horizontal = 24.dp, vertical = 20.dp), content = content)
        KitScrollbar(rememberScrollbarAdapter(state))
    }
}

// The list scope comes both as receiver and as argument: some callers name it, others use this.
@Composable
fun ScrollableLazyColumn(
    modifier: Modifier = Modifier,
    spacing: Dp = 8.dp,
    padding: Dp = 0.dp,
    content: LazyListScope.(LazyListScope) -> Unit,
) {
    // The list keeps a fixed 10 dp right inset for the bar whether or not it scrolls.
    val state = rememberLazyListState()
    Box(modifier) {
        LazyColumn(
            Modifier.fillMaxWidth().padding(end = 10.dp),
            state = state,
            contentPadding = PaddingValues(padding),
            verticalArrangement = Arrangement.spacedBy(spacing),
        ) { content(this) }
        KitScrollbar(rememberScrollbarAdapter(state))
    }
}

// The form dialog of the screens. The callers name its parts in several ways; each group of
// names below is one part: the eyebrow badge, the confirm label, its enabled flag, the confirm
// action and the footer note.
@Composable
fun PremiumFormDialog(
    title: String = "",
    subtitle: String? = null,
    badge: String? = null,
    confirmText: String? = null,
    confirmEnabled: Boolean = true,
    onConfirm: () -> Unit = {},
    onDismiss: () -> Unit = {},
    note: String? = null,
    heading: String? = null,
    description: String? = null,
    message: String? = null,
    sectionTitle: String? = null,
    category: String? = null,
    kicker: String? = null,
    countLabel: String? = null,
    contextLabel: String? = null,
    eyebrow: String? = null,
    sectionLabel: String? = null,
    saveLabel: String? = null,
    confirmLabel: String? = null,
    actionLabel: String? = null,
    primaryLabel: String? = null,
    submitLabel: String? = null,
    saveEnabled: Boolean? = null,
    canConfirm: Boolean? = null,
    enabled: Boolean? = null,
    canSave: Boolean? = null,
    primaryEnabled: Boolean? = null,
    submitEnabled: Boolean? = null,
    onSave: (() -> Unit)? = null,
    onPrimary: (() -> Unit)? = null,
    onSubmit: (() -> Unit)? = null,
    helper: String? = null,
    notice: String? = null,
    helperText: String? = null,
    uncertainDataMessage: String? = null,
    destructive: Boolean = false,
    saving: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) = FormDialogFrame(
    title = heading ?: title,
    subtitle = listOfNotNull(subtitle, description, message).filter { it.isNotBlank() }.joinToString("\n"),
    badge = badge ?: sectionTitle ?: category ?: kicker ?: countLabel ?: contextLabel ?: eyebrow ?: sectionLabel,
    confirmText = confirmText ?: saveLabel ?: confirmLabel ?: actionLabel ?: primaryLabel ?: submitLabel ?: "Guardar",
    confirmEnabled = saveEnabled ?: canConfirm ?: enabled ?: canSave ?: primaryEnabled ?: submitEnabled ?: confirmEnabled,
    onConfirm = onSave ?: onPrimary ?: onSubmit ?: onConfirm,
    onDismiss = onDismiss,
    note = note ?: helper ?: notice ?: helperText ?: uncertainDataMessage,
    destructive = destructive,
    saving = saving,
    content = content,
)

/**
 * The minimal form: no badge, a confirm button labelled «Guardar» that is always enabled, no
 * footer note, and never destructive or saving. The long overload above resolves its alternative
 * names with the first non-null value winning, and joins the non-blank subtitle, description and
 * message with line breaks.
 */
@Composable
fun PremiumFormDialog(
    title: String,
    subtitle: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) = FormDialogFrame(title, subtitle, null, "Guardar", true, onConfirm, onDismiss, null, false, false, content)

/**
 * The icon string is shown as the uppercase badge, and footerNote becomes the note below the body.
 */
@Composable
fun PremiumFormDialog(
    title: String,
    subtitle: String,
    icon: String,
    actionText: String,
    actionEnabled: Boolean,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
    footerNote: String,
    destructive: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) = FormDialogFrame(title, subtitle, icon, actionText, actionEnabled, onAction, onDismiss, footerNote, destructive, false, content)

/**
 * Draws every form dialog: the badge, title, subtitle, scrolling body, optional note and progress
 * bar, then «Cancelar» and the confirm button at the right.
 */
@Composable
private fun FormDialogFrame(
    title: String,
    subtitle: String,
    badge: String?,
    confirmText: String,
    confirmEnabled: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    note: String?,
    destructive: Boolean,
    saving: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    val viewport = currentDialogViewport()
    // The platform default width is turned off so that the surface below sets the width: 92 % of
    // the space, up to 680 dp, and no taller than the window.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            Modifier.widthIn(max = 680.dp).fillMaxWidth(0.92f).heightIn(max = viewport.height).padding(vertical = 16.dp),
            shape = RoundedCornerShape(if (viewport.compactHeight) 16.dp else 20.dp),
            color = Color.White,
            shadowElevation = 8.dp,
        ) {
            // Windows under 760 dp tall get less padding and smaller corners.
            Column(Modifier.padding(if (viewport.compactHeight) 18.dp else 24.dp)) {
                // A null or blank badge leaves no gap at the top.
                if (!badge.isNullOrBlank()) {
                    Text(badge.uppercase(), color = brandBlue, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    Spacer(Modifier.size(6.dp))
                }
                Text(title, color = brandNavy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                if (subtitle.isNotBlank()) Text(subtitle, color = textMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                Spacer(Modifier.size(14.dp))
                // The body takes the height left by the title, the note and the buttons, so they stay in view.
                DialogScrollArea(modifier = Modifier.weight(1f, fill = false)) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
                }
                if (!note.isNullOrBlank()) {
                    Spacer(Modifier.size(12.dp))
                    Text(
                        note,
                        color = textMuted,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                        modifier = Modifier.fillMaxWidth().background(appBackground, RoundedCornerShape(10.dp)).padding(10.dp),
                    )
                }
                // While saving, a progress bar shows, and both buttons stay disabled until the
                // save ends.
                if (saving) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 10.dp), color = brandBlue)
                Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onDismiss, enabled = !saving) { Text("Cancelar", color = textMuted) }
                    Spacer(Modifier.width(8.dp))
                    // The button is red for destructive actions and brand blue otherwise.
                    Button(
                        onConfirm,
                        enabled = confirmEnabled && !saving,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = if (destructive) alertRed else brandBlue),
                    ) { Text(confirmText, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}
