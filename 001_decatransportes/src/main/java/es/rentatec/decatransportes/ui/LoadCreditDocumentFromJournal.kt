/*
 * Fetches the journal's credit document for an account and company, keyed by accountId and
 * companyId, returning load's nullable result unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.PendingCreditDocument

internal fun loadCreditDocumentFromJournal(
    creditDocumentJournal: CreditDocumentJournal,
    accountId: Long,
    company: CompanyAccess
): PendingCreditDocument? {
    return creditDocumentJournal.load(accountId, company.companyId)
}
