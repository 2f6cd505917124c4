/*
 * Renders a company's subscription and billing panel, with one card per payment plan. CompanyPanel
 * starts preparing SecureBrowserRuntime when it is first composed. It reads that runtime's
 * initialized, preparing and error values to decide which payment actions are enabled and whether
 * to offer a retry. Each optional callback controls its own control: a null callback hides that
 * button or plan. The panel passes its readiness flag down to PlanCard, so every checkout button
 * and the billing button follow the same value.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Payment
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.decaDetailText
import es.rentatec.decatransportes.util.SecureBrowserRuntime

// The draft document takes the negated service id.
private fun PassengerService.toDecaDraft() = DecaDocument(
    -id.coerceAtLeast(1L),
    driverMembershipId,
    "",
    vehiclePlate,
    clientName,
    clientTaxId,
    origin,
    destination,
    date,
    driverName,
    serviceType,
    decaDetailText(this),
    1,
    0L,
    0L,
    true,
    "",
    "",
    teamDriving,
    driverName,
    secondaryDriverName,
    secondaryDriverMembershipId
)

@Composable
fun CompanyPanel(
    legalName: String,
    taxId: String,
    subscriptionActive: Boolean,
    subscriptionStatus: String,
    legalOk: Boolean,
    extra: List<Pair<String, String>> = emptyList(),
    monthlyPrice: String? = "19,90 € / mes",
    yearlyPrice: String? = "199 € / año",
    yearlyNote: String? = "Ahorra frente al mensual",
    onAcceptLegal: (() -> Unit)? = null,
    onCheckoutMonthly: (() -> Unit)? = null,
    onCheckoutYearly: (() -> Unit)? = null,
    onManageBilling: (() -> Unit)? = null,
    onRefreshSubscription: (() -> Unit)? = null,
    additionalFeatures: List<String>? = listOf(
        "Servicios de un día y circuitos, partes de trabajo y presupuestos PDF con tu logotipo.",
        "Calendario, torre de operaciones, flota, conductores, equipo, ausencias y clientes.",
        "Facturación comercial, seguimiento de cobros, taller e inventario de piezas.",
        "Archivo local de tacógrafo, mapa con las ubicaciones compartidas, alertas e incidencias."
    )
) {
    // Keyed on Unit, so prepare runs once when the panel enters composition, not on each
    // recomposition or argument change.
    LaunchedEffect(Unit) { SecureBrowserRuntime.prepare() }
    // Read during composition and shared by both plan cards, the retry block and the billing
    // button, so all of them agree on whether payment can start.
    val paymentReady = SecureBrowserRuntime.initialized
    ScrollablePage(Modifier.fillMaxSize()) {
        // A blank legal name falls back to "Empresa". The badge text depends only on
        // subscriptionActive, not on legalOk.
        ProfileHeader(legalName.ifBlank { "Empresa" }, "Suscripción del titular", if (subscriptionActive) "Activa" else "Por activar")
        // Situación de la empresa.
        PanelCard("Suscripción y cobro", Icons.Rounded.Payment) {
            RowDivider()
            KeyValue("NIF", taxId)
            // Extra label/value pairs appear between NIF and Estado in list order. An empty list
            // adds no rows.
            extra.forEach { (label, value) -> KeyValue(label, value) }
            KeyValue("Estado", subscriptionStatus)
            // The Cobro row reflects only legalOk, so it can read "Bloqueado" even when the
            // subscription status is active.
            KeyValue(
                "Cobro",
                if (legalOk) "Activo"
                else "Bloqueado: aún no cobramos en esta sesión"
            )
            // Shown only while legal terms are unaccepted and a handler exists. Once the caller
            // passes legalOk = true, the button disappears.
            if (!legalOk && onAcceptLegal != null) {
                OutlinedButton(
                    onClick = onAcceptLegal,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Aceptar condiciones legales") }
            }
            Column(verticalArrangement = Arrangement.spacedBy(Space.Sm)) {
                // A plan needs both a price and a checkout handler. Passing a null price hides the
                // plan even when a handler is given, and the default handler is null, so callers
                // must supply one.
                if (monthlyPrice != null && onCheckoutMonthly != null) {
                    PlanCard(
                        "Mensual",
                        monthlyPrice,
                        "Sin permanencia",
                        recommended = false,
                        onCheckoutMonthly,
                        paymentReady,
                        Modifier.fillMaxWidth()
                    )
                }
                // A null yearlyNote is turned into an empty note line rather than removing the
                // line.
                if (yearlyPrice != null && onCheckoutYearly != null) {
                    PlanCard(
                        "Anual",
                        yearlyPrice,
                        yearlyNote ?: "",
                        recommended = true,
                        onCheckoutYearly,
                        paymentReady,
                        Modifier.fillMaxWidth()
                    )
                }
            }
            // The retry block exists only while the runtime is not initialized. Its click calls
            // prepare again, outside the launched effect.
            if (!paymentReady) {
                OutlinedButton(
                    onClick = { SecureBrowserRuntime.prepare() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // While a preparation is in flight, the button shows a spinner instead of the
                    // retry label.
                    if (SecureBrowserRuntime.preparing) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                Modifier.size(16.dp),
                                strokeWidth = 2.dp
                            )
                            Text("Preparando el pago seguro…")
                        }
                    } else {
                        Text("Reintentar pago seguro")
                    }
                }
                // An error is shown only when the runtime reports one, and only inside the
                // not-ready block, so it is hidden once initialization succeeds.
                SecureBrowserRuntime.error?.let { detail ->
                    Text(
                        detail,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            // Refreshing the status is not gated by paymentReady and stays available even when
            // checkout is blocked.
            if (onRefreshSubscription != null) {
                OutlinedButton(
                    onClick = onRefreshSubscription,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Actualizar estado con el proveedor") }
            }
            // This button stays visible but disabled until the runtime is ready, unlike the
            // refresh button.
            if (onManageBilling != null) {
                TextButton(
                    onClick = onManageBilling,
                    enabled = paymentReady,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Gestionar suscripción y facturas") }
            }
            // A null list shows no feature lines. The default shows four.
            additionalFeatures?.forEach { feature ->
                Text(
                    feature,
                    style = MaterialTheme.typography.bodySmall,
                    color = Ink2
                )
            }
        }
        // Always shown, whatever the subscription, legal or runtime state.
        InfoRibbon("El cobro sin conexión está bloqueado mientras el estado remoto no esté activo; no se registra ningún dato de la tarjeta en Flota Demo.")
    }
}

/**
 * Draws one plan. recommended switches the tint, raises elevation from 2.dp to 4.dp and adds a
 * badge chip. paymentReady controls the status line and the button.
 */
@Composable
private fun PlanCard(
    name: String,
    price: String,
    note: String,
    recommended: Boolean,
    onChoose: () -> Unit,
    paymentReady: Boolean,
    modifier: Modifier = Modifier
) {
    ElevatedCard(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.elevatedCardColors(
            containerColor = if (recommended) Color(0xFFF4F9FF) else Color.White
        ),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = if (recommended) 4.dp else 2.dp)
    ) {
        Column(Modifier.fillMaxWidth().padding(Space.Lg)) {
            if (recommended) {
                // Disabled with an empty click handler, so the chip acts only as a label.
                AssistChip(onClick = {}, label = { Text("Más completo") }, enabled = false)
            }
            Text(name, style = MaterialTheme.typography.titleLarge)
            // Limited to one line and ellipsized, so a long price string cannot push the card
            // taller.
            Text(
                price,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.padding(top = Space.Sm),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(note, color = Ink2, style = MaterialTheme.typography.bodySmall)
            // Tells the user whether the checkout button will work. It uses BlueDeep when ready
            // and Warning when pending.
            Text(
                if (paymentReady) "Se abre un enlace seguro del proveedor"
                else "Cobro protegido pendiente",
                color = if (paymentReady) BlueDeep else Warning,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold
            )
            // Enabled only when paymentReady is true. The label joins the plan name, e.g.
            // "Contratar Anual".
            Button(
                onClick = onChoose,
                enabled = paymentReady,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Contratar $name") }
        }
    }
}
