package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.CreditSyncResult

/** Checks that the result belongs to the pending checkout and removes its record once the state is final. */
fun resolveCreditCheckoutResult(
    journal: CreditCheckoutJournal,
    pending: PendingCreditCheckout,
    result: CreditSyncResult
): Boolean {
    // A result for another company or request fails here and leaves the record untouched.
    require(result.status.companyId == pending.companyId &&
        result.requestId == pending.requestId) { "La respuesta no corresponde a la recarga de esta empresa." }
    // Other states keep the record so the checkout can be checked again.
    if (result.state !in setOf("paid", "closed_unpaid")) return false
    journal.resolve(pending, result.state)
    return true
}
