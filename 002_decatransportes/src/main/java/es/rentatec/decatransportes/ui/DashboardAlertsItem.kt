/*
 * Draws one row of an alerts list for a given index: a severity dot, the alert's title and detail,
 * a chevron, and a divider beneath. The instance holds the alert list and the onGo callback.
 * invoke is called once per index from a lazy list item scope.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.OpsAlert

class DashboardAlertsItem(
    private val items: List<OpsAlert>,
    private val onGo: (String) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must fall inside items, or the lookup throws IndexOutOfBoundsException.
        val alert = items[index]
        // remember is keyed on onGo and alert, so the click handler is rebuilt only when one of
        // them changes and is otherwise reused across recompositions. The dot gets the first color
        // only when level equals "critical" exactly, and every other value gets the second color.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onGo, alert) { DashboardAlertsGoAction(onGo, alert) })
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Dot de severidad
            Box(
                Modifier
                    .padding(top = 4.dp)
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(if (alert.level == "critical") Color(0xFFB42318) else Color(0xFFC48A16)),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column all the width left after the dot, the spacer and
            // the chevron, which keeps the chevron at the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    alert.title,
                    color = brandNavy,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(4.dp))
                // The detail is cut to three lines and ends with an ellipsis, while the title
                // above it has no line limit.
                Text(
                    alert.detail,
                    color = textMuted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
            }
            Text("›", modifier = Modifier.padding(start = 8.dp), color = textMuted, fontSize = 18.sp)
        }
        // The divider follows every row, including the last, and its 16dp inset lines it up with
        // the row's horizontal padding.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            color = borderSoft,
        )
    }

}
