/*
 * Returns the credit document the journal holds for this account and the company's companyId, or
 * null when load yields null.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.PendingCreditDocument

internal fun loadStoredCreditDocument(
    creditDocumentJournal: CreditDocumentJournal,
    accountId: Long,
    company: CompanyAccess
): PendingCreditDocument? {
    return creditDocumentJournal.load(accountId, company.companyId)
}
