/*
 * Checks backend JSON about VERI*FACTU fiscal records against the company, invoice or pending
 * operation the app asked about, then turns it into typed results. The strict readers
 * `strictLong`, `strictText`, `strictFlag` and `hash` fill in no defaults: a missing, mistyped or
 * out-of-range field ends the whole parse through `invalidVerifactu`. `parseVerifactuStatus`
 * cross-checks environment, provenance, acceptance, action flags and the record chain.
 * `parseVerifactuAcknowledgement` ties a preparation reply to its pending operation, and
 * `parseVerifactuGeneration` checks the generation block of an invoice row. The last two functions
 * decide whether a failed pending operation may be dropped and turn a missing capability into a
 * structured rejection.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.VerifactuGeneration
import es.rentatec.decatransportes.util.FiscalDocumentation
import es.rentatec.decatransportes.util.FiscalDocumentationState
import es.rentatec.decatransportes.util.FiscalPreproductionProof
import es.rentatec.decatransportes.util.FiscalTaxIdentity
import java.math.BigDecimal
import java.time.LocalDate
import org.json.JSONObject

/**
 * Returns Nothing, so it can follow `?:` or stand in a `when` branch. Every check below ends here
 * with the same code and status, so the exception does not say which field failed.
 */
private fun invalidVerifactu(): Nothing = throw DecaApiException(
    "invalid_verifactu_response",
    "La respuesta no confirma esta empresa, factura u operación fiscal. Se conserva cualquier operación pendiente para recuperarla con su misma clave.",
    200,
)

/**
 * Takes a JSON number or a string of digits only. A number goes through `toString`, so 3.0 becomes
 * "3.0" and is refused, as is any value beyond the Long range. For example, "42" with minimum 1
 * gives 42, while "-1", "+1" or a missing field throw.
 */
internal fun JSONObject.strictLong(field: String, minimum: Long = 0L): Long {
    val value = when (val current = opt(field)) {
        is Number -> current.toString().toLongOrNull()
        is String -> current.takeIf { it.matches(Regex("[0-9]+")) }?.toLongOrNull()
        else -> null
    }
    // The default minimum of 0 still refuses negative numbers that came in as JSON numbers, such
    // as -5.
    return value?.takeIf { it >= minimum } ?: invalidVerifactu()
}

/**
 * Only a real JSON string is taken; a number is not turned into text. The length limit counts
 * UTF-16 chars, and a NUL char is refused.
 */
internal fun JSONObject.strictText(field: String, maximum: Int = 2_000): String {
    val value = opt(field) as? String ?: invalidVerifactu()
    if (value.length > maximum || value.contains('\u0000')) invalidVerifactu()
    return value
}

/**
 * Needs a real JSON boolean; the string "true" throws.
 */
internal fun JSONObject.strictFlag(field: String): Boolean = opt(field) as? Boolean ?: invalidVerifactu()

/**
 * The value must be a string of at most 64 chars. With `empty` true, "" passes; otherwise it must
 * be exactly 64 hex digits, so "" throws.
 */
internal fun JSONObject.hash(field: String, empty: Boolean = false): String = strictText(field, 64).also {
    if (it.isNotEmpty() || !empty) {
        if (!it.matches(Regex("[A-Fa-f0-9]{64}"))) invalidVerifactu()
    }
}

fun parseVerifactuStatus(
    json: JSONObject,
    companyId: Long,
    invoice: PassengerInvoice,
): VerifactuInvoiceStatus {
    // Both parsers accept only `ok` as the boolean true and API version 1.
    if (json.opt("ok") != true || json.strictLong("verifactu_api_version", 1) != 1L) invalidVerifactu()
    val status = json.optJSONObject("verifactu") ?: invalidVerifactu()
    // The reply must name the same company, invoice id, issuer and number, so a status for another
    // invoice is never shown for this one.
    if (status.strictLong("company_id", 1) != companyId ||
        status.strictLong("invoice_id", 1) != invoice.id ||
        !FiscalTaxIdentity.same(status.strictText("issuer_tax_id", 30), invoice.issuerTaxId) ||
        status.strictText("invoice_number", 60) != invoice.invoiceNumber
    ) invalidVerifactu()

    val environment = status.strictText("environment", 30)
    val provenance = status.strictText("provenance", 30)
    // Synthetic environment and synthetic provenance must come together. Preproduction with
    // synthetic provenance throws, but production with "none" passes this check.
    if (environment !in setOf("disabled", "synthetic", "preproduction", "production") ||
        provenance !in setOf("none", "synthetic", "aeat") ||
        (environment == "synthetic") != (provenance == "synthetic")
    ) invalidVerifactu()
    val enabled = status.strictFlag("enabled")
    val sent = status.strictFlag("sent")
    val official = status.strictFlag("official_acceptance")
    val state = status.strictText("state", 80)
    val csv = status.strictText("csv", 250)
    val reconciliationState = status.strictText("reconciliation_state", 80)
    // A missing evidence id counts as 0, which can't back a resolved reconciliation.
    val reconciliationEvidence = if (status.has("reconciliation_evidence_id")) {
        status.strictLong("reconciliation_evidence_id")
    } else {
        0L
    }
    // Acceptance is backed either by a CSV or by a resolved reconciliation with a positive
    // evidence id.
    val officiallyAccepted = csv.isNotBlank() ||
        (reconciliationState == "resolved" && reconciliationEvidence > 0L)
    // A claim of official acceptance is kept only for a sent production record from the AEAT with
    // one of the final states listed.
    if (official &&
        (environment != "production" || provenance != "aeat" || !sent || !officiallyAccepted ||
            state !in setOf("correct", "accepted", "accepted_with_errors", "cancelled"))
    ) invalidVerifactu()
    // An officially accepted cancelled state must belong to an "anulacion" operation.
    if (official && state == "cancelled" && status.opt("operation") != "anulacion") invalidVerifactu()
    if (environment == "disabled" && enabled) invalidVerifactu()

    val record = status.strictLong("record_id")
    val retryAllowed = status.strictFlag("retry_allowed")
    val canSubsanate = status.strictFlag("can_subsanate")
    val canCancel = status.strictFlag("can_cancel")
    val reconcileAllowed = status.strictFlag("reconcile_allowed")
    // Any allowed action needs VERI*FACTU enabled and a current record; record 0 with
    // `retry_allowed` true throws.
    if ((retryAllowed || canSubsanate || canCancel || reconcileAllowed) && (!enabled || record == 0L)) {
        invalidVerifactu()
    }

    val historyValue = status.optJSONArray("history") ?: invalidVerifactu()
    if (historyValue.length() > 2_000) invalidVerifactu()
    val identifiers = linkedSetOf<Long>()
    // Each history row needs a positive record id that no other row has, and the list is then
    // ordered by chain sequence.
    val history = (0 until historyValue.length()).map { index ->
        val row = historyValue.optJSONObject(index) ?: invalidVerifactu()
        val id = row.strictLong("record_id", 1)
        if (!identifiers.add(id)) invalidVerifactu()
        VerifactuRecordSummary(
            recordId = id,
            operation = row.strictText("operation", 50),
            chainSequence = row.strictLong("chain_sequence", 1),
            state = row.strictText("state", 80),
            recordHash = row.hash("record_hash"),
            createdAt = row.strictText("created_at", 80),
        )
    }.sortedBy { it.chainSequence }
    // After sorting, two rows with the same sequence throw, so sequences must rise strictly.
    if (history.zipWithNext().any { (left, right) -> left.chainSequence >= right.chainSequence }) invalidVerifactu()
    if (record > 0L && history.none { it.recordId == record }) invalidVerifactu()
    // With no current record, the history must be empty.
    if (record == 0L && history.isNotEmpty()) invalidVerifactu()
    val currentOperation = status.strictText("operation", 50)
    // The hash may be empty and the sequence 0 only when there is no record.
    val currentHash = status.hash("record_hash", empty = record == 0L)
    val currentSequence = status.strictLong("chain_sequence", if (record > 0L) 1 else 0)
    if (record > 0L) {
        val currentFromHistory = history.last()
        if (currentFromHistory.recordId != record ||
            currentFromHistory.operation != currentOperation ||
            !currentFromHistory.recordHash.equals(currentHash, ignoreCase = true) ||
            currentFromHistory.chainSequence != currentSequence
        ) invalidVerifactu()
    }

    // Identity fields come from the invoice, since they were checked as equal above. The error and
    // attempt fields must still be present.
    return VerifactuInvoiceStatus(
        companyId = companyId,
        invoiceId = invoice.id,
        issuerTaxId = invoice.issuerTaxId,
        invoiceNumber = invoice.invoiceNumber,
        enabled = enabled,
        environment = environment,
        provenance = provenance,
        state = state,
        recordId = record,
        operation = currentOperation,
        recordHash = currentHash,
        chainSequence = currentSequence,
        sent = sent,
        officialAcceptance = official,
        csv = csv,
        errorCode = status.strictText("error_code", 80),
        errorMessage = status.strictText("error_message", 2_000),
        attempts = status.strictLong("attempts"),
        nextAttemptAt = status.strictLong("next_attempt_at"),
        retryAllowed = retryAllowed,
        canSubsanate = canSubsanate,
        canCancel = canCancel,
        history = history,
        description = status.strictText("description", 1_000),
        customerName = status.strictText("customer_name", 180),
        reconcileAllowed = reconcileAllowed,
        reconciliationState = reconciliationState,
        reconciliationEvidenceId = reconciliationEvidence,
    )
}

fun parseVerifactuAcknowledgement(
    json: JSONObject,
    pending: PendingVerifactuOperation,
): VerifactuAcknowledgement {
    if (json.opt("ok") != true || json.strictLong("verifactu_api_version", 1) != 1L) invalidVerifactu()
    val prepared = json.optJSONObject("verifactu_preparation") ?: invalidVerifactu()
    val record = prepared.strictLong("record_id", 1)
    // Retry and reconcile act on the pending record itself. Other actions must create a new record
    // whose parent is the pending one: with pending record 7, a reply giving `parent_record_id` 7
    // and `record_id` 8 passes.
    val sameRecord = if (pending.action == VerifactuAction.RETRY ||
        pending.action == VerifactuAction.RECONCILE
    ) {
        record == pending.recordId
    } else {
        prepared.strictLong("parent_record_id", 1) == pending.recordId && record != pending.recordId
    }
    // The request id must match the pending key, and the invoice must be reported unchanged. Both
    // `sent` and `official_acceptance` must be false, since preparation comes before any sending.
    if (prepared.strictLong("company_id", 1) != pending.companyId ||
        prepared.strictLong("invoice_id", 1) != pending.invoiceId ||
        prepared.strictText("request_id", 36) != pending.key ||
        prepared.opt("invoice_unchanged") != true ||
        prepared.strictFlag("sent") ||
        prepared.strictFlag("official_acceptance") ||
        !sameRecord
    ) invalidVerifactu()
    return VerifactuAcknowledgement(
        recordId = record,
        state = prepared.strictText("state", 80),
        replayed = prepared.strictFlag("replayed"),
    )
}

fun parseVerifactuGeneration(
    row: JSONObject,
    invoice: PassengerInvoice,
): VerifactuGeneration? {
    // An absent or JSON null generation gives null; any other value that is not an object throws.
    if (!row.has("verifactu_generation") || row.isNull("verifactu_generation")) return null
    val result = row.optJSONObject("verifactu_generation") ?: invalidVerifactu()
    val environment = result.strictText("environment", 30)
    val provenance = result.strictText("provenance", 30)
    // `&&` binds tighter than `||`, so these are three checks. "disabled" and any unknown
    // environment are refused.
    if (environment == "synthetic" && provenance != "synthetic" ||
        environment in setOf("production", "preproduction") && provenance != "aeat" ||
        environment !in setOf("synthetic", "production", "preproduction")
    ) invalidVerifactu()
    if (!FiscalTaxIdentity.same(result.strictText("issuer_tax_id", 30), invoice.issuerTaxId) ||
        result.strictText("invoice_number", 60) != invoice.invoiceNumber ||
        result.strictText("issue_date", 10) != invoice.issueDate
    ) invalidVerifactu()
    // The total may come as a string or a number. The server value "12.00" has scale 2 and
    // `compareTo` ignores scale, so it matches an invoice total of 12.
    val serverAmount = when (val raw = result.opt("total_amount")) {
        is String, is Number -> raw.toString()
        else -> invalidVerifactu()
    }.toBigDecimalOrNull() ?: invalidVerifactu()
    if (serverAmount.scale() > 2 ||
        serverAmount.compareTo(BigDecimal.valueOf(invoice.totalAmount)) != 0
    ) invalidVerifactu()
    val operationDate = if (result.has("operation_date")) {
        val value = result.opt("operation_date") as? String ?: invalidVerifactu()
        // An empty operation date is accepted as-is; otherwise it must be a valid ISO date.
        if (value.isNotEmpty()) {
            if (!value.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) invalidVerifactu()
            // The date must parse with `LocalDate` and print back to the same text. This refuses
            // strings that fit the pattern but name no real day, and a parse exception counts as a
            // mismatch.
            runCatching { LocalDate.parse(value).toString() == value }.getOrElse { false }
                .let { if (!it) invalidVerifactu() }
        }
        value
    } else {
        ""
    }
    // `setScale(2)` needs no rounding mode, since the scale was already checked to be at most 2.
    // The stored total always has two decimals.
    return VerifactuGeneration(
        environment = environment,
        provenance = provenance,
        issuerTaxId = invoice.issuerTaxId,
        invoiceNumber = invoice.invoiceNumber,
        issueDate = invoice.issueDate,
        totalAmount = serverAmount.setScale(2).toPlainString(),
        recordId = result.strictLong("record_id", 1),
        recordHash = result.hash("record_hash"),
        chainSequence = result.strictLong("chain_sequence", 1),
        operationDate = operationDate,
    )
}

/** Solo permite descartar una operación pendiente rechazada de forma estructurada por el backend. */
fun verifactuCanDiscardPending(error: Throwable, priorUncertainty: Boolean): Boolean {
    // Earlier uncertainty always blocks a discard. Otherwise only a structured 4xx rejection with
    // a listed code allows it: "vf_validation" with status 409 returns true, and the same code
    // with 500 returns false.
    if (priorUncertainty) return false
    if (error !is DecaApiException || !error.structuredRejection) return false
    val status = error.status
    return status in 400..499 && error.code in setOf(
        "verifactu_blocked",
        "vf_validation",
        "verifactu_validation",
        "invoice_validation",
        "owner_required",
        "company_access_denied",
        "unauthorized",
        "invalid_token",
        "invalid_request_key",
        "subscription_required",
        "legal_acceptance_required",
    )
}

/**
 * The default arguments read `FiscalDocumentation` at each call. A null from `parse` becomes a
 * structured 409 whose code is not in the list above, so it never allows dropping a pending
 * operation.
 */
fun requireCurrentVerifactuCapability(
    response: JSONObject,
    companyId: Long,
    document: FiscalDocumentationState = FiscalDocumentation.load(),
    preproductionProof: FiscalPreproductionProof? = FiscalDocumentation.preproductionProof(),
): VerifactuCapability =
    VerifactuCapability.parse(response, companyId, document, preproductionProof)
        ?: throw DecaApiException(
            "verifactu_documentation_required",
            "Falta la autorización VERI*FACTU y el documento íntegro coincidente de esta empresa. No se ha enviado una nueva factura.",
            409,
            structuredRejection = true,
        )
