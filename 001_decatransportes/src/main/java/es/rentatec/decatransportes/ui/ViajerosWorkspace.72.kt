package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.api.CreditStatus
import es.rentatec.decatransportes.util.PendingCreditCheckout
import es.rentatec.decatransportes.util.SecureBrowserRuntime

/**
 * This is the company and billing page. What it shows depends on subscriptionActive, the status
 * string, the tier and creditStatus.effectiveMode. The credit-purchase card, the plan offers and
 * the company section are each shown or hidden independently.
 */
@Composable
private fun CompanyPanel(
    subscriptionStatus: String,
    subscriptionActive: Boolean,
    subscriptionTier: String,
    creditStatus: CreditStatus?,
    paymentReady: Boolean,
    monthlyPrice: String,
    yearlyPrice: String,
    decaMonthlyPrice: String,
    decaYearlyPrice: String,
    onCheckoutDecaMonthly: () -> Unit,
    onCheckoutDecaYearly: () -> Unit,
    onCheckoutMonthly: () -> Unit,
    onCheckoutYearly: () -> Unit,
    onPurchaseCredits: (Int) -> Unit,
    onRefreshCredits: () -> Unit,
    onRecoverCompanyCredit: () -> Unit,
    onResumeCredit: () -> Unit,
    onCheckCredits: () -> Unit,
    onManageBilling: (() -> Unit)?,
    onRefreshSubscription: () -> Unit,
    onChangeCreditPackage: () -> Unit,
    legalName: String?,
    taxId: String?,
    extra: List<String>,
    additionalFeatures: List<String> = emptyList(),
    creditPending: PendingCreditCheckout? = null,
) {
    // Nothing is rendered when no view model is provided through LocalDriverViewModel.
    val vm = LocalDriverViewModel.current ?: return
    val creditBusy by vm.creditPackageBusy.collectAsState()
    val creditLoadError by vm.creditLoadError.collectAsState()
    val subscriptionCreditBalance by vm.subscriptionCreditsRemaining.collectAsState()
    // Credits are enabled only for the exact status strings "trialing" and "active". This is
    // separate from subscriptionActive, so a subscription can be active while this is false, which
    // the balance card below relies on.
    val creditsEnabled = subscriptionStatus == "trialing" || subscriptionStatus == "active"
    val catalog by vm.pcBillingCatalog.collectAsState()
    val legalOk by vm.legalAccepted.collectAsState()
    val companyCreditRecoveryRequired by vm.companyCreditRecoveryRequired.collectAsState()
    val activationDenmark by vm.activationDenmark.collectAsState()
    val activationPpa by vm.activationPpa.collectAsState()
    // This captures the activationDenmark and activationPpa values read in this composition. The
    // lambda is rebuilt on every recomposition, so it always passes the latest collected values.
    val onAcceptLegal = { vm.acceptLegal(activationDenmark, activationPpa) }

    ScrollablePage {
        PageHeader(
            if (subscriptionActive) "Empresa y facturación" else "Activa tu panel",
            if (subscriptionActive) "Datos de empresa, condiciones y suscripción"
            else "Tu cuenta está creada. Elige un plan para empezar a trabajar.",
        )
        Spacer(Modifier.height(18.dp))
        // The upgrade prompt appears only for an active "deca_only" tier outside credits mode. A
        // null creditStatus counts as outside credits mode. The button is omitted when
        // onManageBilling is null, but both spacers stay.
        if (subscriptionActive && subscriptionTier == "deca_only" && creditStatus?.effectiveMode != "credits") {
            GuidanceCard(
                "Tu plan: Solo documento DeCa",
                "Incluye hojas de ruta digitales, PDF y QR. Los conductores pueden consultar y rectificar sus documentos asignados, indicando el motivo y conservando el historial. Para el resto de funciones, amplía al ERP completo.",
                Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(16.dp))
            onManageBilling?.let { manage ->
                Button(onClick = manage) { Text("Ampliar al ERP completo") }
            }
            Spacer(Modifier.height(16.dp))
        }
        // This card appears only when the balance is known (non-null) and credits are disabled
        // while the subscription is active. In that state the balance is kept, not spent.
        if (!creditsEnabled && subscriptionActive && subscriptionCreditBalance != null) {
            GuidanceCard(
                "Hojas disponibles: $subscriptionCreditBalance",
                "Tu suscripción está activa. Tus créditos se conservan y no se gastan mientras esté vigente.",
                Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(18.dp))
        }
        if (creditsEnabled) {
            CreditPurchaseCard(
                creditStatus,
                creditPending,
                creditBusy,
                paymentReady,
                creditLoadError,
                onRefreshCredits,
                onPurchaseCredits,
                onResumeCredit,
                onCheckCredits,
                legalOk,
                onAcceptLegal,
                companyCreditRecoveryRequired,
                onRecoverCompanyCredit,
                onChangeCreditPackage,
            )
            Spacer(Modifier.height(18.dp))
        }

        // Los planes se ofrecen sin suscripción activa o cuando la cuenta trabaja en modo créditos.
        if (!(subscriptionActive && creditStatus?.effectiveMode != "credits")) {
            if (!subscriptionActive) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = softBlue,
                    border = BorderStroke(1.dp, brandBlue.copy(alpha = 0.18f)),
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text("Elige cómo quieres empezar", color = brandNavy, fontWeight = FontWeight.Bold)
                        Text(
                            "Puedes contratar solo el documento DeCa o el ERP completo.",
                            color = textMuted
                        )
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            if (subscriptionActive && creditStatus?.effectiveMode == "credits") {
                Text(
                    "También puedes contratar una suscripción. Tus hojas de prepago se conservan y no se gastan mientras esté activa.",
                    color = textMuted
                )
                Spacer(Modifier.height(12.dp))
            }
            Text("Solo documento DeCa", color = brandNavy, fontWeight = FontWeight.Bold)
            Text(
                "Hoja de ruta digital · PDF · QR. Los conductores consultan y rectifican sus hojas asignadas con motivo e historial; no crean documentos nuevos ni acceden a la gestión ERP.",
                color = textMuted
            )
            Spacer(Modifier.height(10.dp))
            // The displayed price falls back to the passed-in string when the catalog is missing,
            // but the buttons need a non-null catalog whose canBuy returns true. A null catalog
            // therefore shows prices with both buttons disabled. Monthly and yearly are gated
            // separately.
            PlanChoices(
                monthly = catalog?.plan("deca_monthly")?.price ?: decaMonthlyPrice,
                yearly = catalog?.plan("deca_yearly")?.price ?: decaYearlyPrice,
                onMonthly = onCheckoutDecaMonthly,
                onYearly = onCheckoutDecaYearly,
                enabled = paymentReady && catalog?.canBuy("deca_monthly") == true,
                yearlyEnabled = paymentReady && catalog?.canBuy("deca_yearly") == true,
                suffix = "Solo DeCa"
            )
            Spacer(Modifier.height(20.dp))
            Text("ERP completo", color = brandNavy, fontWeight = FontWeight.Bold)
            Text(
                "Documentos DeCa y todas las funciones de gestión de este módulo.",
                color = textMuted
            )
            Spacer(Modifier.height(10.dp))
            PlanChoices(
                monthly = catalog?.plan("monthly")?.price ?: monthlyPrice,
                yearly = catalog?.plan("yearly")?.price ?: yearlyPrice,
                onMonthly = onCheckoutMonthly,
                onYearly = onCheckoutYearly,
                enabled = paymentReady && catalog?.canBuy("monthly") == true,
                yearlyEnabled = paymentReady && catalog?.canBuy("yearly") == true,
                suffix = "ERP completo"
            )
            // This message explains why the plan buttons are disabled while the catalog has not
            // loaded.
            if (catalog == null) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "No se ha confirmado la disponibilidad de los planes. Pulsa Actualizar estado antes de contratar.",
                    color = textMuted
                )
            }
            if (additionalFeatures.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, borderSoft)
                ) {
                    // Each additional feature is shown on its own line.
                    ViajerosWorkspaceLinesCard(
                        label = "gestionado por su organización",
                        body = additionalFeatures.joinToString("\n")
                    )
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
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.Lock, contentDescription = null, tint = Color(0xFF16794A), modifier = Modifier.size(13.dp))
                        Text(
                            "Pago seguro",
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFF16794A),
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    "El pago se realiza dentro de Vultor; no se abre el navegador externo.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
            Spacer(Modifier.height(8.dp))
            // Branch order sets precedence: a pending restart outranks an error, and an error
            // outranks initialized. Progress is truncated, not rounded, so 42.9 shows as "42 %".
            val secureStateText = when {
                SecureBrowserRuntime.restartRequired ->
                    "Componente de pago instalado. Cierra y abre Vultor una vez para activarlo."
                !SecureBrowserRuntime.error.isNullOrBlank() ->
                    "No se pudo preparar el pago seguro. Puedes reintentar sin cerrar Vultor."
                SecureBrowserRuntime.initialized -> "Pago seguro listo."
                SecureBrowserRuntime.initializing ->
                    "Preparando pago seguro… ${SecureBrowserRuntime.progress.toInt()} %"
                else -> "Preparando pago seguro…"
            }
            // The colour follows the same precedence as the text. The initializing and not-started
            // states share the muted colour.
            val secureStateColor = when {
                SecureBrowserRuntime.restartRequired -> Color(0xFF9A6700)
                !SecureBrowserRuntime.error.isNullOrBlank() -> MaterialTheme.colorScheme.error
                SecureBrowserRuntime.initialized -> Color(0xFF16794A)
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            Text(
                secureStateText,
                color = secureStateColor,
                fontSize = 12.sp,
                fontWeight = if (SecureBrowserRuntime.initialized) FontWeight.SemiBold else FontWeight.Normal,
            )
            // The retry button depends only on a non-blank error, so it also appears when the
            // restart message takes precedence in the text above.
            if (!SecureBrowserRuntime.error.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = { SecureBrowserRuntime.retry() }) {
                    Text("Reintentar")
                }
            }
            Spacer(Modifier.height(20.dp))
        }
        // The company details section is always rendered, whatever the subscription or credit
        // state.
        SectionCard(modifier = Modifier.fillMaxWidth()) {
            companyPanelContent(
                subscriptionActive = subscriptionActive,
                creditStatus = creditStatus,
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
}
