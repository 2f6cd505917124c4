/*
 * Builds the desktop Compose entry screens: a module chooser that offers two workspaces as
 * clickable cards, a frame that hosts a chosen module under a header with a back button, and a
 * login hero banner. ModuleChooser and ModuleEntryFrame both wrap their content in
 * VultorEntryTheme, so the palette defined at the top reaches every Material component below them.
 * The chooser measures its window with BoxWithConstraints and passes width and height flags down
 * to the header, the scrollable column and the cards, which pick their sizes and layouts from
 * them. Clicking a card hands a ProductModule back through onChoose, and the frame reports going
 * back through onBackToChooser. Artwork is read from the classpath and cached per resource name by
 * rememberEntryArtwork.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.TextButton
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.util.ProductModule

/**
 * Palette shared with the rest of the package through internal visibility; the theme below maps
 * these onto Material color roles, and components in this file also use them directly.
 */
internal val EntryInk = Color(0xFF102038)
internal val EntryMuted = Color(0xFF63738A)
internal val EntryPrimary = Color(0xFF1565E8)
internal val EntryBorder = Color(0xFFDFE6EF)
internal val EntryBackground = Color(0xFFF3F6FA)
/**
 * Accents used only in this file: EntryCyan for the dark-mode tag and the hero highlights,
 * EntryFreight as the goods card accent, and EntrySoftBlue as the primary container.
 */
private val EntryCyan = Color(0xFF45D8EF)
private val EntryFreight = Color(0xFF086C83)
private val EntrySoftBlue = Color(0xFFEBF2FF)

/**
 * Starts from whatever color scheme is in effect and overrides only the listed roles, so any role
 * not named here keeps the value of the enclosing theme. Typography and shapes are inherited
 * unchanged.
 */
@Composable
internal fun VultorEntryTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(
            primary = EntryPrimary,
            onPrimary = Color.White,
            primaryContainer = EntrySoftBlue,
            onPrimaryContainer = Color(0xFF144EA5),
            secondary = EntryInk,
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFEAF3F7),
            onSecondaryContainer = Color(0xFF0B536A),
            background = EntryBackground,
            onBackground = EntryInk,
            surface = Color.White,
            onSurface = EntryInk,
            surfaceVariant = Color(0xFFF0F4FA),
            onSurfaceVariant = EntryMuted,
            outline = Color(0xFFAFBFD2),
            outlineVariant = EntryBorder,
        ),
        content = content,
    )
}

// Loads a bundled image once per resource name and wraps it in a high-quality painter.
@Composable
private fun rememberEntryArtwork(resource: String): Painter =
    remember(resource) {
        // The leading slash makes the name absolute from the classpath root. A missing file makes
        // checkNotNull throw IllegalStateException with the resource name, so composition fails
        // instead of drawing nothing. use closes the stream after decoding. The painter is
        // remembered against the decoded bitmap, so it is rebuilt only when the resource name
        // changes.
        checkNotNull(EntryArtworkResource::class.java.getResourceAsStream("/$resource")) {
            "Falta el recurso de entrada $resource"
        }.use(::loadImageBitmap)
    }.let { remember(it) { BitmapPainter(it, filterQuality = FilterQuality.High) } }

/**
 * Brand row: the icon, a wordmark with a small tag, and the module label underneath. dark switches
 * the texts to light colors for dark backgrounds. compact picks the smaller sizes, a 40 dp icon
 * and a 20 sp wordmark instead of 50 dp and 25 sp. Neither caller in this file sets dark, and both
 * end up compact.
 */
@Composable
fun VultorEntryBrand(
    moduleLabel: String = "GESTIÓN DE FLOTAS",
    dark: Boolean = false,
    compact: Boolean = true,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = rememberEntryArtwork("rentatec_icon.png"),
            contentDescription = null,
            modifier = Modifier
                .size(if (compact) 40.dp else 50.dp)
                .clip(RoundedCornerShape(11.dp)),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.width(11.dp))
        // Because fill is false, the text column may take at most the weighted share of the row
        // but is not stretched to fill it. The column can shrink when the row is narrow, and the
        // icon keeps its size.
        Column(modifier = Modifier.weight(1f, fill = false)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "VULTOR",
                    color = if (dark) Color.White else EntryInk,
                    fontSize = if (compact) 20.sp else 25.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.45).sp,
                    lineHeight = if (compact) 24.sp else 29.sp,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "ERP",
                    color = if (dark) EntryCyan else EntryPrimary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.8.sp,
                )
            }
            Text(
                moduleLabel,
                color = if (dark) Color(0xFFBDCFE1) else EntryMuted,
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.8.sp,
                lineHeight = 13.sp,
            )
        }
    }
}

/**
 * Public entry point of the chooser. The theme wraps the content so its Material components pick
 * up the overridden colors.
 */
@Composable
fun ModuleChooser(onChoose: (ProductModule) -> Unit) {
    VultorEntryTheme { ModuleChooserContent(onChoose) }
}

/** Contenido de home con barra de scroll visible para recorrer todo el texto. */
@Composable
private fun EntryScrollableContent(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same ScrollState drives both the column and the scrollbar adapter. Dragging the bar
    // scrolls the content, and scrolling the content moves the thumb.
    val scroll = rememberScrollState()
    Box(modifier) {
        // The 12 dp end padding keeps the content clear of the 7 dp scrollbar drawn over the right
        // edge of the Box. Because the padding comes after verticalScroll, it lies inside the
        // scrolled area.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(end = 12.dp),
            Arrangement.Top,
            Alignment.CenterHorizontally,
            content = content,
        )
        // Drawn after the column, so it sits on top of it. Only the thickness and the idle and
        // hover colors are overridden; everything else comes from the ambient LocalScrollbarStyle.
        VerticalScrollbar(
            adapter = androidx.compose.foundation.rememberScrollbarAdapter(scroll),
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .width(7.dp),
            style = LocalScrollbarStyle.current.copy(
                thickness = 5.dp,
                unhoverColor = Color(0xFFAEBED0).copy(alpha = 0.45f),
                hoverColor = EntryPrimary.copy(alpha = 0.65f),
            ),
        )
    }
}

/**
 * Header bar of the chooser. sidePadding arrives as a plain number of dp, so the same value can
 * pad both this header and the scroll area below and keep their edges aligned. The inner row is
 * capped at 1160 dp and centered by the Box. The brand takes weight 1, which pushes the version
 * block to the right edge. The chooser passes its wide flag as showVersion.
 */
@Composable
private fun moduleChooserContent(
    sidePadding: Float,
    showVersion: Boolean,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = sidePadding.dp, vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .widthIn(max = 1160.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VultorEntryBrand(modifier = Modifier.weight(1f))
            if (showVersion) {
                Column(horizontalAlignment = Alignment.End) {
                    Text("Vultor para Windows", color = EntryInk, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    Text("Versión 1.9.38", color = EntryMuted, fontSize = 10.sp)
                }
            }
        }
    }
}

// Content of the module chooser: welcome badge, title, the two module cards
// for passengers and goods, and the footer line.
private val ModuleChooserColumnContent: @Composable ColumnScope.(Boolean, Boolean, (ProductModule) -> Unit) -> Unit = { shortWindow, wide, onChoose ->
            Column(
                modifier = Modifier
                    .widthIn(max = 1160.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // Short windows, under 720 dp tall, get tighter spacing: 22 dp here instead of 34.
                Spacer(Modifier.height(if (shortWindow) 22.dp else 34.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Box(
                        Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(EntryPrimary)
                    )
                    Text(
                        text = "BIENVENIDO A ALCORA",
                        color = EntryPrimary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.2.sp
                    )
                }

                Spacer(Modifier.height(8.dp))
                // The title scales with the wide flag: 32 sp on 39 sp lines when the window is at
                // least 900 dp wide, and 27 sp on 34 sp lines otherwise.
                Text(
                    text = "Elige tu espacio de trabajo",
                    color = EntryInk,
                    fontSize = if (wide) 32.sp else 27.sp,
                    lineHeight = if (wide) 39.sp else 34.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.65).sp
                )
                Spacer(Modifier.height(7.dp))
                Text(
                    text = "Selecciona tu actividad y accede a la gestión de tu empresa.",
                    color = EntryMuted,
                    fontSize = 14.sp,
                    lineHeight = 21.sp
                )

                Spacer(Modifier.height(if (shortWindow) 21.dp else 27.dp))

                // Only the side-by-side layout uses this value; the stacked layout below uses a
                // fixed 178 dp. Example: a 1000 × 700 dp window is wide and short, so both cards
                // sit in one row with 188 dp photos.
                val photoHeight = if (shortWindow) 188.dp else 222.dp

                // In wide windows the cards go in a row with equal weights, so each gets half the
                // width left after the 22 dp gap. In narrow windows they are stacked at full
                // width.
                if (wide) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(22.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The passenger card reports VIAJEROS and the goods card MERCANCIAS; the
                        // stacked branch repeats the same pairing.
                        EntryModuleCard(
                            truck = false,
                            photoHeight = photoHeight,
                            onClick = { onChoose(ProductModule.VIAJEROS) },
                            modifier = Modifier.weight(1f)
                        )
                        EntryModuleCard(
                            truck = true,
                            photoHeight = photoHeight,
                            onClick = { onChoose(ProductModule.MERCANCIAS) },
                            modifier = Modifier.weight(1f)
                        )
                    }
                } else {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(18.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        EntryModuleCard(
                            truck = false,
                            photoHeight = 178.dp,
                            onClick = { onChoose(ProductModule.VIAJEROS) },
                            modifier = Modifier.fillMaxWidth()
                        )
                        EntryModuleCard(
                            truck = true,
                            photoHeight = 178.dp,
                            onClick = { onChoose(ProductModule.MERCANCIAS) },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }

                Spacer(Modifier.height(22.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The left text takes weight 1, which pushes the second text to the right edge
                    // of the footer.
                    Text(
                        text = "Alcora ERP · Gestión de flotas",
                        modifier = Modifier.weight(1f),
                        color = EntryMuted,
                        fontSize = 11.sp,
                        lineHeight = 16.sp
                    )
                    Text(
                        text = "alcora.example",
                        color = EntryMuted,
                        fontSize = 11.sp
                    )
                }
                Spacer(Modifier.height(20.dp))
            }
        }

/**
 * Public frame for a chosen module: it applies the entry theme and then lays out the header and
 * the content. While busy is true the back button is disabled, so onBackToChooser cannot fire from
 * it.
 */
@Composable
fun ModuleEntryFrame(
    moduleLabel: String,
    onBackToChooser: () -> Unit,
    busy: Boolean = false,
    content: @Composable () -> Unit
) {
    VultorEntryTheme {
        moduleEntryFrameContent(
            busy,
            onBackToChooser,
            moduleLabel,
            content,
        )
    }
}



/**
 * One clickable card for a module. truck selects the goods variant of the title, accent, test tag
 * and artwork; otherwise the passenger variant is used. The outer shadow is drawn with clip set to
 * false before clip(shape), so it spreads outside the rounded corners while the ripple and the
 * content stay inside. The Surface's own shadowElevation is zero, so only that shadow appears.
 * Focus thickens the border to 2 dp. Hover or focus colors the border with the accent and raises
 * the shadow from 2 to 8 dp.
 */
@Composable
private fun EntryModuleCard(
    truck: Boolean,
    photoHeight: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val title = if (truck) "Mercancías" else "Viajeros"
    val accent = if (truck) EntryFreight else EntryPrimary
    // A single remembered source is passed to clickable and read for hover and focus. The
    // highlight therefore follows the same pointer and keyboard events that drive the click, and
    // the state survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    // The card is highlighted while hovered or focused.
    val active = hovered || focused
    val shape = RoundedCornerShape(20.dp)
    Surface(
        modifier = modifier
            .shadow(
                elevation = if (active) 8.dp else 2.dp,
                shape = shape,
                clip = false,
            )
            .clip(shape)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClickLabel = "Entrar en $title",
                role = Role.Button,
                onClick = onClick,
            )
            .testTag(if (truck) "entry-module-mercancias" else "entry-module-viajeros"),
        shape = shape,
        color = Color.White,
        shadowElevation = 0.dp,
        border = BorderStroke(if (focused) 2.dp else 1.dp, if (active) accent else EntryBorder),
    ) {
        // active is passed down so the entry button's color follows the card highlight.
        cardContent(
            photoHeight,
            truck,
            title,
            accent,
            active,
        )
    }
}

/**
 * Crop fills the given bounds and cuts off the overflow. The alignment keeps the right side of the
 * goods image and the left side of the passenger image in view when it is cropped.
 */
@Composable
private fun EntryTransportPhoto(
    truck: Boolean,
    modifier: Modifier = Modifier,
) {
    Image(
        painter = rememberEntryArtwork(
            if (truck) "mercancias_enterprise.png" else "viajeros_enterprise.png"
        ),
        contentDescription = null,
        modifier = modifier,
        alignment = if (truck) Alignment.CenterEnd else Alignment.CenterStart,
        contentScale = ContentScale.Crop,
    )
}

/**
 * Inner body of a module card: a photo band of photoHeight with a caption, then the title, the
 * description, a feature line and an entry button. The photo box clips only its top corners to
 * match the 20 dp card shape, which leaves its bottom edge straight against the text area.
 */
@Composable
private fun cardContent(
    photoHeight: Dp,
    truck: Boolean,
    title: String,
    accent: Color,
    active: Boolean
) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        shadowElevation = 10.dp,
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.fillMaxWidth()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(photoHeight)
                    .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            ) {
                EntryTransportPhoto(
                    truck = truck,
                    modifier = Modifier.fillMaxSize()
                )
                // Darkens the lower part of the photo so the caption stays readable
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(
                            Brush.verticalGradient(
                                0f to Color.Transparent,
                                0.45f to Color.Transparent,
                                1f to EntryInk.copy(alpha = 0.62f)
                            )
                        )
                )
                // Aligned to the bottom start, so the caption lies over the darkest part of the
                // gradient.
                Text(
                    text = if (truck) "TRANSPORTE DE MERCANCÍAS" else "TRANSPORTE DE VIAJEROS",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(horizontal = 22.dp, vertical = 15.dp),
                    color = Color.White,
                    fontSize = 10.sp,
                    lineHeight = 15.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
            }

            Column(modifier = Modifier.fillMaxWidth().padding(22.dp)) {
                Text(
                    text = title,
                    color = EntryInk,
                    fontSize = 26.sp,
                    lineHeight = 32.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.5).sp
                )
                Spacer(modifier = Modifier.height(7.dp))
                Text(
                    text = if (truck) {
                        "Coordina tu flota, los remolques y la documentación de cada transporte."
                    } else {
                        "Organiza los servicios, los conductores y los vehículos de tu empresa."
                    },
                    color = EntryMuted,
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
                Spacer(modifier = Modifier.height(15.dp))
                HorizontalDivider(color = EntryBorder)
                Spacer(modifier = Modifier.height(13.dp))
                Text(
                    text = if (truck) "Flota y remolques · Equipo · Documentos" else "Servicios · Equipo · Hojas de ruta",
                    color = accent,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(modifier = Modifier.height(18.dp))
                // Button color: the accent while the card is active, otherwise EntryInk for goods
                // and EntryPrimary for passengers. The passenger accent is EntryPrimary, so that
                // button keeps its color on hover; only the goods button visibly changes, from
                // EntryInk to EntryFreight. The row itself is not clickable; the click comes from
                // the enclosing card.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(if (active) accent else if (truck) EntryInk else EntryPrimary)
                        .padding(horizontal = 17.dp, vertical = 11.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Entrar en $title",
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Text("→", color = Color.White, fontSize = 21.sp, lineHeight = 24.sp)
                }
            }
        }
    }
}

// Header surface, divider, then the module content filling the remaining height.
@Composable
private fun moduleEntryFrameContent(
    busy: Boolean,
    onBackToChooser: () -> Unit,
    moduleLabel: String,
    content: @Composable () -> Unit
) {
    // The content Box takes weight 1, so it fills whatever height remains under the header and the
    // divider. This Box adds no scrolling, so any scrolling has to come from content itself.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(EntryBackground)
    ) {
        Surface(
            color = Color.White
        ) {
            moduleEntryFrameSurfaceContent(
                busy = busy,
                onBackToChooser = onBackToChooser,
                moduleLabel = moduleLabel
            )
        }
        HorizontalDivider(color = EntryBorder)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}

// Draws the login hero: a gradient backdrop with the title and the subtitle
// for either the truck or the planning entry.
@Composable
fun LoginHero(
    imageResource: String,
    modifier: Modifier = Modifier
) {
    // Only the exact string login_hero_truck selects the goods variant; any other value gives the
    // passenger texts. The string is only compared here: the artwork comes from the fixed file
    // names in EntryTransportPhoto.
    val truck = imageResource == "login_hero_truck"
    val title = if (truck) "Gestiona tu transporte" else "Organiza tus servicios"

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(238.dp)
            .clip(RoundedCornerShape(30.dp))
            .background(EntryInk)
    ) {
        // maxHeight is divided by the font scale, so larger text pushes the banner toward the
        // compact layout. The height is fixed at 238 dp, or less if the parent allows less, so at
        // font scale 1.0 the value is at most 238. That is below 260, so the compact layout is
        // chosen. At font scale 0.9 the value is 238 / 0.9 ≈ 264, which gives the full layout. The
        // eyebrow line is hidden once the value drops under 88.
        val availableHeightDp = maxHeight.value / LocalDensity.current.fontScale
        val compactHero = availableHeightDp < 260f
        val showCompactEyebrow = availableHeightDp >= 88f

        EntryTransportPhoto(truck, Modifier.fillMaxSize())

        // Degradado adaptativo: horizontal si el héroe es compacto, vertical si no.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    if (compactHero) {
                        Brush.horizontalGradient(
                            listOf(
                                EntryInk.copy(alpha = 0.94f),
                                EntryInk.copy(alpha = 0.56f),
                                EntryInk.copy(alpha = 0.12f)
                            )
                        )
                    } else {
                        Brush.verticalGradient(
                            0f to EntryInk.copy(alpha = 0.30f),
                            0.34f to EntryInk.copy(alpha = 0.03f),
                            0.62f to EntryInk.copy(alpha = 0.68f),
                            1f to EntryInk.copy(alpha = 0.98f)
                        )
                    }
                )
        )

        // Compact layout: the eyebrow and the title are centered vertically at the start edge,
        // over the horizontal gradient that is darkest on the left where the text sits.
        if (compactHero) {
            Column(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                if (showCompactEyebrow) {
                    Text(
                        "TU ACTIVIDAD",
                        color = EntryCyan,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.1.sp,
                        lineHeight = 12.sp
                    )
                }
                Text(
                    title,
                    color = Color.White,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.4).sp,
                    lineHeight = 31.sp
                )
            }
        } else Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(30.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Surface(
                shape = RoundedCornerShape(7.dp),
                color = EntryInk.copy(alpha = 0.68f),
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.22f))
            ) {
            }
            // The outer column uses SpaceBetween, so this block of accent bar, title, subtitle,
            // divider and feature line sits at the bottom of the padded area, over the darkest
            // part of the vertical gradient.
            Column {
                Box(
                    Modifier
                        .width(34.dp)
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(EntryCyan)
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    title,
                    color = Color.White,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.8).sp,
                    lineHeight = 45.sp
                )
                Spacer(Modifier.height(10.dp))
                // The subtitle breaks into two lines at the embedded newline.
                Text(
                    if (truck) "Tu flota y cada transporte,\nen un mismo espacio de trabajo."
                    else "Planifica cada servicio.\nCoordina a tu equipo.",
                    color = Color(0xFFE1EAF3),
                    fontSize = 16.sp,
                    lineHeight = 25.sp
                )
                Spacer(Modifier.height(23.dp))
                HorizontalDivider(
                    color = Color.White.copy(alpha = 0.20f)
                )
                Spacer(Modifier.height(13.dp))
                Text(
                    if (truck) "Flota · Remolques · Documentación"
                    else "Servicios · Conductores · Vehículos",
                    color = Color(0xFFBDD1E6),
                    fontSize = 11.sp,
                    lineHeight = 17.sp
                )
            }
        }
    }
}

/** Anchor class so getResourceAsStream can resolve the entry artwork paths. */
private class EntryArtworkResource

// Chooser page: brand header, then the scrollable welcome column with the two module cards.
@Composable
private fun ModuleChooserContent(onChoose: (ProductModule) -> Unit) {
    // BoxWithConstraints exposes the window size. At least 900 dp wide counts as wide, which gives
    // side-by-side cards, the version text and 40 dp side padding. Under 720 dp tall counts as
    // short, which gives tighter spacing and shorter photos. Example: 800 × 900 dp is narrow and
    // tall, so the cards stack and the padding is 20 dp.
    BoxWithConstraints(Modifier.fillMaxSize().background(EntryBackground)) {
        val wide = maxWidth >= 900.dp
        val shortWindow = maxHeight < 720.dp
        val sidePadding = if (wide) 40f else 20f
        Column(Modifier.fillMaxSize()) {
            moduleChooserContent(sidePadding, showVersion = wide)
            HorizontalDivider(color = EntryBorder)
            // The scroll area takes weight 1, so it fills the height left under the header and the
            // divider. It reuses sidePadding, so its content lines up with the header.
            EntryScrollableContent(Modifier.fillMaxWidth().weight(1f).padding(horizontal = sidePadding.dp)) {
                ModuleChooserColumnContent(shortWindow, wide, onChoose)
            }
        }
    }
}

// Header of an entry screen: back to the module chooser, then the brand with the module label.
@Composable
private fun moduleEntryFrameSurfaceContent(
    busy: Boolean,
    onBackToChooser: () -> Unit,
    moduleLabel: String,
) {
    // The weighted spacer pushes the brand to the right end, opposite the back button. The label
    // is uppercased before display, so callers can pass it in any case.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(horizontal = 24.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled while busy, so onBackToChooser cannot be triggered from here during that time.
        // The test tag lets UI tests find this button.
        TextButton(
            onClick = onBackToChooser,
            modifier = Modifier.testTag("entry-back-modules"),
            enabled = !busy,
        ) {
            Text("← Módulos", color = Color(0xFF334155), fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(modifier = Modifier.weight(1f))
        VultorEntryBrand(moduleLabel = moduleLabel.uppercase(), compact = true)
    }
}
