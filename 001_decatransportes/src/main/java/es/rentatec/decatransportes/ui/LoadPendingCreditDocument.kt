/*
 * Looks up the journal's pending credit document for one account and company, returning whatever
 * load gives, null included.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.PendingCreditDocument

internal fun loadPendingCreditDocument(
    journal: CreditDocumentJournal,
    accountId: Long,
    companyId: Long
): PendingCreditDocument? = journal.load(accountId, companyId)

/**
 * This public suspend variant takes a CompanyAccess instead of a raw ID and reads companyId from
 * it, so both overloads reach the same load.
 */
suspend fun loadPendingCreditDocument(
    creditDocumentJournal: CreditDocumentJournal,
    userId: Long,
    company: CompanyAccess,
): PendingCreditDocument? = creditDocumentJournal.load(userId, company.companyId)
