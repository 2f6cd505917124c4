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
import es.rentatec.decatransportes.util.DesktopFiles

// Composable content of the company panel: the legal name and tax id,
// the subscription and legal status badges, and the action buttons for billing and terms.
@Composable
private fun ColumnScope.CompanyPanelContent(
    legalName: String,
    taxId: String,
    extra: List<Pair<String, String>>,
    subscriptionStatus: String,
    subscriptionActive: Boolean,
    legalOk: Boolean,
    paymentReady: Boolean,
    onManageBilling: (() -> Unit)?,
    onRefreshSubscription: (() -> Unit)?,
    onAcceptLegal: (() -> Unit)?,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // The weight makes the text column take the leftover width, so the badges stay on the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(
                legalName,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.ExtraBold,
                color = BrandNavy
            )
            Spacer(Modifier.height(3.dp))
            Text(
                "NIF/CIF: $taxId",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Entries with blank values are skipped, and the rest keep the list order.
            extra.forEach { (k, v) -> if (v.isNotBlank()) Text("$k: $v", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        Column(horizontalAlignment = Alignment.End) {
            // When inactive, the raw status string is shown as received.
            StatusBadge(
                if (subscriptionActive) "Suscripción activa" else "Suscripción: $subscriptionStatus",
                subscriptionActive
            )
            Spacer(Modifier.height(8.dp))
            StatusBadge(
                if (legalOk) "Condiciones aceptadas" else "Condiciones pendientes",
                legalOk
            )
        }
    }
    // The billing section needs an active subscription and at least one callback. If the
    // subscription is active but both callbacks are null, nothing is drawn here.
    if (subscriptionActive && (onManageBilling != null || onRefreshSubscription != null)) {
        Spacer(Modifier.height(20.dp)); HorizontalDivider(); Spacer(Modifier.height(16.dp))
        Text("Suscripción y facturación", fontWeight = FontWeight.ExtraBold, color = BrandNavy)
        Spacer(Modifier.height(6.dp))
        Text("Tu panel está activo. Puedes consultar o modificar la suscripción sin salir del programa.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The billing button still shows when payment isn't ready, but it stays disabled until
            // paymentReady is true.
            onManageBilling?.let { Button(it, enabled = paymentReady) { Text("Pasarelas de pago") } }
            onRefreshSubscription?.let { OutlinedButton(it) { Text("Refrescar", color = BrandNavy) }
            }
        }
    } else if (!subscriptionActive) {
        // With no active subscription, refresh is the only action, labelled as a check for
        // sign-up. Without that callback nothing is shown.
        onRefreshSubscription?.let { OutlinedButton(it) { Text("Comprobar alta de suscripción", color = BrandNavy) }
        }
    }
    if (!legalOk) {
        // The terms section needs both pending terms and an accept callback. Without the callback,
        // only the pending badge reports the state.
        onAcceptLegal?.let {
            Spacer(Modifier.height(20.dp)); HorizontalDivider(); Spacer(Modifier.height(16.dp))
            Text("Condiciones vigentes", fontWeight = FontWeight.ExtraBold, color = BrandNavy)
            Spacer(Modifier.height(6.dp))
            Text("Debes aceptar las condiciones vigentes antes de generar documentos DeCA.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ DesktopFiles.openUrl("https://company.example/terms.html") }) {
                    Text(
                        "Términos y Condiciones",
                        color = BrandNavy
                    )
                }
                OutlinedButton({ DesktopFiles.openUrl("https://company.example/privacy_policy.html") }) {
                    Text(
                        "Privacidad",
                        color = BrandNavy
                    )
                }
                // This button alone records acceptance. The two link buttons only open the
                // documents.
                Button(it) { Text("He leído y acepto las condiciones vigentes") }
            }
        }
    }
}
