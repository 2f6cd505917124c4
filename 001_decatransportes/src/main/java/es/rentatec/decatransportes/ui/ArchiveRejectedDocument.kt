/*
 * Forwards a rejected pending credit document to the journal's archiveRejected call, adding no
 * checks of its own.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.PendingCreditDocument

internal fun archiveRejectedDocument(
    journal: CreditDocumentJournal,
    p: PendingCreditDocument
) {
    journal.archiveRejected(p)
}
