/*
 * Loads the journal for an account and company id, making the same call as loadQuoteJournal.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.IndependentQuoteJournal

private fun loadSubmitJournal(
    journal: IndependentQuoteJournal,
    accountId: Long,
    company: CompanyAccess
) = journal.load(accountId, company.companyId)
