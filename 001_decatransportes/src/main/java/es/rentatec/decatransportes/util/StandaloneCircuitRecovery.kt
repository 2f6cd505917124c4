/*
 * Rebuilds a circuit draft that the server rejected and turns it into a new submission.
 * restoreRejectedCircuit first re-verifies the stored receipt against the stored attempt. It then
 * re-reads the attempt body field by field, rejecting any journey key outside a fixed set, and
 * records whether the draft was a create or a revise. prepareRecoveredCircuit takes that result
 * plus edited data and verifies the receipt again. It either hands a revision to
 * prepareStandaloneRevision once a fresh snapshot matches, or builds the create request JSON
 * itself with a new request id.
 */
package es.rentatec.decatransportes.util

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Restaura un borrador rechazado tras verificar el rechazo. Los recorridos se
 * reconstruyen sólo con campos conocidos.
 */
fun restoreRejectedCircuit(draft: StandaloneRejectedDraft): StandaloneRestoredRejectedCircuit {
    val proof = verifyStandaloneRejection(draft.attempt, JSONObject(draft.receiptJson))
    // The proof must agree with the code and body hash saved with the draft, so a receipt for a
    // different body or outcome is refused even when it verifies against the attempt.
    require(proof.code == draft.code && proof.bodyHash == draft.bodyHash)
    val body = draft.attempt.body()
    val action = body.requiredString("action")
    require(action == "create" || action == "revise")

    val rawJourneys = body.optJSONArray("journeys") ?: error("Faltan los recorridos del borrador.")
    // An empty list or more than 500 journeys fails, and any element that is not an object stops
    // the restore.
    require(rawJourneys.length() in 1..MAX_JOURNEYS)
    val journeys = (0 until rawJourneys.length()).map { restoreJourney(rawJourneys.optJSONObject(it) ?: error("Recorrido no válido.")) }
    // An absent scope becomes an empty string, while a present value that is not a string throws.
    val operationScope = if (body.has("operation_scope")) body.requiredString("operation_scope") else ""
    val revision = StandaloneRevisionForm(
        circuitName = body.requiredString("circuit_name"),
        periodStart = body.requiredString("period_start"),
        periodEnd = body.requiredString("period_end"),
        journeys = journeys,
        operationScope = operationScope,
    )
    return when (action) {
        "create" -> {
            // A create body carrying any of the revise fields is inconsistent and is refused.
            require(!body.has("replaces_document_id") && !body.has("expected_snapshot_hash") && !body.has("modification_reason"))
            StandaloneRestoredRejectedCircuit(draft, action, revision, null, null, "")
        }
        else -> {
            val priorDocumentId = body.requiredId("replaces_document_id")
            val snapshotHash = body.requiredString("expected_snapshot_hash")
            // Only 64 lowercase hex characters pass, the same form that sha256 produces, so
            // uppercase hex fails.
            require(snapshotHash.matches(Regex("^[a-f0-9]{64}$")))
            StandaloneRestoredRejectedCircuit(
                draft, action, revision, priorDocumentId, snapshotHash, body.requiredString("modification_reason"),
            )
        }
    }
}

/** Crea un intento nuevo con datos editados. Nunca reutiliza el `request_id` del rechazo. */
fun prepareRecoveredCircuit(
    draft: StandaloneRestoredRejectedCircuit,
    edited: StandaloneRevisionForm,
    reason: String,
    appVersion: Int,
    newRequestId: String = UUID.randomUUID().toString(),
    fresh: StandaloneRevisionSnapshot? = null,
    driverMembershipId: Long? = null,
): String {
    // The returned proof is discarded; the call is here only for its throw when the receipt no
    // longer verifies.
    verifyStandaloneRejection(draft.source.attempt, JSONObject(draft.source.receiptJson))
    // The id must differ from the rejected one and must survive a UUID parse and print unchanged.
    // Only the lowercase hyphenated canonical form passes, so an uppercase UUID fails the
    // comparison.
    require(newRequestId != draft.source.attempt.requestId &&
        newRequestId.runCatching { UUID.fromString(newRequestId).toString() == newRequestId }.getOrDefault(false))
    // Any non-null validation result counts as an error, and its content is not passed on in the
    // message.
    validateStandaloneRevision(edited)?.let { throw IllegalArgumentException("Revisa los datos del circuito.") }
    require(appVersion in 1..1_000_000)

    return when (draft.action) {
        "revise" -> {
            val live = fresh
            // The fresh snapshot must be the exact document the rejected attempt targeted: same
            // company, document id and hash, and a version one below the attempt's expected
            // version, e.g. snapshot version 4 for expected version 5.
            require(live != null &&
                live.companyId == draft.source.attempt.companyId &&
                live.documentId == draft.priorDocumentId &&
                live.snapshotHash == draft.priorSnapshotHash &&
                live.documentVersion + 1 == draft.source.attempt.expectedVersion) {
                "La hoja cambió. Actualiza el circuito antes de rectificar; se conserva el borrador."
            }
            prepareStandaloneRevision(live, edited, reason, appVersion, newRequestId, driverMembershipId)
        }
        else -> {
            // A non-null driver membership id marks a driver caller, and a driver cannot create a
            // circuit.
            require(draft.action == "create" && driverMembershipId == null) { "Solo la empresa puede crear un circuito." }
            JSONObject()
                .put("action", "create")
                .put("company_id", draft.source.attempt.companyId)
                .put("request_id", newRequestId)
                .put("client_platform", "windows")
                .put("app_version", appVersion)
                .put("circuit_name", edited.circuitName)
                .put("period_start", edited.periodStart)
                .put("period_end", edited.periodEnd)
                .put("operation_scope", edited.operationScope)
                .put("journeys", JSONArray().apply {
                    edited.journeys.forEach {
                        put(JSONObject().put("date", it.date).put("contractor_name", it.contractorName)
                            .put("contractor_tax_id", it.contractorTaxId).put("origin", it.origin)
                            .put("destination", it.destination).put("service_type", it.serviceType)
                            .put("detail", it.detail).put("stops", it.stops)
                            .put("vehicle_plate", it.vehiclePlate)
                            .put("driver_membership_id", it.driverMembershipId)
                            .put("secondary_driver_membership_id", it.secondaryDriverMembershipId))
                    }
                }).toString().also {
                    // The limit is 524,288 bytes (512 KiB), measured on the UTF-8 encoding, so
                    // accented text counts for more than its character length.
                    require(it.toByteArray().size <= MAX_REQUEST_BYTES) { "El circuito supera el tamaño permitido." }
                }
        }
    }
}

/**
 * Rebuilds one journey. Any unknown key or any missing required key rejects the whole draft. Only
 * the secondary driver may be absent, and it then defaults to 0.
 */
private fun restoreJourney(o: JSONObject): StandaloneRevisionJourney {
    val keys = o.keys().asSequence().toSet()
    require(keys.all { it in RESTORED_KEYS } && keys.containsAll(RESTORED_KEYS - "secondary_driver_membership_id")) {
        "El borrador contiene campos no compatibles; no se ha modificado."
    }
    val secondaryDriverMembershipId = if (o.has("secondary_driver_membership_id")) {
        // Zero is accepted here, unlike the primary driver id.
        o.requiredId("secondary_driver_membership_id", allowZero = true)
    } else 0L
    return StandaloneRevisionJourney(
        date = o.requiredString("date"),
        contractorName = o.requiredString("contractor_name"),
        contractorTaxId = o.requiredString("contractor_tax_id"),
        origin = o.requiredString("origin"),
        destination = o.requiredString("destination"),
        serviceType = o.requiredString("service_type"),
        detail = o.requiredString("detail"),
        stops = o.requiredString("stops"),
        vehiclePlate = o.requiredString("vehicle_plate"),
        driverMembershipId = o.requiredId("driver_membership_id"),
        secondaryDriverMembershipId = secondaryDriverMembershipId,
    )
}

/**
 * Only an actual JSON string passes; numbers, booleans and JSON null throw instead of being
 * converted.
 */
private fun JSONObject.requiredString(name: String) =
    if (opt(name) is String) optString(name) else throw IllegalArgumentException("Falta $name en el borrador.")
private fun JSONObject.requiredId(name: String, allowZero: Boolean = false): Long {
    val value = opt(name)
    // Decimal numbers and numeric text fail, even when their value is whole.
    require(value is Int || value is Long)
    // The range is 1 to 2^53 - 1, or starts at 0 when allowZero is set; e.g. a primary driver id
    // of 0 fails.
    return (value as Number).toLong().also { require(it in (if (allowZero) 0L else 1L)..MAX_SAFE_ID) }
}
/**
 * A journey must contain all of these keys except secondary_driver_membership_id, which is
 * optional.
 */
private val RESTORED_KEYS = setOf("date", "contractor_name", "contractor_tax_id", "origin", "destination", "service_type", "detail", "stops", "vehicle_plate", "driver_membership_id", "secondary_driver_membership_id")

private const val MAX_JOURNEYS = 500
private const val MAX_REQUEST_BYTES = 524_288

/** Mayor entero representable sin pérdida como número de doble precisión (2^53 - 1). */
private const val MAX_SAFE_ID = 9_007_199_254_740_991L
