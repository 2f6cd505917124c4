/*
 * Builds the company panel, which works in two modes picked by subscriptionActive. Without an
 * active subscription it shows a pending-plan banner, the monthly and yearly pricing options sized
 * to the available width, any extra feature lines, and a secure-payment status line read from
 * SecureBrowserRuntime with a retry button when that runtime reports an error. With an active
 * subscription that whole activation block is skipped. In both modes it ends with a card holding
 * CompanyPanelStatus, which gets the billing, legal and subscription inputs. Every button click
 * goes out through the caller's lambdas, except retry, which calls SecureBrowserRuntime directly.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.util.SecureBrowserRuntime

/*
 * Content of the company panel: page header, subscription payment area,
 * feature list, secure payment status and the billing/legal section.
 */
@Composable
private fun ColumnScope.CompanyPanelContent(
    subscriptionActive: Boolean,
    additionalFeatures: List<String>,
    monthlyPrice: String,
    onCheckoutMonthly: () -> Unit,
    paymentReady: Boolean,
    yearlyPrice: String,
    yearlyNote: String,
    onCheckoutYearly: () -> Unit,
    onManageBilling: () -> Unit,
    onRefreshSubscription: () -> Unit,
    legalOk: Boolean,
    onAcceptLegal: () -> Unit,
    legalName: String,
    taxId: String,
    extra: List<String>,
    subscriptionStatus: String,
) {
    // Title and subtitle both depend on subscriptionActive, so an inactive account is invited to
    // pick a plan, while an active one sees the billing heading.
    PageHeader(
        title = if (subscriptionActive) "Empresa y facturación" else "Activa tu panel",
        subtitle = if (subscriptionActive) "Datos de empresa, condiciones y suscripción" else "Tu cuenta está creada. Elige un plan para empezar a trabajar.",
    )
    Spacer(Modifier.height(18.dp))
    // Everything up to the closing spacer at 162 renders only while the subscription is inactive.
    // Once it becomes active, the header is followed directly by the status card.
    if (!subscriptionActive) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = softBlue,
            border = BorderStroke(1.dp, brandBlue.copy(alpha = 0.18f)),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Lock, null, tint = brandBlue)
                Spacer(Modifier.width(10.dp))
                Text("Plan pendiente de activación", fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(18.dp))
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The width comes from the measured constraints, not the screen size. A 600 dp slot is
            // compact, while 700 dp or more is not, because the comparison is strictly less-than.
            val compact = maxWidth < 700.dp
            // Both branches pass the same arguments to CompanyPanelPricing. In the compact case
            // the call is wrapped in a Column whose children are spaced 14 dp apart; otherwise it
            // is placed straight in the box.
            if (compact) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    CompanyPanelPricing(
                        monthlyPrice = monthlyPrice,
                        onCheckoutMonthly = onCheckoutMonthly,
                        paymentReady = paymentReady,
                        yearlyPrice = yearlyPrice,
                        yearlyNote = yearlyNote,
                        onCheckoutYearly = onCheckoutYearly,
                    )
                }
            } else {
                CompanyPanelPricing(
                    monthlyPrice = monthlyPrice,
                    onCheckoutMonthly = onCheckoutMonthly,
                    paymentReady = paymentReady,
                    yearlyPrice = yearlyPrice,
                    yearlyNote = yearlyNote,
                    onCheckoutYearly = onCheckoutYearly,
                )
            }
        }
        // An empty feature list produces neither the bordered card nor the spacer above it, so the
        // gap before the payment badge stays 12 dp rather than 28 dp.
        if (additionalFeatures.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = Color.White,
                border = BorderStroke(1.dp, borderSoft),
            ) {
                CompanyPanelFeatureList(additionalFeatures)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = softGreen,
                border = BorderStroke(1.dp, Color(0xFF16794A).copy(alpha = 0.10f)),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.Lock, null, tint = Color(0xFF16794A), modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(5.dp))
                    Text("Pago seguro", style = MaterialTheme.typography.labelMedium, color = Color(0xFF16794A), fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.width(10.dp))
            Text(
                text = "El pago se realiza dentro de RentaTec; no se abre el navegador externo.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The text is chosen by the first state that matches, in order. If restartRequired and a
        // non-blank error are both set, the restart message wins. A blank or null error counts as
        // no error.
        Text(
            text = when {
                    SecureBrowserRuntime.restartRequired -> "Componente de pago instalado. Cierra y abre RentaTec una vez para activarlo."
                    !SecureBrowserRuntime.error.isNullOrBlank() -> "No se pudo preparar el pago seguro. Puedes reintentar sin cerrar RentaTec."
                    SecureBrowserRuntime.initialized -> "Pago seguro listo."
                    // Only reached while the runtime is initializing and nothing earlier matched.
                    // toInt drops any fraction, so a progress of 42.9 would show as 42 %.
                    SecureBrowserRuntime.initializing -> "Preparando pago seguro… ${SecureBrowserRuntime.progress.toInt()} %"
                    else -> "Preparando pago seguro…"
                },
            color = when {
                    // The colour checks follow the same order as the text above but have no
                    // initializing branch, so the progress message uses the same muted colour as
                    // the fallback.
                    SecureBrowserRuntime.restartRequired -> Color(0xFF9A6700)
                    !SecureBrowserRuntime.error.isNullOrBlank() -> MaterialTheme.colorScheme.error
                    SecureBrowserRuntime.initialized -> Color(0xFF16794A)
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
            fontSize = 12.sp,
            fontWeight = if (SecureBrowserRuntime.initialized) FontWeight.SemiBold else FontWeight.Normal,
        )
        // Uses the same non-blank error test as the message, so the retry button can also appear
        // while the restart message is shown, when both states are set.
        if (!SecureBrowserRuntime.error.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = { SecureBrowserRuntime.retry() },
            ) {
                Text("Reintentar", maxLines = 1)
            }
        }
        // Puts 20 dp between the activation block and the status card. It is only added when that
        // block is present.
        Spacer(Modifier.height(20.dp))
    }

    // Solo empresa, condiciones y suscripción.
    SectionCard(modifier = Modifier.fillMaxWidth()) {
        // Rendered regardless of subscription state. It also receives paymentReady, which the
        // pricing options receive as well.
        CompanyPanelStatus(
            subscriptionActive = subscriptionActive,
            onManageBilling = onManageBilling,
            onRefreshSubscription = onRefreshSubscription,
            legalOk = legalOk,
            onAcceptLegal = onAcceptLegal,
            legalName = legalName,
            taxId = taxId,
            extra = extra,
            subscriptionStatus = subscriptionStatus,
            paymentReady = paymentReady,
        )
    }
}
