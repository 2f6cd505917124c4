/*
 * Looks up the pending credit document stored in the journal for one account and the selected
 * company's id; the result may be null.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.PendingCreditDocument

internal fun loadCreditDocument(
    creditDocumentJournal: CreditDocumentJournal,
    accountId: Long,
    company: CompanyAccess
): PendingCreditDocument? = creditDocumentJournal.load(accountId, company.companyId)
