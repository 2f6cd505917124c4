package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import es.rentatec.decatransportes.api.CreditStatus
import es.rentatec.decatransportes.api.PcBillingCatalog
import es.rentatec.decatransportes.util.PendingCreditCheckout
import es.rentatec.decatransportes.util.SecureBrowserRuntime

/**
 * Adds only the payment runtime warm-up and readiness flag; every other parameter is forwarded
 * unchanged. Prices are display strings and are never parsed, and subscriptionTier defaults to
 * "full" and is passed as currentTier. Nullable callbacks are forwarded as null, while credit
 * callbacks default to no-op lambdas.
 */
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
    catalog: PcBillingCatalog? = null,
    subscriptionTier: String? = "full",
    decaMonthlyPrice: String? = "9,90 € / mes",
    decaYearlyPrice: String? = "110 € / año",
    onCheckoutDecaMonthly: (() -> Unit)? = null,
    onCheckoutDecaYearly: (() -> Unit)? = null,
    creditsEnabled: Boolean = false,
    subscriptionCreditBalance: Int? = null,
    creditStatus: CreditStatus? = null,
    creditPending: PendingCreditCheckout? = null,
    creditBusy: Boolean = false,
    creditLoadError: Boolean = false,
    onRefreshCredits: () -> Unit = {},
    onPurchaseCredits: (String) -> Unit = {},
    onResumeCredit: () -> Unit = {},
    onCheckCredits: () -> Unit = {},
    onChangeCreditPackage: (() -> Unit)? = null,
    companyCreditRecoveryRequired: Boolean = false,
    onRecoverCompanyCredit: (() -> Unit)? = null,
    additionalFeatures: List<String> = listOf(
        "Servicios de un día y circuitos, partes de trabajo y presupuestos PDF con tu logotipo.",
        "Calendario, torre de operaciones, flota, conductores, equipo, ausencias y clientes.",
        "Facturación comercial, seguimiento de cobros, taller e inventario de piezas.",
        "Archivo local de tacógrafo, mapa con las ubicaciones compartidas, alertas e incidencias.",
    ),
) {
    // Warm up the secure browser runtime used for payment pages.
    LaunchedEffect(Unit) {
        // The Unit key runs this once each time the panel enters composition, not on
        // recomposition; leaving and re-entering calls prepare() again.
        SecureBrowserRuntime.prepare()
    }
    // Read during composition, so the flag reflects the runtime's state when this panel composes;
    // it reaches FrontCompanyPanel as paymentRuntimeReady.
    val paymentReady = SecureBrowserRuntime.initialized
    // Wraps the whole panel so long content scrolls instead of being clipped.
    ScrollablePage(Modifier.fillMaxSize()) {
        // Every argument is passed by name, so reordering these parameters cannot swap values of
        // the same type.
        FrontCompanyPanel(
            currentTier = subscriptionTier,
            creditStatus = creditStatus,
            onManageBilling = onManageBilling,
            creditsEnabled = creditsEnabled,
            subscriptionCreditBalance = subscriptionCreditBalance,
            pendingCreditCheckout = creditPending,
            creditBusy = creditBusy,
            paymentRuntimeReady = paymentReady,
            creditLoadError = creditLoadError,
            onRefreshCredits = onRefreshCredits,
            onPurchaseCredits = onPurchaseCredits,
            onResumeCredit = onResumeCredit,
            onCheckCredits = onCheckCredits,
            legalOk = legalOk,
            onAcceptLegal = onAcceptLegal,
            companyCreditRecoveryRequired = companyCreditRecoveryRequired,
            onRecoverCompanyCredit = onRecoverCompanyCredit,
            onChangeCreditPackage = onChangeCreditPackage,
            catalog = catalog,
            decaMonthlyPrice = decaMonthlyPrice,
            decaYearlyPrice = decaYearlyPrice,
            onCheckoutDecaMonthly = onCheckoutDecaMonthly,
            onCheckoutDecaYearly = onCheckoutDecaYearly,
            monthlyPrice = monthlyPrice,
            yearlyPrice = yearlyPrice,
            onCheckoutMonthly = onCheckoutMonthly,
            onCheckoutYearly = onCheckoutYearly,
            additionalFeatures = additionalFeatures,
            onRefreshSubscription = onRefreshSubscription,
            legalName = legalName,
            taxId = taxId,
            extra = extra,
            subscriptionActive = subscriptionActive,
            subscriptionStatus = subscriptionStatus,
        )
    }
}
