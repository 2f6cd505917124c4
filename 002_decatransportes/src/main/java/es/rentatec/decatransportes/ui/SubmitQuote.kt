package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.util.IndependentQuoteCustomerDetails
import es.rentatec.decatransportes.util.IndependentQuoteCustomerStore
import org.json.JSONObject

/**
 * Test mode never touches the customer store; getJSONObject throws if the response lacks "quote"
 * or "data".
 */
private fun submitQuote(
    testMode: Boolean,
    api: DecaApiClient,
    token: String,
    body: JSONObject,
    customerStore: IndependentQuoteCustomerStore,
    accountId: Long,
    details: IndependentQuoteCustomerDetails
): JSONObject = if (testMode) {
    // En modo prueba se envia el cuerpo directamente y los datos del cliente
    // se copian en la respuesta recibida.
    api.saveIndependentQuote(token, body).also { saved ->
        saved.getJSONObject("quote").getJSONObject("data")
            .put("customer_address", details.address)
            .put("customer_contact_name", details.contactName)
    }
} else {
    // The store builds the payload that is actually saved, and its result becomes the returned
    // response.
    customerStore.submit(accountId, body, details) { payload ->
        api.saveIndependentQuote(token, payload)
    }
}
