/*
 * Records the outcome of a recovered checkout by passing the local pending entry and the resumed
 * result's state to the journal.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CreditResumeResult
import es.rentatec.decatransportes.util.CreditCheckoutJournal
import es.rentatec.decatransportes.util.PendingCreditCheckout

suspend fun resolveRecoveredCredit(
    creditJournal: CreditCheckoutJournal,
    local: PendingCreditCheckout,
    result: CreditResumeResult
) {
    creditJournal.resolve(local, result.state)
}
