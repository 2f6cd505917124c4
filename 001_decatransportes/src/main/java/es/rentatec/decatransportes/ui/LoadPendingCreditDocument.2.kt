package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.PendingCreditDocument

/**
 * Keyed by user and company together, so pending documents never mix across companies for one
 * user.
 */
suspend fun loadPendingCreditDocument(
    creditDocumentJournal: CreditDocumentJournal,
    userId: Long,
    company: CompanyAccess,
): PendingCreditDocument = creditDocumentJournal.load(userId, company.companyId)
