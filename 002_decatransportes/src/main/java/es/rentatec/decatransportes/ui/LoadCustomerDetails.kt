/*
 * Asks the customer store for pending customer details for the original quote, scoped to the
 * account and the company's id.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.IndependentQuoteCustomerStore
import org.json.JSONObject

private fun loadCustomerDetails(
    customerStore: IndependentQuoteCustomerStore,
    accountId: Long,
    company: CompanyAccess,
    original: JSONObject
) = customerStore.pendingDetails(accountId, company.companyId, original)
