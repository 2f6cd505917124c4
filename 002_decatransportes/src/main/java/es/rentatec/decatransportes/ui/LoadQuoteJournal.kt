/*
 * Loads the journal kept for one account and company id through IndependentQuoteJournal.load.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.IndependentQuoteJournal

private fun loadQuoteJournal(
    journal: IndependentQuoteJournal,
    accountId: Long,
    company: CompanyAccess
) = journal.load(accountId, company.companyId)
