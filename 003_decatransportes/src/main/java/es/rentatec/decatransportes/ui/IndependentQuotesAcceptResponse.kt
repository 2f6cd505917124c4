/*
 * Accepts an independent quote: in test mode it calls the API directly and validates the response,
 * otherwise the journal submits the body through a callback that makes the same API call.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.quoteAcceptedSnapshot
import es.rentatec.decatransportes.api.validateQuoteAcceptance
import es.rentatec.decatransportes.util.QuoteAcceptanceJournal

import org.json.JSONObject

internal suspend fun independentQuotesAcceptResponse(
    testMode: Boolean,
    api: DecaApiClient,
    token: String,
    body: JSONObject,
    acceptanceJournal: QuoteAcceptanceJournal,
    accountId: Long,
    expectCircuit: Boolean,
    originalQuote: JSONObject?,
): JSONObject = if (testMode) {
    api.acceptIndependentQuote(token, body).also { response ->
        validateQuoteAcceptance(body, response, expectCircuit, if (body.optString("action") == "replan") {
            originalQuote?.quoteAcceptedSnapshot()
        } else null)
    }
} else {
    acceptanceJournal.submit(accountId, body, expectCircuit, originalQuote) { api.acceptIndependentQuote(token, it) }
}
