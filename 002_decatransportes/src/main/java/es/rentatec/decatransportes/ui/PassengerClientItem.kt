package es.rentatec.decatransportes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerOpsData

/**
 * Emits one list item per client. Taps never act directly: they store the client in editing or
 * deleting for the caller to react to.
 */
private fun LazyListScope.passengerClientItems(
    items: List<PassengerClient>,
    data: PassengerOpsData,
    compact: Boolean,
    editing: MutableState<PassengerClient?>,
    onNewServiceFor: (PassengerClient) -> Unit,
    onOpenBillingDetails: ((PassengerClient) -> Unit)?,
    deleting: MutableState<PassengerClient?>,
    wide: Boolean,
    actionsWidth: Dp,
) = items(items) { client ->
    // Services belonging to this client, matched by id or by name (case-insensitive).
    val count = data.services.count { it.clientId == client.id || it.clientName.equals(client.name, true) }
    if (compact) {
        Column(
            Modifier
                .fillMaxWidth()
                .clickable { editing.value = client }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(client.name, color = brandNavy, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // A blank tax id and 3 services gives "NIF/CIF pendiente · 3 servicios".
            Text(listOf(client.taxId.ifBlank { "NIF/CIF pendiente" }, "$count servicios").joinToString(" · "), color = textMuted, fontSize = 12.sp)
            // Blank fields are dropped so no stray separators appear; if all three are blank the
            // line is empty.
            Text(listOf(client.contactName, client.phone, client.email).filter { it.isNotBlank() }.joinToString(" · "), color = textMuted, fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                OpsRowAction("Servicio", { onNewServiceFor(client) })
                // The fiscal-data action appears only when a billing callback is given; otherwise
                // the row has three actions.
                onOpenBillingDetails?.let { OpsRowAction("Datos fiscales", { it(client) }) }
                OpsRowAction("Editar", { editing.value = client })
                OpsRowAction("Borrar", { deleting.value = client }, danger = true)
            }
        }
    } else {
        // Tapping anywhere on the row opens editing, the same as the Editar action.
        Row(Modifier.fillMaxWidth().heightIn(min = 46.dp).clickable { editing.value = client }, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1.3f).padding(horizontal = 7.dp, vertical = 5.dp)) {
                Text(client.name, color = brandNavy, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // When wide, the email sits under the name and contact and phone get their own
                // column; otherwise contact and phone go under the name and the email is not
                // shown.
                Text(if (wide) client.email else listOf(client.contactName, client.phone).filter { it.isNotBlank() }.joinToString(" · "), color = textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Fixed widths keep this and the count column lined up across rows.
            OpsCell(client.taxId.ifBlank { "Pendiente" }, Modifier.width(94.dp), bold = true)
            if (wide) Column(Modifier.weight(1f).padding(horizontal = 7.dp)) {
                Text(client.contactName, color = brandNavy, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(client.phone, color = textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            OpsCell(count.toString(), Modifier.width(61.dp), bold = true)
            Row(Modifier.width(actionsWidth), verticalAlignment = Alignment.Top) {
                OpsRowAction("Servicio", { onNewServiceFor(client) })
                onOpenBillingDetails?.let { OpsRowAction("Datos fiscales", { it(client) }) }
                OpsRowAction("Editar", { editing.value = client })
                OpsRowAction("Borrar", { deleting.value = client }, danger = true)
            }
        }
    }
    // Drawn after every client in both layouts.
    HorizontalDivider(color = borderSoft)
}
