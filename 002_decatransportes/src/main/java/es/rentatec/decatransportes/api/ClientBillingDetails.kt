/*
 * Converts client billing details to and from a JSONObject. normalized() runs json() and then
 * parse(), so the result has trimmed fields, uppercased center codes and exactly the fixed set of
 * center keys. parse() fills any absent field with a default instead of failing.
 */
package es.rentatec.decatransportes.api

import org.json.JSONObject

data class ClientBillingDetails(
    val recipientType: String = "business",
    val customer: ClientBillingParty = ClientBillingParty(),
    val centers: Map<String, ClientBillingCenter> = emptyMap(),
    val contractReference: String = "",
    val fileReference: String = "",
) {
    fun json(): JSONObject = JSONObject()
        .put("recipient_type", recipientType)
        .put("customer", customer.json())
        .apply {
            val dir3 = JSONObject()
            // Only keys listed in clientBillingCenters are written, so entries of centers under
            // other keys are dropped, and a listed key missing from centers gets an empty center.
            for ((key, _) in clientBillingCenters) {
                val center = centers[key] ?: ClientBillingCenter()
                // For example, the code " ab12 " is written as "AB12".
                dir3.put(key, center.code.trim().uppercase())
                dir3.put("${key}_address", center.address.json())
            }
            put("dir3", dir3)
            put("contract_reference", contractReference.trim())
            put("file_reference", fileReference.trim())
        }

    fun normalized(): ClientBillingDetails = parse(json())

    companion object {
        fun parse(j: JSONObject): ClientBillingDetails {
            // If dir3 is absent, each listed key still gets a center with an empty code and an
            // address parsed from an empty object.
            val dir3 = j.optJSONObject("dir3") ?: JSONObject()
            return ClientBillingDetails(
                recipientType = j.optString("recipient_type", "business"),
                customer = ClientBillingParty.parse(j.optJSONObject("customer") ?: JSONObject()),
                centers = clientBillingCenters.associate { (key, _) ->
                    key to ClientBillingCenter(
                        code = dir3.optString(key),
                        address = ClientBillingAddress.parse(dir3.optJSONObject("${key}_address") ?: JSONObject()),
                    )
                },
                contractReference = j.optString("contract_reference"),
                fileReference = j.optString("file_reference"),
            )
        }
    }
}
