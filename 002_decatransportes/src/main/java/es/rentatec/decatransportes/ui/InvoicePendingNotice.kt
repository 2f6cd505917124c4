/*
 * Shows the state of a saved invoice submission that still awaits confirmation. An error comes
 * first as a warning card, then a loading line, then a card that sums up the pending entry and has
 * a retry button. Nothing is drawn when there is no error, no loading and no entry. The caller
 * owns all of this state, and a retry click only calls onRetry.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import es.rentatec.decatransportes.util.InvoiceJournalEntry

@Composable
fun InvoicePendingNotice(
    entry: InvoiceJournalEntry?,
    loading: Boolean,
    error: String?,
    busy: Boolean,
    onRetry: () -> Unit
) {
    // Branch order sets priority: an error hides a loading line and any known entry, and loading
    // hides an entry.
    when {
        // The error text comes first, then a space and the fixed warning not to issue another
        // invoice.
        error != null -> GuidanceCard(
            title = "Revisar facturación pendiente",
            body = "$error No emitas otra factura hasta resolver el envío guardado.",
            modifier = Modifier.fillMaxWidth(),
            tone = "warning"
        )
        loading -> Text(
            "Comprobando facturas pendientes de confirmar…",
            modifier = Modifier.padding(vertical = 4.dp),
            color = TextMuted
        )
        entry != null -> Surface(
            color = Color(0xFFFFF7E6),
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)
        ) {
            Column(
                Modifier.padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    "Factura pendiente de confirmar",
                    color = BrandInk
                )
                // The summary reads customer_name, base_amount and issue_date from the stored
                // request body by key with getString.
                val record = entry.request.body()
                // Two lines with an ellipsis stop a long customer name from growing the card.
                Text(
                    "Servicio #${entry.request.serviceId} · " +
                        "${record.getString("customer_name")} · " +
                        "${record.getString("base_amount")} € de base · " +
                        record.getString("issue_date"),
                    color = TextMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    "Recupera el envío original antes de emitir otra factura. " +
                        "Se conservan su clave y datos fiscales.",
                    color = TextMuted
                )
                // Disabled while busy, so a second retry cannot start before the current one ends.
                OutlinedButton(onClick = onRetry, enabled = !busy) {
                    Text("REINTENTAR CONFIRMACIÓN")
                }
            }
        }
    }
}
