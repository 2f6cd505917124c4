/*
 * Reads the independent quote journal entry keyed by account and company id; a null result is
 * returned unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.IndependentQuoteJournal
import org.json.JSONObject

internal fun loadJournal(
    journal: IndependentQuoteJournal,
    accountId: Long,
    company: CompanyAccess
): JSONObject? = journal.load(accountId, company.companyId)
