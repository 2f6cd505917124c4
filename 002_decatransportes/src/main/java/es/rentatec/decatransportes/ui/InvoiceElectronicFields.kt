/*
 * Keeps the electronic invoice data as a JSON string. It builds a starting document from the
 * billing profile and edits it in a Compose form. It also normalizes the data before issuing and
 * reads names and addresses back out. The form never changes the parsed objects: each edit copies
 * the root and hands a new string to onDetails, so the caller holds the state and must pass it
 * back as details. electronicPartyAddress reads with getString, so it relies on the five address
 * keys that normalizeElectronicDetails always writes for issuer and customer.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.validateElectronicInvoiceRequest
import es.rentatec.decatransportes.model.PassengerBillingProfile
import org.json.JSONObject

/**
 * The issuer address comes from the profile, but the customer gets only its street, so postal
 * code, city and province start empty. Both parties start as country ESP and person type J, with
 * an empty dir3 object and payment version 1.
 */
fun initialElectronicDetails(
    profile: PassengerBillingProfile,
    customerAddress: String,
): String = JSONObject()
    .put("issuer", JSONObject()
        .put("street", profile.address).put("postal_code", profile.postalCode)
        .put("city", profile.city).put("province", profile.province)
        .put("country_code", "ESP").put("person_type", "J"))
    .put("customer", JSONObject()
        .put("street", customerAddress).put("postal_code", "").put("city", "")
        .put("province", "").put("country_code", "ESP").put("person_type", "J"))
    .put("dir3", JSONObject())
    .put("facturae_payment_version", 1)
    .toString()

/**
 * The JSON parse sits inside runCatching too, so malformed details return the parser's message
 * instead of throwing. Null means the request passed validation.
 */
fun electronicDetailsError(type: String, details: String): String? = runCatching {
    validateElectronicInvoiceRequest(JSONObject()
        .put("recipient_type", type).put("electronic_details", JSONObject(details)))
}.exceptionOrNull()?.message

/**
 * Stateless form: every value comes in from the caller, and each change goes out through its
 * callback.
 */
@Composable
fun InvoiceElectronicFields(
    type: String, onType: (String) -> Unit,
    prepared: Boolean, onPrepared: (Boolean) -> Unit,
    details: String, onDetails: (String) -> Unit, editable: Boolean,
) {
    Text("DESTINATARIO Y DOCUMENTO ELECTRÓNICO", fontWeight = FontWeight.SemiBold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Picking "public" also forces prepared to true, because public recipients always need the
        // electronic data.
        listOf("individual" to "Particular", "business" to "Empresa / autónomo", "public" to "Administración pública")
            .forEach { (value, label) ->
            FilterChip(selected = type == value, enabled = editable,
                onClick = { onType(value); if (value == "public") onPrepared(true) },
                label = { Text(label) })
        }
    }
    // The checkbox is hidden for public recipients, since prepared is forced on for them.
    if (type != "public") Row(verticalAlignment = Alignment.Top) {
        Checkbox(checked = prepared, onCheckedChange = onPrepared, enabled = editable)
        Text("Preparar también los datos del archivo Facturae", modifier = Modifier.padding(top = 12.dp))
    }
    // Public recipients always need the electronic data; others only when requested
    if (!prepared && type != "public") return
    // Unparseable details render as an empty form, and the first edit replaces the broken text
    // with an object built from that empty root.
    val root = runCatching { JSONObject(details) }.getOrDefault(JSONObject())
    GuidanceCard("La misma factura en PDF y Facturae",
        "Estos datos se conservarán al emitir. Exportar o firmar después no asigna otro número. " +
            "La presentación se realiza por el canal del destinatario y necesita su justificante.",
        Modifier.fillMaxWidth(), "info")
    // optJSONObject gives null when the key is missing or is not an object, so the fields start
    // blank.
    val issuer = root.optJSONObject("issuer") ?: JSONObject()
    PartyFields("Emisor", issuer, editable, false) { updateField(onDetails, root, "issuer", it) }
    val customer = root.optJSONObject("customer") ?: JSONObject()
    PartyFields("Destinatario", customer, editable, false) {
        updateField(onDetails, root, "customer", it)
    }
    if (type == "public") {
        val dir3 = root.optJSONObject("dir3") ?: JSONObject()
        val centers = listOf("accounting_office" to "Oficina contable",
            "managing_body" to "Órgano gestor", "processing_unit" to "Unidad tramitadora")
        val fields = listOf("street", "postal_code", "city", "province", "country_code")
        // Gates the bulk copy button. The postal code must be exactly five digits: "28001" passes
        // and "2801" fails.
        val customerReady = customer.optString("street").isNotBlank() &&
            customer.optString("postal_code").matches(Regex("[0-9]{5}")) &&
            customer.optString("city").isNotBlank() &&
            customer.optString("province").isNotBlank() &&
            customer.optString("country_code").isNotBlank()
        Text("Centros de la administración", modifier = Modifier.padding(top = 8.dp),
            fontWeight = FontWeight.SemiBold)
        Text("Introduce los tres códigos DIR3 facilitados por el organismo. Pueden ser diferentes.",
            style = MaterialTheme.typography.bodySmall)
        OutlinedButton(enabled = editable && customerReady, onClick = {
            // Copies the customer address to every center, keeping the DIR3 codes
            val copied = JSONObject(dir3.toString())
            centers.forEach { (key, _) ->
                copied.put("${key}_address", JSONObject().apply {
                    // Copies only the five address keys, so the customer's person type and names
                    // never reach the center addresses.
                    fields.forEach { put(it, customer.optString(it)) }
                })
            }
            updateField(onDetails, root, "dir3", copied)
        }) { Text("Usar la dirección del destinatario para todos los centros") }
        Text(if (customerReady) "Sustituye las tres direcciones; no cambia los códigos DIR3."
            else "Completa primero la dirección del destinatario para copiarla a los centros.",
            style = MaterialTheme.typography.bodySmall)
        centers.forEach { (key, label) ->
            val code = dir3.optString(key)
            // Each keystroke is trimmed and uppercased before storing, so " e04 " is saved as
            // "E04".
            PremiumTextField(code, {
                updateField(onDetails, root, "dir3",
                    JSONObject(dir3.toString()).put(key, it.trim().uppercase()))
            }, "$label · DIR3 *", Modifier.fillMaxWidth(), editable = editable)
            // The hint appears only once something is typed. A valid code is nine characters from
            // A–Z and 0–9, and lowercase cannot occur because input is uppercased.
            if (code.isNotBlank() && !code.matches(Regex("[A-Z0-9]{9}")))
                Text("Revisa el código DIR3 de $label: debe tener 9 letras o números.",
                    color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            // Unlike the bulk button, this one is not gated on customerReady. It copies the whole
            // customer object, name fields included, for this one center.
            TextButton(enabled = editable, onClick = {
                updateField(onDetails, root, "dir3", JSONObject(dir3.toString())
                    .put("${key}_address", JSONObject(customer.toString())))
            }) { Text("Usar la dirección del destinatario para $label") }
            val address = dir3.optJSONObject("${key}_address") ?: JSONObject()
            PartyFields("Dirección · $label", address, editable, true) {
                updateField(onDetails, root, "dir3",
                    JSONObject(dir3.toString()).put("${key}_address", it))
            }
        }
        // The reference fields are stored as typed; normalizeElectronicDetails trims them later.
        PremiumTextField(root.optString("contract_reference"),
            { updateField(onDetails, root, "contract_reference", it) },
            "Referencia de contrato (máx. 20 caracteres)", Modifier.fillMaxWidth(), editable = editable)
        PremiumTextField(root.optString("file_reference"),
            { updateField(onDetails, root, "file_reference", it) },
            "Expediente (máx. 20 caracteres)", Modifier.fillMaxWidth(), editable = editable)
    }
    // Validation reruns on every recomposition against the current string, so the message tracks
    // each edit.
    electronicDetailsError(type, details)?.let {
        Text(it, color = MaterialTheme.colorScheme.error)
    }
}

/**
 * Edits a copy of one party, and update receives the whole party object for the caller to put
 * under its key. With addressOnly set, the person type chips and name fields are left out.
 */
@Composable private fun PartyFields(
    title: String, party: JSONObject, editable: Boolean,
    addressOnly: Boolean, update: (JSONObject) -> Unit,
) {
    fun set(key: String, value: String) = update(JSONObject(party.toString()).put(key, value))
    Text(title, modifier = Modifier.padding(top = 8.dp), fontWeight = FontWeight.SemiBold)
    if (!addressOnly) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A missing person_type shows J as selected, matching the default used in
            // normalization. F counts only when it is stored explicitly.
            FilterChip(party.optString("person_type", "J") == "J", { set("person_type", "J") },
                { Text("Persona jurídica") }, enabled = editable)
            FilterChip(party.optString("person_type") == "F", { set("person_type", "F") },
                { Text("Persona física") }, enabled = editable)
        }
        if (party.optString("person_type") == "F") {
            PremiumTextField(party.optString("first_name"), { set("first_name", it) },
                "Nombre *", Modifier.fillMaxWidth(), editable = editable)
            PremiumTextField(party.optString("last_name1"), { set("last_name1", it) },
                "Primer apellido *", Modifier.fillMaxWidth(), editable = editable)
            PremiumTextField(party.optString("last_name2"), { set("last_name2", it) },
                "Segundo apellido", Modifier.fillMaxWidth(), editable = editable)
        }
    }
    PremiumTextField(party.optString("street"), { set("street", it) },
        "Calle y número *", Modifier.fillMaxWidth(), editable = editable)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        PremiumTextField(party.optString("postal_code"), { set("postal_code", it) },
            "Código postal *", Modifier.weight(1f), editable = editable)
        PremiumTextField(party.optString("city"), { set("city", it) },
            "Población *", Modifier.weight(2f), editable = editable)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        PremiumTextField(party.optString("province"), { set("province", it) },
            "Provincia *", Modifier.weight(2f), editable = editable)
        // Shows ESP when no country is stored and uppercases what is typed, so "esp" is saved as
        // "ESP".
        PremiumTextField(party.optString("country_code", "ESP"),
            { set("country_code", it.uppercase()) }, "País (ESP) *", Modifier.weight(1f),
            editable = editable)
    }
}

/**
 * Throws on malformed JSON. An empty object returns "{}", the value electronicIssuerMatches treats
 * as no electronic data.
 */
fun normalizeElectronicDetails(details: String): String {
    val raw = JSONObject(details)
    if (raw.isEmpty) return "{}"
    // Always writes all five address keys, trimmed, with the country uppercased. Full parties also
    // always get person_type, defaulting to J, and the three name keys, even for type J.
    fun party(source: JSONObject, addressOnly: Boolean) = JSONObject().also { result ->
        listOf("street", "postal_code", "city", "province", "country_code").forEach {
            val value = source.optString(it).trim()
            result.put(it, if (it == "country_code") value.uppercase() else value)
        }
        if (!addressOnly) {
            result.put("person_type", source.optString("person_type", "J").uppercase())
            listOf("first_name", "last_name1", "last_name2")
                .forEach { result.put(it, source.optString(it).trim()) }
        }
    }
    val dir3 = JSONObject()
    val source = raw.optJSONObject("dir3") ?: JSONObject()
    // Only centers with a code are kept, together with their address
    listOf("accounting_office", "managing_body", "processing_unit").forEach {
        // A blank code drops the center and its address. A code without an address is kept alone.
        val code = source.optString(it).trim().uppercase()
        if (code.isNotEmpty()) {
            dir3.put(it, code)
            source.optJSONObject("${it}_address")?.let { address ->
                dir3.put("${it}_address", party(address, true))
            }
        }
    }
    // Contract and file references are always written, as "" when absent. The payment version is
    // copied unchanged only when present.
    return JSONObject()
        .put("issuer", party(raw.optJSONObject("issuer") ?: JSONObject(), false))
        .put("customer", party(raw.optJSONObject("customer") ?: JSONObject(), false))
        .put("dir3", dir3)
        .put("contract_reference", raw.optString("contract_reference").trim())
        .put("file_reference", raw.optString("file_reference").trim())
        .also { if (raw.has("facturae_payment_version")) it.put("facturae_payment_version",
            raw.get("facturae_payment_version")) }
        .toString()
}

/**
 * Throws JSONException if the party or any of the five keys is missing. A party with street "Calle
 * Mayor 1", postal code "28001", city and province "Madrid" and country "ESP" gives "Calle Mayor
 * 1, 28001 Madrid, Madrid, ESP".
 */
fun electronicPartyAddress(details: String, who: String): String {
    val party = JSONObject(details).getJSONObject(who)
    return listOf(party.getString("street"),
        "${party.getString("postal_code")} ${party.getString("city")}",
        party.getString("province"), party.getString("country_code")).joinToString(", ")
}

/**
 * For type F, the non-blank name parts are joined: "Ana", "Ruiz", "" gives "Ana Ruiz". Any other
 * type returns the trimmed legalName and ignores the stored data.
 */
fun electronicPartyName(details: String, who: String, legalName: String): String {
    val party = JSONObject(details).getJSONObject(who)
    return if (party.optString("person_type") == "F")
        listOf(
            party.optString("first_name"),
            party.optString("last_name1"),
            party.optString("last_name2"),
        ).filter(String::isNotBlank).joinToString(" ")
    else legalName.trim()
}

/**
 * Whitespace runs collapse to one space and case is ignored. For a non-F issuer the name is
 * legalName itself, so only a natural-person issuer can fail the check.
 */
fun electronicIssuerMatches(details: String, legalName: String): Boolean {
    if (details == "{}") return true
    val compact: (String) -> String = { Regex("\\s+").replace(it.trim(), " ") }
    return compact(electronicPartyName(details, "issuer", legalName))
        .equals(compact(legalName), true)
}

/**
 * Round-trips root through a string so the object the form rendered from is left unchanged. Each
 * call replaces the whole details string with root plus this one key.
 */
private fun updateField(onDetails: (String) -> Unit, root: JSONObject, key: String, value: Any) {
    onDetails(JSONObject(root.toString()).put(key, value).toString())
}
