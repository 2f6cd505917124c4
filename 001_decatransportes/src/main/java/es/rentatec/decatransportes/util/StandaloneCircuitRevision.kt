/*
 * Checks and serializes revisions of a standalone circuit sheet. A server reply goes through
 * parseStandaloneRevisionDetail, which checks company, document, hash and exact key sets before
 * building a StandaloneRevisionSnapshot. An edited form goes through prepareStandaloneRevision,
 * which reruns validateStandaloneRevision and, for a driver, validateStandaloneDriverRevision,
 * then builds the "revise" body bound to the snapshot's document id and hash. The two validators
 * return a user-facing message or null, while parse and prepare throw through require and error.
 */
package es.rentatec.decatransportes.util

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Exact key set every journey object must have; parse compares with equality, so an extra key
 * fails as surely as a missing one, and prepare writes back these same keys.
 */
private val revisionJourneyKeys = setOf(
    "date",
    "contractor_name",
    "contractor_tax_id",
    "origin",
    "destination",
    "service_type",
    "detail",
    "stops",
    "vehicle_plate",
    "driver_membership_id",
    "secondary_driver_membership_id"
)

/**
 * Upper bound for every identifier checked here, equal to 2^53 − 1.
 */
private const val MAX_SAFE = 9_007_199_254_740_991L

/**
 * Only boxed Int or Long pass; a Double, String, JSONObject.NULL or missing value throws instead
 * of being coerced. Ints are widened, then the range starts at 0 only with allowZero, so 0 passes
 * for a secondary driver but not for an id.
 */
private fun strictId(value: Any?, allowZero: Boolean = false): Long {
    val id = (((value as? Int)?.toLong())
        ?: (value as? Long)
        ?: throw IllegalArgumentException("No se pudo verificar un identificador de la hoja."))
    require(((if (allowZero) 0L else 1L)..MAX_SAFE).contains(id)) { "Identificador no válido." }
    return id
}

/**
 * Unlike optString, this rejects numbers, booleans and JSONObject.NULL instead of converting them
 * to text.
 */
private fun JSONObject.text(key: String): String =
    (opt(key) as? String)
        ?: throw IllegalArgumentException("Falta $key en el circuito.")

private fun day(value: String): LocalDate {
    // The pattern forces the yyyy-MM-dd shape; LocalDate.parse still throws on impossible days
    // such as 2024-02-30.
    require(value.matches(Regex("""^\d{4}-\d{2}-\d{2}$""")))
    return LocalDate.parse(value)
}

private fun validText(value: String, max: Int, required: Boolean = true): Boolean {
    // Length counts code points, so a surrogate pair counts as one; an empty optional value
    // passes, a blank required one fails.
    if ((required && value.isBlank()) || value.codePointCount(0, value.length) > max) return false
    // Control characters are rejected, except tab, line feed and carriage return
    if (value.any { it.code in 0..8 || it.code in 11..12 || it.code in 14..31 || it.code == 0x7F }) return false
    // Surrogates must appear only as well-formed pairs
    var i = 0
    // A high surrogate must be followed at once by a low one; a lone low surrogate is rejected.
    while (i < value.length) {
        val c = value[i]
        if (Character.isHighSurrogate(c)) {
            if (i + 1 < value.length && Character.isLowSurrogate(value[i + 1])) {
                i += 2
                continue
            }
            return false
        }
        if (Character.isLowSurrogate(c)) return false
        i++
    }
    return true
}

fun validateStandaloneRevision(form: StandaloneRevisionForm): String? {
    // Any other scope is refused before the dates are even read.
    if (form.operationScope != "mainland_balearics") {
        return "Este ámbito requiere documentación específica."
    }
    // runCatching turns both a regex failure and a parse exception into the same message.
    val from = runCatching { day(form.periodStart) }.getOrNull() ?: return "Selecciona la fecha de inicio."
    val to = runCatching { day(form.periodEnd) }.getOrNull() ?: return "Selecciona la fecha final."
    // DAYS.between excludes the end day, so 2024-01-01 to 2024-12-31 gives 365 and passes,
    // covering 366 calendar days as the message says.
    if (to < from || ChronoUnit.DAYS.between(from, to) > 365L) {
        return "Revisa el periodo del circuito (máximo 366 días)."
    }
    if (!validText(form.circuitName, 180, required = false)) return "Revisa el nombre del circuito."
    // Journey checks stop at the first failure, and the message uses a 1-based index.
    if (form.journeys.size !in 1..500) return "Añade entre 1 y 500 recorridos."
    form.journeys.forEachIndexed { index, journey ->
        val date = runCatching { day(journey.date) }.getOrNull()
        if (date == null || date < from || date > to) {
            return "Revisa la fecha del recorrido ${index + 1}."
        }
        if (!validText(journey.contractorName, 180) ||
            !validText(journey.contractorTaxId, 30) ||
            !validText(journey.origin, 255) ||
            !validText(journey.destination, 255) ||
            !validText(journey.vehiclePlate, 20) ||
            !validText(journey.stops, 4_000, required = false) ||
            !validText(journey.detail, 4_000, required = false)
        ) {
            return "Completa los datos del recorrido ${index + 1}."
        }
        // A value like "- . -" passes validText but fails here, because whitespace, dots and
        // hyphens are stripped first.
        if (journey.contractorTaxId.replace(Regex("[\\s.-]+"), "").isBlank() ||
            journey.vehiclePlate.replace(Regex("[\\s.-]+"), "").isBlank()
        ) {
            return "Revisa NIF y matrícula del recorrido ${index + 1}."
        }
        if (journey.serviceType !in setOf(
                "discrecional",
                "turistico",
                "refuerzo_regular",
                "colaboracion_regular_especial"
            )
        ) {
            return "Revisa el tipo del recorrido ${index + 1}."
        }
        // Regular-service types need a non-blank detail even though detail is optional for
        // validText.
        if (journey.serviceType in setOf(
                "refuerzo_regular",
                "colaboracion_regular_especial"
            ) && journey.detail.isBlank()
        ) {
            return "Indica el servicio regular en el recorrido ${index + 1}."
        }
        // Primary must be at least 1 while secondary may be 0; equal ids are rejected, so two
        // zeros can never occur.
        if (journey.driverMembershipId !in 1L..MAX_SAFE ||
            journey.secondaryDriverMembershipId !in 0L..MAX_SAFE ||
            journey.driverMembershipId == journey.secondaryDriverMembershipId
        ) {
            return "Revisa los conductores del recorrido ${index + 1}."
        }
    }
    return null
}

fun validateStandaloneDriverRevision(
    original: StandaloneRevisionForm,
    edited: StandaloneRevisionForm,
    actorMembershipId: Long
): String? {
    // Only positive actor ids are accepted.
    if (actorMembershipId <= 0L) return "No se pudo identificar al conductor."
    // Header fields and journey count must match; equal sizes make the zip below pair every
    // journey by index instead of silently dropping extras.
    if (original.operationScope != edited.operationScope ||
        original.circuitName != edited.circuitName ||
        original.periodStart != edited.periodStart ||
        original.periodEnd != edited.periodEnd ||
        original.journeys.size != edited.journeys.size
    ) {
        return "La empresa gestiona las fechas y el número de recorridos."
    }
    var assigned = false
    // Driver ids may never change, even on journeys assigned to the actor.
    original.journeys.zip(edited.journeys).forEach { (before, after) ->
        if (before.driverMembershipId != after.driverMembershipId ||
            before.secondaryDriverMembershipId != after.secondaryDriverMembershipId
        ) {
            return "Solo la empresa puede cambiar los conductores."
        }
        // On journeys where the actor is primary or secondary driver any other field may change;
        // every other journey must be equal to its original.
        if (before.driverMembershipId == actorMembershipId ||
            before.secondaryDriverMembershipId == actorMembershipId
        ) {
            assigned = true
        } else if (before != after) {
            return "Solo puedes modificar tus recorridos asignados."
        }
    }
    // At least one journey must be assigned to the actor, even if nothing else changed.
    return if (assigned) null else "El circuito no está asignado a este conductor."
}

fun parseStandaloneRevisionDetail(
    raw: JSONObject,
    companyId: Long,
    documentId: Long
): StandaloneRevisionSnapshot {
    // Both ids must be positive before they are compared with the reply.
    require(companyId in 1L..MAX_SAFE && documentId in 1L..MAX_SAFE)
    // "ok" must be the boolean true, not the string "true".
    require(raw.opt("ok") == true &&
        raw.optString("contract") == "standalone-circuit-v1" &&
        strictId(raw.opt("company_id")) == companyId
    ) { "No se pudo verificar la empresa del circuito." }
    val document = raw.optJSONObject("document") ?: error("Faltan datos de la hoja.")
    val hash = raw.text("snapshot_hash")
    // Only 64 lowercase hex characters are accepted.
    require(hash.matches(Regex("^[a-f0-9]{64}$")))
    // The document must be the current one and its hash must equal the top-level hash, so a stale
    // or foreign sheet is refused.
    require(
        document.opt("standalone_circuit") == true &&
            document.opt("is_current") == true &&
            strictId(document.opt("id")) == documentId &&
            strictId(document.opt("company_id")) == companyId &&
            document.text("snapshot_hash") == hash
    ) { "La hoja cambió o pertenece a otra empresa." }
    val version = strictId(document.opt("version"))
    // Checked so version.toInt() at the end cannot overflow.
    require(version <= Int.MAX_VALUE)
    val snapshot = raw.optJSONObject("snapshot") ?: error("Falta el contenido del circuito.")
    // Exact key equality makes an unknown snapshot format fail instead of being partly read.
    require(snapshot.keySet() == setOf(
        "circuit_name",
        "period_start",
        "period_end",
        "operation_scope",
        "journeys"
    )) { "El formato del circuito cambió; actualiza la aplicación." }
    val journeysJson = snapshot.optJSONArray("journeys") ?: error("Faltan recorridos.")
    require(journeysJson.length() in 1..500)
    // Journeys keep the array's order, which the driver check later relies on when zipping by
    // index.
    val journeys = List(journeysJson.length()) { index ->
        val journey = journeysJson.optJSONObject(index) ?: error("Recorrido no válido.")
        require(journey.keySet() == revisionJourneyKeys) {
            "El formato de una jornada cambió; actualiza la aplicación."
        }
        StandaloneRevisionJourney(
            date = journey.text("date"),
            contractorName = journey.text("contractor_name"),
            contractorTaxId = journey.text("contractor_tax_id"),
            origin = journey.text("origin"),
            destination = journey.text("destination"),
            serviceType = journey.text("service_type"),
            detail = journey.text("detail"),
            stops = journey.text("stops"),
            vehiclePlate = journey.text("vehicle_plate"),
            driverMembershipId = strictId(journey.opt("driver_membership_id")),
            secondaryDriverMembershipId = strictId(
                journey.opt("secondary_driver_membership_id"),
                allowZero = true
            )
        )
    }
    val form = StandaloneRevisionForm(
        circuitName = snapshot.text("circuit_name"),
        periodStart = snapshot.text("period_start"),
        periodEnd = snapshot.text("period_end"),
        journeys = journeys,
        operationScope = snapshot.text("operation_scope")
    )
    // The server snapshot must also pass the client rules, and the document's period must equal
    // the snapshot's.
    require(validateStandaloneRevision(form) == null &&
        document.text("period_start") == form.periodStart &&
        document.text("period_end") == form.periodEnd
    ) { "No se pudo comprobar el contenido del circuito." }
    return StandaloneRevisionSnapshot(companyId, documentId, version.toInt(), hash, form)
}

fun prepareStandaloneRevision(
    snapshot: StandaloneRevisionSnapshot,
    edited: StandaloneRevisionForm,
    reason: String,
    appVersion: Int,
    requestId: String = UUID.randomUUID().toString(),
    driverMembershipId: Long? = null
): String {
    // The edited form is checked first; the driver rule runs only when a driver id is passed,
    // comparing against the snapshot's own form.
    require(validateStandaloneRevision(edited) == null) {
        "Revisa los datos del circuito."
    }
    require(driverMembershipId == null ||
        validateStandaloneDriverRevision(snapshot.form, edited, driverMembershipId) == null
    ) { "Solo puedes rectificar tus recorridos asignados." }
    // The trimmed reason is both validated and sent, so surrounding spaces never reach the body.
    val cleanReason = reason.trim()
    require(validText(cleanReason, 500)) { "Indica el motivo de la rectificación." }
    // requestId must be in canonical form: fromString then toString must give it back unchanged,
    // so uppercase text fails, and a parse exception becomes false.
    require(appVersion in 1..1_000_000 &&
        runCatching { UUID.fromString(requestId).toString() == requestId }.getOrDefault(false)
    )
    val journeys = JSONArray()
    edited.journeys.forEach { journey ->
        journeys.put(
            JSONObject()
                .put("date", journey.date)
                .put("contractor_name", journey.contractorName)
                .put("contractor_tax_id", journey.contractorTaxId)
                .put("origin", journey.origin)
                .put("destination", journey.destination)
                .put("service_type", journey.serviceType)
                .put("detail", journey.detail)
                .put("stops", journey.stops)
                .put("vehicle_plate", journey.vehiclePlate)
                .put("driver_membership_id", journey.driverMembershipId)
                .put("secondary_driver_membership_id", journey.secondaryDriverMembershipId)
        )
    }
    // replaces_document_id and expected_snapshot_hash tie the request to the parsed snapshot.
    val body = JSONObject()
        .put("action", "revise")
        .put("company_id", snapshot.companyId)
        .put("request_id", requestId)
        .put("client_platform", "windows")
        .put("app_version", appVersion)
        .put("circuit_name", edited.circuitName)
        .put("period_start", edited.periodStart)
        .put("period_end", edited.periodEnd)
        .put("operation_scope", edited.operationScope)
        .put("journeys", journeys)
        .put("replaces_document_id", snapshot.documentId)
        .put("expected_snapshot_hash", snapshot.snapshotHash)
        .put("modification_reason", cleanReason)
        .toString()
    // The limit is counted in UTF-8 bytes, 524,288, not in characters, so accented text uses more
    // of it.
    require(body.toByteArray(Charsets.UTF_8).size <= 512 * 1024) {
        "El circuito supera el tamaño permitido; reduce el texto de los recorridos."
    }
    return body
}
