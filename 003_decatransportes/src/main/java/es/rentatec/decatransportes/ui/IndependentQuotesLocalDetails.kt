/*
 * Decorates a confirmed quote with locally stored customer details for this account and company by
 * handing the work entirely to the customer store.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.IndependentQuoteCustomerStore

import org.json.JSONObject

internal suspend fun independentQuotesLocalDetails(
    customerStore: IndependentQuoteCustomerStore,
    accountId: Long,
    company: CompanyAccess,
    confirmedQuote: JSONObject,
): JSONObject = customerStore.decorate(accountId, company.companyId, confirmedQuote)
