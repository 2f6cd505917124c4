package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ModuleEntryFrame(
    moduleLabel: String,
    onBackToChooser: () -> Unit,
    busy: Boolean = false,
    content: @Composable () -> Unit
) {
    // The entry theme is applied around the whole frame body, so the content renders inside it
    // too.
    VultorEntryTheme {
        moduleEntryFrameBody(
            busy,
            onBackToChooser,
            moduleLabel,
            content,
        )
    }
}

@Composable
fun LoginHero(
    imageResource: String,
    modifier: Modifier = Modifier,
) {
    // Any resource name without "mercancias" gets the passenger title.
    val truck = imageResource.contains("mercancias")
    val title = if (truck) "Mercancías" else "Viajeros"
    BoxWithConstraints(
        modifier = modifier.background(EntryInk),
    ) {
        // Passes the BoxWithConstraints scope so the body can size itself from the incoming
        // constraints.
        loginHeroBody(
            truck,
            title,
            this,
        )
    }
}

private val EntryInk = Color(0xFF102038)
private val EntryPrimary = Color(0xFF1565E8)
private val EntryBorder = Color(0xFFDFE6EF)
private val EntryFreight = Color(0xFF086C83)

@Composable
private fun EntryModuleCard(
    truck: Boolean,
    photoHeight: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val title = if (truck) "Mercancías" else "Viajeros"
    val accent = if (truck) EntryFreight else EntryPrimary
    // The same source is passed to clickable, so the hover and focus states below track that click
    // target.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    // The card is highlighted while hovered or focused.
    val active = hovered || focused
    val shape = RoundedCornerShape(20.dp)
    // The shadow modifier sits before clip and draws with clip = false, so the rounded clip does
    // not cut it off. Surface elevation stays at zero so this is the only shadow. The border gets
    // thicker only on focus, while hover alone just switches it to the accent colour.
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
        cardContent(
            photoHeight,
            truck,
            title,
            accent,
            active,
        )
    }
}

@Composable
private fun EntryTransportPhoto(
    truck: Boolean,
    modifier: Modifier = Modifier,
) {
    // Crop keeps the right edge of the freight artwork and the left edge of the passenger artwork.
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
