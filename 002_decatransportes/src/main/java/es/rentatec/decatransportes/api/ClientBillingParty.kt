/*
 * Converts a billing party's person type, names and address to and from one flat JSON object.
 */
package es.rentatec.decatransportes.api

import org.json.JSONObject

data class ClientBillingParty(
    val personType: String = "J",
    val firstName: String = "",
    val lastName1: String = "",
    val lastName2: String = "",
    val address: ClientBillingAddress = ClientBillingAddress(),
) {
    fun json(): JSONObject {
        // Person and name keys go onto the object from address.json(), so the JSON stays flat;
        // names are trimmed on output but not on parse.
        return address.json().put("person_type", personType)
            .put("first_name", firstName.trim())
            .put("last_name1", lastName1.trim())
            .put("last_name2", lastName2.trim())
    }

    companion object {
        fun parse(j: JSONObject) = ClientBillingParty(
            personType = j.optString("person_type", "J"),
            firstName = j.optString("first_name"),
            lastName1 = j.optString("last_name1"),
            lastName2 = j.optString("last_name2"),
            address = ClientBillingAddress.parse(j),
        )
    }
}
