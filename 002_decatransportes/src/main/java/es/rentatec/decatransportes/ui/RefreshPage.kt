/*
 * Converts a JSON array page of quotes into a list in array order, calling independentQuoteNumber
 * on each object.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.IndependentQuoteCustomerStore
import es.rentatec.decatransportes.util.independentQuoteNumber
import org.json.JSONArray

/**
 * Outside test mode, customerStore.decorate's result replaces each object.
 */
private fun refreshPage(
    array: JSONArray,
    testMode: Boolean,
    customerStore: IndependentQuoteCustomerStore,
    accountId: Long,
    company: CompanyAccess
) = (0 until array.length()).map { index ->
    array.getJSONObject(index).also { it.independentQuoteNumber() }.let { raw ->
        if (testMode) raw else customerStore.decorate(accountId, company.companyId, raw)
    }
}
