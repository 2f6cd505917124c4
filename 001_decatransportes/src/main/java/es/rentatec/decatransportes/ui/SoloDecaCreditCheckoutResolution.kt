/*
 * Passes a pending credit checkout, its journal and a sync result to resolveCreditCheckoutResult,
 * returning that Boolean unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CreditSyncResult
import es.rentatec.decatransportes.util.CreditCheckoutJournal
import es.rentatec.decatransportes.util.PendingCreditCheckout
import es.rentatec.decatransportes.util.resolveCreditCheckoutResult

private suspend fun resolvePendingCreditCheckout(
    creditJournal: CreditCheckoutJournal,
    local: PendingCreditCheckout,
    result: CreditSyncResult
): Boolean {
    // Suspends for as long as the resolver does.
    return resolveCreditCheckoutResult(creditJournal, local, result)
}
