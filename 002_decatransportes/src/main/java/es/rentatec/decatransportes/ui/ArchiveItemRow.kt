/*
 * Shows one archived tachograph file as a row. The left side holds a title and a muted line with
 * the source name and saved date. The right side holds a status pill and a "Ver →" hint.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.rentatec.decatransportes.tachograph.TachoArchiveItem

@Composable
internal fun ArchiveItemRow(item: TachoArchiveItem) {
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column the width left after the pill and hint, so long names get
        // ellipsized instead of pushing those elements out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.displayName.ifBlank { item.sourceName },
                color = brandNavy,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "${item.sourceName} · ${item.archivedAt.tachoSavedDate()}",
                color = textMuted,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // recoveryNeeded sets the label and tone together: true shows a warning pill, false shows
        // an info pill.
        ErpStatusPill(
            label = if (item.recoveryNeeded) "Revisar metadatos" else "Solo en este PC",
            tone = if (item.recoveryNeeded) "warning" else "info"
        )
        Text("Ver →", color = brandBlue, fontSize = 13.sp)
    }
}
