/*
 * Checks, validates and renders client billing data received as JSON. parseClientBillingDetails
 * confirms the payload belongs to the expected company and client, checks the revision format and
 * parses the details. It then runs clientBillingDetailsError, which returns the first Spanish
 * error message or null. clientBillingMissingFields lists gaps that block the Facturae export
 * without rejecting the data. clientBillingSummary prints a read-only text block. Public
 * recipients also go through the three centres in clientBillingCenters.
 */
package es.rentatec.decatransportes.api

import org.json.JSONObject

/**
 * Keys index ClientBillingDetails.centers and labels appear in messages; list order fixes the
 * order in which centres are checked, listed and printed.
 */
val clientBillingCenters = listOf(
  "accounting_office" to "Oficina contable",
  "managing_body" to "Órgano gestor",
  "processing_unit" to "Unidad tramitadora",
)

fun parseClientBillingDetails(
  j: JSONObject,
  companyId: Long,
  clientId: Long,
): ClientBillingDetailsSnapshot {
  // optInt and optLong yield 0 for a missing key, so an absent id only passes when the expected id
  // is itself 0.
  require(
    j.optInt("client_billing_details_version") == 1 &&
      j.optLong("company_id") == companyId &&
      j.optLong("client_id") == clientId
  ) { "La ficha recibida no corresponde a este cliente y empresa." }
  val revision = j.getString("revision")
  // Accepts an empty revision or exactly 64 lowercase hex digits; uppercase hex fails.
  require(revision.isEmpty() || Regex("[a-f0-9]{64}").matches(revision)) {
    "No se pudo comprobar la versión de la ficha."
  }
  val details = ClientBillingDetails.parse(j.getJSONObject("details"))
  // error throws IllegalStateException while the require checks above throw
  // IllegalArgumentException, so callers must handle both.
  clientBillingDetailsError(details)?.let {
    error("La ficha recibida no es compatible: $it")
  }
  // getString throws JSONException when a required key is missing; the optString fields fall back
  // to empty strings.
  return ClientBillingDetailsSnapshot(
    companyId = companyId,
    clientId = clientId,
    clientName = j.getString("client_name"),
    clientTaxId = j.getString("client_tax_id"),
    storedTaxId = j.getString("stored_tax_id"),
    revision = revision,
    details = details,
    updatedAt = j.optString("updated_at"),
    clientEmail = j.optString("client_email"),
    clientPhone = j.optString("client_phone"),
    clientAddress = j.optString("client_address"),
  )
}

/**
 * Returns at the first failing rule, so rule order decides which message the user sees. "business"
 * accepts either person type, "individual" needs F and "public" needs J.
 */
fun clientBillingDetailsError(value: ClientBillingDetails): String? {
  if (value.recipientType !in setOf("individual", "business", "public")) {
    return "Selecciona el tipo de destinatario."
  }
  if (value.customer.personType !in setOf("F", "J")) {
    return "Selecciona persona física o jurídica."
  }
  if (value.recipientType == "individual" && value.customer.personType != "F") {
    return "Un particular debe figurar como persona física."
  }
  if (value.recipientType == "public" && value.customer.personType != "J") {
    return "La Administración debe figurar como persona jurídica."
  }
  // Name parts are length-checked for every person type; blank values pass.
  listOf(
    value.customer.firstName to "Nombre",
    value.customer.lastName1 to "Primer apellido",
    value.customer.lastName2 to "Segundo apellido",
  ).forEach { (text, label) ->
    textError(text, 40, label)?.let { return it }
  }
  addressError(value.customer.address, "Destinatario")?.let { return it }
  // Centres are format-checked for every recipient type. A missing map entry is replaced by a
  // default ClientBillingCenter.
  clientBillingCenters.forEach { (key, label) ->
    val center = value.centers[key] ?: ClientBillingCenter()
    // The code is matched after trim and uppercase, so " abc123xyz" passes, but the stored value
    // is left as given.
    if (center.code.isNotBlank() && !Regex("[A-Z0-9]{9}").matches(
        center.code.trim().uppercase()
      )) {
      return "$label: el código DIR3 debe tener nueve letras o cifras."
    }
    addressError(center.address, label)?.let { return it }
  }
  textError(value.contractReference, 20, "Contrato")?.let { return it }
  textError(value.fileReference, 20, "Expediente")?.let { return it }
  return null
}

/**
 * Unlike clientBillingDetailsError, collects every gap instead of stopping at the first; an empty
 * list means nothing is missing.
 */
fun clientBillingMissingFields(
  value: ClientBillingDetails,
  taxId: String,
  name: String,
): List<String> = buildList {
  if (name.isBlank()) {
    add("Razón social o nombre en la ficha del cliente")
  }
  if (taxId.isBlank()) {
    add("NIF/CIF en la ficha del cliente")
  }
  // Appends into the list being built by buildList.
  addressMissingFields(this, value.customer.address, "destinatario")
  if (
    value.customer.personType == "F" &&
    (value.customer.firstName.isBlank() || value.customer.lastName1.isBlank())
  ) {
    add("Nombre y primer apellido de la persona física")
  }
  // DIR3 codes and centre addresses are only required for public recipients.
  if (value.recipientType == "public") {
    clientBillingCenters.forEach { (key, label) ->
      val center = value.centers[key] ?: ClientBillingCenter()
      if (center.code.isBlank()) {
        add("Código DIR3 de $label")
      }
      addressMissingFields(this, center.address, label)
    }
  }
}

fun clientBillingSummary(
  snapshot: ClientBillingDetailsSnapshot,
  details: ClientBillingDetails,
): String = buildString {
  appendLine("DATOS DEL CLIENTE · ${snapshot.clientName}")
  appendLine("NIF/CIF: ${snapshot.clientTaxId}")
  if (snapshot.clientEmail.isNotBlank()) {
    appendLine("Correo: ${snapshot.clientEmail}")
  }
  if (snapshot.clientPhone.isNotBlank()) {
    appendLine("Teléfono: ${snapshot.clientPhone}")
  }
  val recipient = when (details.recipientType) {
    "individual" -> "Particular"
    "public" -> "Administración pública"
    else -> "Empresa / autónomo"
  }
  appendLine("Destinatario: $recipient")
  appendLine("Persona: ${if (details.customer.personType == "F") "Física" else "Jurídica"}")
  if (details.customer.personType == "F") {
    val names = listOf(
      details.customer.firstName,
      details.customer.lastName1,
      details.customer.lastName2,
    ).filter { it.isNotBlank() }
    appendLine("Nombre y apellidos: ${names.joinToString(" ")}")
  }
  appendLine("Domicilio: ${details.customer.address.formatted()}")
  if (details.recipientType == "public") {
    clientBillingCenters.forEach { (key, label) ->
      val center = details.centers[key] ?: ClientBillingCenter()
      appendLine("$label: ${center.code}")
      appendLine("Dirección de $label: ${center.address.formatted()}")
    }
  }
  if (details.contractReference.isNotBlank()) {
    appendLine("Contrato: ${details.contractReference}")
  }
  if (details.fileReference.isNotBlank()) {
    appendLine("Expediente: ${details.fileReference}")
  }
  append("Ficha de consulta. Revisa y completa los datos al preparar cada factura.")
}

/**
 * Length counts code points after trimming, so a 41-character name fails with max 40. The
 * control-character test runs on the untrimmed text, so a trailing newline is rejected even though
 * trim would remove it.
 */
private fun textError(text: String, max: Int, label: String): String? =
  if (text.trim().codePointCount(0, text.trim().length) > max || text.any { it.code < 32 || it.code == 127 }) {
    "$label: admite hasta $max caracteres y no permite saltos de línea."
  } else {
    null
  }

private fun addressError(a: ClientBillingAddress, label: String): String? {
  // Nested to builds Pair(Pair(text, max), label), which the lambda destructures.
  listOf(
    a.street to 80 to "Calle",
    a.postalCode to 16 to "Código postal",
    a.city to 50 to "Población",
    a.province to 50 to "Provincia",
    a.countryCode to 3 to "País",
  ).forEach { (pair, label2) ->
    textError(pair.first, pair.second, "$label · $label2")?.let { return it }
  }
  if (a.countryCode.isNotBlank() && !Regex("[A-Z]{3}").matches(a.countryCode.trim().uppercase())) {
    return "$label: indica un país de tres letras (por ejemplo, ESP)."
  }
  // For ESP, "28001" passes and "2800" fails; other countries skip the postal-code format check.
  if (a.countryCode.trim().equals("ESP", ignoreCase = true) &&
    a.postalCode.isNotBlank() &&
    !Regex("[0-9]{5}").matches(a.postalCode.trim())
  ) {
    return "$label: el código postal español debe tener cinco cifras."
  }
  return null
}

private fun addressMissingFields(
  out: MutableList<String>,
  a: ClientBillingAddress,
  label: String,
) {
  if (listOf(a.street, a.postalCode, a.city, a.province, a.countryCode).any { it.isBlank() }) {
    out += "Domicilio completo de $label"
  }
  // A blank country also triggers this message, alongside the incomplete-address one.
  if (!a.countryCode.trim().equals("ESP", ignoreCase = true)) {
    out += "Revisar país de $label: la exportación actual de Facturae admite direcciones españolas"
  }
  // Counts UTF-16 chars without trimming, unlike textError's code-point count.
  if (a.province.length > 20) {
    out += "Provincia de $label: la exportación actual de Facturae admite hasta 20 caracteres"
  }
}
