package es.rentatec.decatransportes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val EntryInk = Color(0xFF102038)
private val EntryMuted = Color(0xFF63738A)
private val EntryPrimary = Color(0xFF1565E8)
private val EntryBorder = Color(0xFFDFE6EF)

/**
 * Card for one entry module. Only truck picks the caption, description and feature line; title
 * only appears in the heading and the button label.
 */
@Composable
private fun EntryModuleCard(
    title: String,
    truck: Boolean,
    accent: Color,
    active: Boolean,
    photoHeight: Dp
) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        shadowElevation = 10.dp,
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.fillMaxWidth()) {
            // The 20.dp top corners match the card's corner radius, so the photo follows the
            // card's rounded top edge.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(photoHeight)
                    .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            ) {
                // Box stacks its children in order, so the photo is drawn first, then the gradient
                // over it, then the caption on top.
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
                // The feature line always uses accent, whether or not the card is active.
                Text(
                    text = if (truck) "Flota y remolques · Equipo · Documentos" else "Servicios · Equipo · Hojas de ruta",
                    color = accent,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(modifier = Modifier.height(18.dp))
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
