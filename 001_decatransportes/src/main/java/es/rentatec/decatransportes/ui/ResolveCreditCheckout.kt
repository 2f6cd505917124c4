package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CreditSyncResult
import es.rentatec.decatransportes.util.CreditCheckoutJournal
import es.rentatec.decatransportes.util.PendingCreditCheckout

suspend fun resolveCreditCheckout(
    creditJournal: CreditCheckoutJournal,
    pending: PendingCreditCheckout,
    result: CreditSyncResult
) {
    // Only result.state reaches the journal; other fields of the sync result go unused here.
    creditJournal.resolve(pending, result.state)
}
