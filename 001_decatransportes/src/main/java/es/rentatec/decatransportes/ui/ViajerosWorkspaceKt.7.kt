/*
 * Renders the company panel inside the caller's Column. At the top is a row with identity text on
 * the left and two status badges on the right. Below it, an optional billing block and an optional
 * legal-acceptance block appear. Every value arrives as a parameter, and no state is held here.
 * Whether each block appears depends on subscriptionActive, the credit mode and which callbacks
 * are non-null.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.CreditStatus
import es.rentatec.decatransportes.util.DesktopFiles

// Builds the section content of the company panel: legal name, tax id,
// extra details, subscription status and the billing and legal action buttons.
@Composable private fun ColumnScope.companyPanelLambda54(
  legalName: String, taxId: String, extra: List<Pair<String, String>>, subscriptionActive: Boolean,
  subscriptionStatus: String, legalOk: Boolean, creditStatus: CreditStatus?,
  paymentReady: Boolean, onManageBilling: (() -> Unit)?, onRefreshSubscription: (() -> Unit)?,
  onAcceptLegal: (() -> Unit)?,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Weight 1f gives the text column whatever width the badge column leaves, so a long legal
        // name wraps instead of pushing the badges off the row.
        Column(Modifier.weight(1f)) {
            Text(
                legalName,
                color = brandNavy,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                "NIF/CIF: $taxId",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Entries with a blank value are dropped, so a pair whose value is " " or "" produces
            // no line at all.
            extra.forEach { (k, v) ->
                if (v.isNotBlank()) {
                    Text(
                        "$k: $v",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // Credit mode takes priority for the label when effectiveMode equals "credits", but
            // the badge's flag is still subscriptionActive. A null creditStatus makes the
            // comparison false, so the label falls through to the subscription wording.
            StatusBadge(
                if (creditStatus?.effectiveMode == "credits") "Pago por hojas"
                else if (subscriptionActive) "Suscripci\u00f3n activa"
                else "Suscripci\u00f3n: $subscriptionStatus",
                subscriptionActive,
            )
            Spacer(Modifier.height(8.dp))
            StatusBadge(
                if (legalOk) "Condiciones aceptadas" else "Condiciones pendientes",
                legalOk,
            )
        }
    }
    // The full billing block needs an active subscription, a mode other than credits, and at least
    // one callback. With an active subscription in credits mode, neither this block nor the lone
    // refresh button below is shown.
    if (subscriptionActive &&
        creditStatus?.effectiveMode != "credits" &&
        (onManageBilling != null || onRefreshSubscription != null)
    ) {
        Spacer(Modifier.height(20.dp))
        HorizontalDivider()
        Spacer(Modifier.height(16.dp))
        Text(
            "Suscripci\u00f3n y facturaci\u00f3n",
            color = brandNavy,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Tu panel est\u00e1 activo. Puedes consultar o modificar la suscripci\u00f3n sin salir del programa.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            onManageBilling?.let {
                // The manage button stays disabled until paymentReady is true. The same flag is
                // passed on to build the button's content.
                Button(onClick = it, enabled = paymentReady) { companyPanelLambda5410(paymentReady, this) }
            }
            onRefreshSubscription?.let {
                OutlinedButton(onClick = it) { Text("Actualizar estado") }
            }
        }
    } else if (!subscriptionActive && onRefreshSubscription != null) {
        // With an inactive subscription, only a bare refresh button is offered, with no divider,
        // heading or spacing before it.
        OutlinedButton(onClick = onRefreshSubscription) { Text("Actualizar estado") }
    }
    // The legal block appears only while the conditions are unaccepted and a handler exists to
    // accept them. It is independent of the billing branch above, so both blocks can show
    // together.
    if (!legalOk && onAcceptLegal != null) {
        Spacer(Modifier.height(20.dp))
        HorizontalDivider()
        Spacer(Modifier.height(16.dp))
        Text("Condiciones vigentes", color = brandNavy, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(6.dp))
        Text(
            "Debes aceptar las condiciones vigentes antes de generar documentos DeCA.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The terms and privacy buttons only open external pages through DesktopFiles.openUrl.
            // They call none of the callbacks, so acceptance goes only through onAcceptLegal.
            OutlinedButton(onClick = { DesktopFiles.openUrl("https://vendor.example/terms.html") }) { Text("T\u00e9rminos") }
            OutlinedButton(onClick = { DesktopFiles.openUrl("https://vendor.example/privacy_policy.html") }) { Text("Privacidad") }
            Button(onClick = onAcceptLegal) { Text("Aceptar condiciones") }
        }
    }
}
