package es.rentatec.decatransportes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.util.ProductModule

private val EntryPrimary = Color(0xFF1565E8)
private val EntryInk = Color(0xFF102038)
private val EntryMuted = Color(0xFF63738A)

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
                // Short windows get less vertical padding here and above the cards, so the cards
                // stay higher on screen.
                Spacer(Modifier.height(if (shortWindow) 22.dp else 34.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The clip comes before the background so the 6.dp fill is drawn as a circle
                    // rather than a square.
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
                // Wide layouts use a bigger title. The line height stays about 7.sp above the font
                // size in both cases.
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

                // Only the side-by-side row uses photoHeight. The stacked cards below always use
                // 178.dp, so shortWindow does not change their photos.
                val photoHeight = if (shortWindow) 188.dp else 222.dp

                if (wide) {
                    // Each card takes weight 1f, so the two split the width left after the 22.dp
                    // gap equally. At the 1160.dp cap each card is (1160 - 22) / 2 = 569.dp wide.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(22.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // truck = false is the passengers card and reports VIAJEROS. truck = true
                        // reports MERCANCIAS. Keep each flag paired with its module in both
                        // layouts.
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
                        // The 178.dp photo height here is fixed and does not follow photoHeight or
                        // shortWindow.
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
                    // weight(1f) lets the product line take the remaining width, which pushes the
                    // address text to the right edge.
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
