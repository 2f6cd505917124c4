package es.rentatec.decatransportes.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val EntryInk = Color(0xFF102038)
private val EntryMuted = Color(0xFF63738A)
private val EntryPrimary = Color(0xFF1565E8)
private val EntryCyan = Color(0xFF45D8EF)

/**
 * The dark flag swaps every text colour for a light-on-dark palette, and compact shrinks the icon
 * from 50 to 40 dp.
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
        // No content description, because the wordmark text beside it already names the brand.
        Image(
            painter = rememberEntryArtwork("rentatec_icon.png"),
            contentDescription = null,
            modifier = Modifier
                .size(if (compact) 40.dp else 50.dp)
                .clip(RoundedCornerShape(11.dp)),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.width(11.dp))
        // fill = false lets the labels take only the width they need while still shrinking when
        // the row is narrow, so the fixed-size icon is never squeezed.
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
                // The tag stays 10 sp in both sizes, so it does not scale with compact.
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
