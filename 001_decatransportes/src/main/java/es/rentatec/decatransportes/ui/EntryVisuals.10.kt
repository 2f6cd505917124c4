package es.rentatec.decatransportes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val EntryInk = Color(0xFF102038)
private val EntryCyan = Color(0xFF45D8EF)

// Draws the login hero: a gradient backdrop with the title and the subtitle
// for either the truck or the planning entry.
@Composable
fun LoginHero(
    imageResource: String,
    modifier: Modifier = Modifier
) {
    // Only this exact string selects the truck texts; any other value, including an empty one,
    // gets the planning texts.
    val truck = imageResource == "login_hero_truck"
    val title = if (truck) "Gestiona tu transporte" else "Organiza tus servicios"

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(238.dp)
            .clip(RoundedCornerShape(30.dp))
            .background(EntryInk)
    ) {
        // Dividing by the font scale makes large text count as less room. With the 238.dp height,
        // a scale of 1.0 gives 238, which is below 260, so the compact layout is used. A scale of
        // 0.9 gives about 264, which selects the full layout.
        val availableHeightDp = maxHeight.value / LocalDensity.current.fontScale
        val compactHero = availableHeightDp < 260f
        // The eyebrow is dropped under 88, for example when the font scale is above about 2.7 (238
        // / 88).
        val showCompactEyebrow = availableHeightDp >= 88f

        // Box stacks children in order, so the photo must come before the gradient for the
        // gradient to cover it.
        EntryTransportPhoto(truck, Modifier.fillMaxSize())

        // Degradado adaptativo: horizontal si el héroe es compacto, vertical si no.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    if (compactHero) {
                        // The darkest colour is at the start edge, where the compact column is
                        // aligned, so the text stays readable over the photo.
                        Brush.horizontalGradient(
                            listOf(
                                EntryInk.copy(alpha = 0.94f),
                                EntryInk.copy(alpha = 0.56f),
                                EntryInk.copy(alpha = 0.12f)
                            )
                        )
                    } else {
                        // Opacity rises toward the bottom because SpaceBetween pushes the title
                        // column to the bottom edge.
                        Brush.verticalGradient(
                            0f to EntryInk.copy(alpha = 0.30f),
                            0.34f to EntryInk.copy(alpha = 0.03f),
                            0.62f to EntryInk.copy(alpha = 0.68f),
                            1f to EntryInk.copy(alpha = 0.98f)
                        )
                    }
                )
        )

        if (compactHero) {
            Column(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // The title is always shown; only the eyebrow depends on the available height.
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
            // This takes the top slot of SpaceBetween, which keeps the text column anchored at the
            // bottom.
            Surface(
                shape = RoundedCornerShape(7.dp),
                color = EntryInk.copy(alpha = 0.68f),
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.22f))
            ) {
            }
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
