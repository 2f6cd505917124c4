/*
 * Validates the data needed to pay a Facturae invoice by bank transfer. facturaeTransferPayment
 * checks the payment-data version and the method, both dates, then the company IBAN through
 * normalizeFacturaeIban. Failures raise IllegalArgumentException with user-facing Spanish text.
 */
package es.rentatec.decatransportes.util

import org.json.JSONObject
import java.time.LocalDate

/**
 * Trims, lowercases and collapses whitespace runs, so " Transferencia   Bancaria " matches.
 */
fun isFacturaeBankTransfer(value: String): Boolean =
    value.trim().lowercase().replace(Regex("\\s+"), " ") in
        setOf("transferencia", "transferencia bancaria", "04")

fun normalizeFacturaeIban(value: String): String {
    val iban = value.replace(Regex("\\s+"), "").uppercase()
    if (!iban.matches(Regex("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}"))) {
        throw IllegalArgumentException(
            "Revisa el IBAN de la empresa en Datos fiscales: la transferencia de Facturae necesita una cuenta válida.",
        )
    }
    var remainder = 0
    // Mod-97 check: the first four characters move to the end, letters become 10–35, and the
    // remainder is built digit by digit, so the value never exceeds an Int; a valid IBAN leaves 1.
    for (character in iban.drop(4) + iban.take(4)) {
        val number = if (character in 'A'..'Z') (character.code - 'A'.code + 10).toString() else character.toString()
        number.forEach { digit -> remainder = (remainder * 10 + (digit - '0')) % 97 }
    }
    if (remainder != 1) {
        throw IllegalArgumentException(
            "El IBAN de la empresa no supera la comprobación de control. Revísalo en Datos fiscales.",
        )
    }
    return iban
}

/** Validated transfer payment data, or null when the details carry no payment version or no transfer applies. */
fun facturaeTransferPayment(
    details: JSONObject,
    method: String,
    issueDate: String,
    dueDate: String,
    iban: String,
    correction: Boolean = false,
): FacturaeTransferPayment? {
    if (!details.has("facturae_payment_version")) return null
    // Requires a JSON number whose text is "1": the string "1" and 1.0 (text "1.0") are both
    // rejected.
    if (!details.get("facturae_payment_version").let { it is Number && it.toString() == "1" }) {
        throw IllegalArgumentException("La versión de los datos de pago de Facturae no es compatible.")
    }
    // Corrections skip payment data, but only after a bad version has already been rejected.
    if (correction) return null
    if (!isFacturaeBankTransfer(method)) return null
    val issued = runCatching { LocalDate.parse(issueDate) }.getOrElse {
        throw IllegalArgumentException("Selecciona una fecha de emisión válida.")
    }
    val due = runCatching { LocalDate.parse(dueDate) }.getOrNull()
    // The regex additionally rejects dates LocalDate.parse accepts outside the yyyy-MM-dd shape,
    // such as a signed year.
    if (due == null || !Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(dueDate)) {
        throw IllegalArgumentException(
            "Selecciona el vencimiento: Facturae por transferencia necesita la fecha de pago.",
        )
    }
    if (due.isBefore(issued)) throw IllegalArgumentException("El vencimiento no puede ser anterior a la fecha de emisión.")
    // The IBAN is checked last, so date errors surface first; a due date equal to the issue date
    // is allowed.
    return FacturaeTransferPayment(due.toString(), normalizeFacturaeIban(iban))
}
