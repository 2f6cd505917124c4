package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DriverAccess

private val DietasTeal = Color(0xFF087F8C)
private val DietasBorder = Color(0xFFDFE7EF)

@Composable private fun AllowanceDriverRow(
    item: AllowanceDriverItem,
    selected: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit
) {
    // A count of entries with status exactly "pending", not an amount like the approved total.
    val pending = item.entries.count { it.status == "pending" }
    // Only entries whose status is exactly "approved" add to the total; other statuses are
    // ignored, and an empty list sums to zero.
    val approved = item.entries.filter { it.status == "approved" }.sumOf { it.total }
    // Selection is exposed through semantics as well as color and border, so accessibility
    // services report it; with enabled false the row ignores taps.
    Surface(
        modifier = Modifier.fillMaxWidth().semantics { this.selected = selected }.clickable(enabled = enabled, role = Role.Button, onClick = onSelect),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) Color(0xFFE9F6F5) else Color.White,
        border = BorderStroke(1.dp, if (selected) DietasTeal else DietasBorder)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // SpaceBetween puts the pending count at the left edge and the approved total at the
            // right.
            Text(text = pending.toString())
            Text(text = approved.toString())
        }
    }
}

@Composable fun AllowancesScreen(api: DecaApiClient, token: String, companyId: Long, drivers: List<DriverAccess>) {
    // Restart the company screen state whenever the company or session changes
    key(companyId, token) { AllowancesCompanyScreen(api, token, companyId, drivers) }
}
