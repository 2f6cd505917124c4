/*
 * Asks the customer store for the pending customer details of a quote, scoped to one account and
 * the company's id.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.IndependentQuoteCustomerDetails
import es.rentatec.decatransportes.util.IndependentQuoteCustomerStore
import org.json.JSONObject

/**
 * The original quote JSON goes to the store unchanged, after the two ids.
 */
internal fun loadPendingDetails(
    customerStore: IndependentQuoteCustomerStore,
    accountId: Long,
    company: CompanyAccess,
    original: JSONObject
): IndependentQuoteCustomerDetails = customerStore.pendingDetails(
    accountId,
    company.companyId,
    original
)
