/*
 * Checks electronic-invoice request bodies and builds corrective-invoice requests for Spanish
 * Facturae and VERI*FACTU data. validateElectronicInvoiceRequest checks recipient type, the size
 * and content of electronic_details, contact lengths, structured addresses (through
 * validateInvoiceParty), DIR3 codes and correction fields. invoiceCorrectionRequest checks its own
 * arguments, then copies an original PassengerInvoice into a JSON body describing a correction by
 * differences and wraps it with the company id. Neither validator returns anything: a failed check
 * throws with a Spanish message, and the date, JSON and number parsing calls can also throw.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.PassengerInvoice
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

fun validateElectronicInvoiceRequest(body: JSONObject) {
    // A missing recipient_type defaults to "unspecified", which passes the set check.
    val recipient = body.optString("recipient_type", "unspecified")
    require(recipient in setOf(
        "unspecified",
        "individual",
        "business",
        "public",
    )) { "Elige el tipo de destinatario." }
    // A missing electronic_details becomes an empty object; the size limit is on its serialized
    // JSON text.
    val details = body.optJSONObject("electronic_details") ?: JSONObject()
    require(details.toString().length <= 24_000) {
        "Los datos de factura electrónica superan el tamaño permitido."
    }
    if (recipient == "public") require(!details.isEmpty()) {
        "Completa los datos de Facturae y los códigos DIR3 de la Administración."
    }
    // When details are empty, every check in this block is skipped, including the email and phone
    // lengths that are read from the top-level body.
    if (!details.isEmpty()) {
        if (details.has("facturae_payment_version")) {
            // The value must be a JSON number whose text is "1"; a quoted "1" fails the Number
            // test.
            require(details.get("facturae_payment_version") is Number &&
                details.get("facturae_payment_version").toString() == "1") {
                "La versión de los datos de pago de Facturae no es compatible."
            }
        }
        listOf("contract_reference" to "la referencia del contrato", "file_reference" to "el expediente")
            .forEach { (key, label) ->
                val value = details.optString(key).trim()
                // A missing key reads as an empty string and passes; any character below code 32
                // is rejected.
                require(value.length <= 20 && value.none { it.code < 32 }) {
                    "Revisa $label: Facturae admite hasta 20 caracteres."
                }
            }
        // Each pair maps a body key to (maximum length, label used in the message).
        listOf(
            "customer_email" to (60 to "correo del cliente"),
            "customer_phone" to (15 to "teléfono del cliente"),
        ).forEach { (key, limit) ->
            require(body.optString(key).trim().length <= limit.first) {
                "El ${limit.second} de Facturae admite hasta ${limit.first} caracteres."
            }
        }
        validateInvoiceParty(details.optJSONObject("issuer"), "emisor")
        validateInvoiceParty(details.optJSONObject("customer"), "cliente")
        // customer is known to exist here, because the party check above throws when it is absent.
        if (recipient == "individual") require(
            details.getJSONObject("customer").optString("person_type") == "F") {
            "El destinatario particular debe ser persona física."
        }
        if (recipient == "public") require(
            details.getJSONObject("customer").optString("person_type") == "J") {
            "La Administración debe figurar como persona jurídica."
        }
        if (recipient == "public") {
            // Unlike require, checkNotNull throws IllegalStateException.
            val dir3 = checkNotNull(details.optJSONObject("dir3")) { "Faltan los centros DIR3." }
            listOf("accounting_office", "managing_body", "processing_unit").forEach { role ->
                require(Regex("[A-Z0-9]{9}").matches(dir3.optString(role))) {
                    "Revisa los tres códigos DIR3 (9 caracteres)."
                }
                // Each role needs its own address object, such as accounting_office_address,
                // checked without the person fields.
                validateInvoiceParty(dir3.optJSONObject("${role}_address"), "centro DIR3", addressOnly = true)
            }
        }
    }
    // optLong yields 0 for a missing id, so the correction checks run only for a positive id.
    if (body.optLong("correction_of_invoice_id") > 0L) {
        require(body.optString("correction_method") == "differences") {
            "Esta rectificación debe indicar las diferencias respecto de la factura original."
        }
        require(body.optString("correction_reason").trim().length in 5..500) {
            "Indica el motivo de la rectificación."
        }
        require(Regex("[A-Z0-9._-]{1,20}").matches(body.optString("correction_series"))) {
            "Indica una serie de rectificativas válida."
        }
        // Accepted codes are 01–16 and 80–85; "09" passes, while "9" and "17" fail.
        require(Regex("0[1-9]|1[0-6]|8[0-5]").matches(body.optString("correction_reason_code"))) {
            "Selecciona el motivo de rectificación."
        }
        // getString throws on a missing key and parse needs ISO yyyy-MM-dd; equal from and to
        // dates pass.
        val from = LocalDate.parse(body.getString("correction_period_from"))
        val to = LocalDate.parse(body.getString("correction_period_to"))
        require(!to.isBefore(from)) { "El período rectificado no es válido." }
    }
}

/**
 * Checks one party's Spanish address; with addressOnly it stops before the person-type and name
 * checks, which DIR3 centres use.
 */
fun validateInvoiceParty(party: JSONObject?, label: String, addressOnly: Boolean = false) {
    requireNotNull(party) { "Completa la dirección estructurada del $label." }
    mapOf(
        "street" to 80,
        "postal_code" to 5,
        "city" to 50,
        "province" to 20,
    ).forEach { (field, max) ->
        val value = party.optString(field).trim()
        // The keys match the length map above, so getValue always finds a label.
        val fieldLabel = mapOf(
            "street" to "la calle",
            "postal_code" to "el código postal",
            "city" to "la población",
            "province" to "la provincia",
        ).getValue(field)
        // Empty fields fail; a postal code passes this length test with up to five characters and
        // is then held to exactly five digits below.
        require(value.isNotEmpty() && value.length <= max && value.none { it.code < 32 }) {
            "Revisa $fieldLabel del $label."
        }
    }
    require(party.optString("country_code") == "ESP") {
        "La exportación Facturae disponible requiere dirección española (ESP) para el $label."
    }
    require(Regex("[0-9]{5}").matches(party.optString("postal_code"))) {
        "Revisa el código postal español del $label."
    }
    if (addressOnly) return
    require(party.optString("person_type") in setOf("F", "J")) {
        "Indica si el $label es persona física o jurídica."
    }
    // Names may be empty for person type J; for F the first name and first surname are required
    // just below.
    listOf("first_name", "last_name1", "last_name2").forEach { field ->
        require(party.optString(field).length <= 40) { "Revisa el nombre y apellidos del $label." }
    }
    if (party.optString("person_type") == "F") require(
        party.optString("first_name").isNotBlank() && party.optString("last_name1").isNotBlank()) {
        "Completa nombre y primer apellido del $label."
    }
}

fun invoiceCorrectionRequest(
    companyId: Long,
    original: PassengerInvoice,
    issueDate: String,
    series: String,
    difference: String,
    reason: String,
    reasonCode: String,
    periodFrom: String,
    periodTo: String,
    verifactuType: String? = null,
    fiscalReasonConfirmed: Boolean = false,
    verifactuOperationDate: String = "",
): InvoicePendingRequest {
    // A null type skips the VERI*FACTU check; a given type must be R1–R4 and be confirmed.
    if (verifactuType != null) require(verifactuType in setOf("R1", "R2", "R3", "R4") && fiscalReasonConfirmed) {
        "Selecciona y confirma el tipo fiscal de rectificativa para VERI*FACTU."
    }
    // Today in the Madrid zone is allowed; only later dates fail.
    require(!LocalDate.parse(issueDate).isAfter(LocalDate.now(ZoneId.of("Europe/Madrid")))) {
        "La fecha de emisión no puede ser futura."
    }
    // The original must have an id and must not itself be a correction.
    require(original.id > 0 && original.correctionOfInvoiceId == 0L) {
        "Selecciona la factura original para rectificar."
    }
    // The comparison ignores case; the series is stored trimmed and uppercased.
    require(series.trim().uppercase() != original.series.uppercase()) {
        "La serie de rectificativas debe ser distinta de la serie original."
    }
    // A comma is treated as the decimal point, so "-12,5" becomes -12.50.
    val base = difference.trim().replace(',', '.').toBigDecimalOrNull()
        ?.setScale(2, RoundingMode.UNNECESSARY)
        ?: throw IllegalStateException("La diferencia debe ser un importe con hasta dos decimales.")
    require(base.signum() != 0) {
        "Indica la diferencia de base: negativa para abonar, positiva para incrementar."
    }
    // Most fields are copied from the original, while due_date and notes are cleared; tax_rate is
    // rounded HALF_UP to two decimals, so 21.0 becomes "21.00".
    val body = JSONObject()
        .put("service_id", original.serviceId)
        .put("trip_group_id", original.tripGroupId)
        .put("customer_id", original.customerId)
        .put("issue_date", issueDate)
        .put("service_from", original.serviceFrom)
        .put("service_to", original.serviceTo)
        .put("issuer_address", original.issuerAddress)
        .put("customer_name", original.customerName)
        .put("customer_tax_id", original.customerTaxId)
        .put("customer_address", original.customerAddress)
        .put("customer_email", original.customerEmail)
        .put("customer_phone", original.customerPhone)
        .put("concept", "Rectificación por diferencias de ${original.invoiceNumber}: ${reason.trim()}")
        .put("base_amount", base.toPlainString())
        .put("tax_rate", BigDecimal.valueOf(original.taxRate).setScale(2, RoundingMode.HALF_UP).toPlainString())
        .put("payment_terms", original.paymentTerms)
        .put("payment_method", original.paymentMethod)
        .put("due_date", "")
        .put("notes", "")
        .put("recipient_type", original.recipientType)
        .put("electronic_details", JSONObject(original.electronicDetails))
        .put("correction_of_invoice_id", original.id)
        .put("correction_reason", reason.trim())
        .put("correction_reason_code", reasonCode)
        .put("correction_method", "differences")
        .put("correction_series", series.trim().uppercase())
        .put("correction_period_from", periodFrom)
        .put("correction_period_to", periodTo)
        .put("verifactu_client_api_version", 1)
    // The confirmation flag is written as true because the check at the top already required it
    // for any given type.
    verifactuType?.let { type ->
        body.put("verifactu_invoice_type", type)
            .put("verifactu_fiscal_reason_confirmed", true)
        if (verifactuOperationDate.isNotBlank()) {
            // Parsing and re-printing rejects a malformed date and stores it in ISO form.
            body.put("verifactu_operation_date", LocalDate.parse(verifactuOperationDate).toString())
        }
    }
    return InvoicePendingRequest(companyId, body)
}
