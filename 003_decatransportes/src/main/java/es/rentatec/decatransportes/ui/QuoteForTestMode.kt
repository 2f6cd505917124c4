/*
 * Chooses the quote to use: in test mode the initial quote as is, otherwise the result of
 * customerStore.decorate for this account and company.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.IndependentQuoteCustomerStore
import org.json.JSONObject

internal fun quoteForTestMode(
    testMode: Boolean,
    initialQuote: JSONObject,
    customerStore: IndependentQuoteCustomerStore,
    accountId: Long,
    company: CompanyAccess
): JSONObject? = if (testMode) initialQuote else customerStore.decorate(
    accountId,
    company.companyId,
    initialQuote
)
