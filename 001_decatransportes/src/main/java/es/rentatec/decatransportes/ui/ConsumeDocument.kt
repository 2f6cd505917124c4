/*
 * Passes a pending credit document straight to the journal's consume call, with no checks added.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.PendingCreditDocument

internal fun consumeDocument(journal: CreditDocumentJournal, p: PendingCreditDocument) {
    journal.consume(p)
}
