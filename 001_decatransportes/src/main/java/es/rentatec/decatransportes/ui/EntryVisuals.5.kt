package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val EntryInk = Color(0xFF102038)
private val EntryMuted = Color(0xFF63738A)

@Composable
private fun moduleChooserContent(
    sidePadding: Float,
    showVersion: Boolean,
) {
    // sidePadding is read as dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = sidePadding.dp, vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The row grows to the padded width but stops at 1160 dp, and the centred Box keeps it in
        // the middle on wider windows.
        Row(
            modifier = Modifier
                .widthIn(max = 1160.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight gives the brand all leftover width, pushing the version column to the end;
            // without showVersion it fills the row.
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
