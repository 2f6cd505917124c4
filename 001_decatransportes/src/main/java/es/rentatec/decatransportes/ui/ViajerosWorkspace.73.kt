/*
 * Two private composables build parts of the company and plan screen. One chooses the text of a
 * plan card's button from a single readiness flag and shows it in bold inside a row. The other
 * passes its long list of company, subscription, price and credit values and callbacks straight to
 * CompanyPanel, each argument to the parameter of the same name. Neither keeps any state: what
 * they show comes from the caller, and clicks go back only through the lambdas passed in.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import es.rentatec.decatransportes.api.CreditStatus
import es.rentatec.decatransportes.api.PcBillingCatalog
import es.rentatec.decatransportes.util.PendingCreditCheckout

// Label of the plan card's button: the plan name once payment is ready, a waiting text otherwise.
@Composable
private fun RowScope.planCardButtonLabel(paymentReady: Boolean, name: String) {
    // The name is used only in the ready branch, so it is ignored when paymentReady is false. With
    // true and name "Pro", the button reads "Elegir Pro". Because this is a RowScope extension, it
    // can be called only inside a row scope, even though it uses no RowScope modifiers.
    Text(
        if (paymentReady) "Elegir $name" else "Preparando pago seguro…",
        fontWeight = FontWeight.Bold
    )
}

// Draws the company panel again with the same values.
@Composable
private fun CompanyPanelRecompose(
    legalName: String,
    taxId: String,
    subscriptionActive: Boolean,
    subscriptionStatus: String,
    legalOk: Boolean,
    extra: List<String>,
    monthlyPrice: String,
    yearlyPrice: String,
    yearlyNote: String,
    onAcceptLegal: () -> Unit,
    onCheckoutMonthly: () -> Unit,
    onCheckoutYearly: () -> Unit,
    onManageBilling: () -> Unit,
    onRefreshSubscription: () -> Unit,
    catalog: PcBillingCatalog,
    subscriptionTier: String,
    decaMonthlyPrice: String,
    decaYearlyPrice: String,
    onCheckoutDecaMonthly: () -> Unit,
    onCheckoutDecaYearly: () -> Unit,
    creditsEnabled: Boolean,
    subscriptionCreditBalance: Int?,
    creditStatus: CreditStatus,
    creditPending: PendingCreditCheckout?,
    creditBusy: Boolean,
    creditLoadError: Boolean,
    onRefreshCredits: () -> Unit,
    onPurchaseCredits: (String) -> Unit,
    onResumeCredit: () -> Unit,
    onCheckCredits: () -> Unit,
    onChangeCreditPackage: () -> Unit,
    companyCreditRecoveryRequired: Boolean,
    onRecoverCompanyCredit: () -> Unit,
    additionalFeatures: List<String>
) {
    // Every argument is passed by name, so reordering CompanyPanel's parameters cannot send a
    // value to the wrong place. If CompanyPanel gains a parameter without a default, it must be
    // added here too or this call stops compiling. The nullable subscriptionCreditBalance and
    // creditPending are passed unchanged, so CompanyPanel handles any null.
    CompanyPanel(
        legalName = legalName,
        taxId = taxId,
        subscriptionActive = subscriptionActive,
        subscriptionStatus = subscriptionStatus,
        legalOk = legalOk,
        extra = extra,
        monthlyPrice = monthlyPrice,
        yearlyPrice = yearlyPrice,
        yearlyNote = yearlyNote,
        onAcceptLegal = onAcceptLegal,
        onCheckoutMonthly = onCheckoutMonthly,
        onCheckoutYearly = onCheckoutYearly,
        onManageBilling = onManageBilling,
        onRefreshSubscription = onRefreshSubscription,
        catalog = catalog,
        subscriptionTier = subscriptionTier,
        decaMonthlyPrice = decaMonthlyPrice,
        decaYearlyPrice = decaYearlyPrice,
        onCheckoutDecaMonthly = onCheckoutDecaMonthly,
        onCheckoutDecaYearly = onCheckoutDecaYearly,
        creditsEnabled = creditsEnabled,
        subscriptionCreditBalance = subscriptionCreditBalance,
        creditStatus = creditStatus,
        creditPending = creditPending,
        creditBusy = creditBusy,
        creditLoadError = creditLoadError,
        onRefreshCredits = onRefreshCredits,
        onPurchaseCredits = onPurchaseCredits,
        onResumeCredit = onResumeCredit,
        onCheckCredits = onCheckCredits,
        onChangeCreditPackage = onChangeCreditPackage,
        companyCreditRecoveryRequired = companyCreditRecoveryRequired,
        onRecoverCompanyCredit = onRecoverCompanyCredit,
        additionalFeatures = additionalFeatures
    )
}
