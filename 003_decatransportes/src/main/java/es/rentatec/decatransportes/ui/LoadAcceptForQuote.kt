/*
 * Fetches the quote acceptance journal entry keyed by account and company id, passing its nullable
 * result straight through.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.QuoteAcceptanceJournal
import org.json.JSONObject

internal fun loadAcceptForQuote(
    journal: QuoteAcceptanceJournal,
    accountId: Long,
    company: CompanyAccess
): JSONObject? = journal.load(accountId, company.companyId)
