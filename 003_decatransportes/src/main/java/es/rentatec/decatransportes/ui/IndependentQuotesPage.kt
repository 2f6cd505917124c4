/*
 * Turns one page of quotes from a JSON array into a list, running the number and workflow steps on
 * each quote and, outside test mode, decorating it with stored customer details.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.quoteWorkflow
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.IndependentQuoteCustomerStore
import es.rentatec.decatransportes.util.independentQuoteNumber

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun independentQuotesPage(
    array: JSONArray,
    advertisedWorkflow: Int,
    advertisedCircuits: Int,
    testMode: Boolean,
    customerStore: IndependentQuoteCustomerStore,
    accountId: Long,
    company: CompanyAccess,
): List<JSONObject> = (0 until array.length()).map { index ->
    val quote = array.getJSONObject(index)
    independentQuoteNumber(quote)
    // Each advertised flag counts as enabled only when it is exactly 1; any other value passes
    // false.
    quoteWorkflow(quote, advertisedWorkflow == 1, advertisedCircuits == 1)
    if (testMode) quote else customerStore.decorate(accountId, company.companyId, quote)
}
