/*
 * Draws one alert row of a lazy list, looked up by index in items. The row shows the title, up to
 * two lines of detail and a severity badge, and a divider follows it. Tapping the row calls onGo
 * with the alert's target.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.OpsAlert

class PassengerAlertItem(
    private val items: List<OpsAlert>,
    private val onGo: (String) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the index is outside this list, so the lazy list must be built
        // from this same items list.
        val alert = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onGo(alert.target) }.padding(10.dp, 7.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column the space left after the fixed 94dp badge, so a
            // long title does not push the badge off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = alert.title,
                    color = brandNavy,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = alert.detail,
                    color = textMuted,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }

            // Severity badge: critical alerts are shown as high priority
            Text(
                text = if (alert.level == "critical") "Alta" else "Revisar",
                modifier = Modifier.width(94.dp).padding(start = 8.dp),
                color = if (alert.level == "critical") Color(0xFFB42318) else Color(0xFF916600),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // The divider is emitted after the row, so every item ends with a line, including the last
        // one.
        HorizontalDivider(color = borderSoft)
    }
}
