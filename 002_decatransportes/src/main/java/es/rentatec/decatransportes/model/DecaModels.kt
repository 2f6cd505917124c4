/*
 * Converts JSON objects from the server into the app's model objects (services, accounts, company
 * access, drivers, versioned documents and incidents) and tidies free text for one-line display.
 * The parsers read with org.json `opt*` getters, so a missing key gives a default value (`0`,
 * `""`, `false` or a named fallback) instead of an exception. `parseCompany` and `parseDocument`
 * also flatten nested objects and arrays. Every string array goes through `stringList`, which
 * trims entries and drops blank and repeated ones. `isDistinctDecaDriver` compares two parsed
 * drivers to decide whether they are two different active people.
 */
package es.rentatec.decatransportes.model

import es.rentatec.decatransportes.util.transportBoolean
import org.json.JSONArray
import org.json.JSONObject

fun sanitizeDecaSingleLine(value: String, maxLength: Int = 180): String {
    // These literals are a backslash followed by `n` or `r`, which is escaped text rather than a
    // real line break. They are replaced first so that the whitespace collapse below also merges
    // the spaces they leave.
    val withoutEscapes = value
        .replace("\\n", " ")
        .replace("\\r", " ")
    val normalized = withoutEscapes
        .replace("[\r\n\t]+".toRegex(), " ")
        .replace("\\s{2,}".toRegex(), " ")
        .trim()
    // Text that looks like pasted source code (an import line) is cut off.
    val importIndex = "\\s+import\\s+(?:com\\.tuempresa\\.appnativabus|android(?:x)?\\.|java\\.|kotlin\\.)"
        .toRegex(RegexOption.IGNORE_CASE)
        .find(normalized)
        ?.range
        ?.first
    val withoutCodeTail = if (importIndex != null) {
        normalized.substring(0, importIndex).trim()
    } else {
        normalized
    }
    // `take` can end the text on a space, so it is trimmed again. For example, `"ab  cd"` with
    // `maxLength` 3 becomes `"ab "` and then `"ab"`.
    return withoutCodeTail.take(maxLength).trim()
}

/**
 * Returns true only when both drivers are present and active, have different membership ids, do
 * not share a non-empty normalized DNI, and do not share an email (ignoring case and outer
 * spaces). A blank email on either side never blocks the result. For example, DNIs `"12345678-z"`
 * and `"12345678Z"` both normalize to `"12345678Z"`, so the pair is not distinct.
 */
fun isDistinctDecaDriver(first: DriverAccess?, second: DriverAccess?): Boolean {
    first ?: return false
    second ?: return false
    if (!first.active || !second.active || first.membershipId == second.membershipId) return false
    val firstDni = normalizeDni(first.dni)
    val secondDni = normalizeDni(second.dni)
    if (firstDni.isNotEmpty() && firstDni == secondDni) return false
    return first.email.isBlank() ||
        second.email.isBlank() ||
        !first.email.trim().equals(second.email.trim(), ignoreCase = true)
}

/**
 * Uppercases the value and keeps only letters and digits, so spacing, dashes and case do not
 * affect the comparison.
 */
private fun normalizeDni(value: String): String =
    value.uppercase().filter { it.isLetterOrDigit() }

/**
 * Absent numeric fields become 0. `status` falls back to `"planned"` and `driverState` to
 * `"pending"`.
 */
fun parseRemoteService(json: JSONObject): RemoteService = RemoteService(
    id = json.optLong("id"),
    sourceId = json.optLong("source_id"),
    reference = json.optString("reference"),
    status = json.optString("status", "planned"),
    date = json.optString("date"),
    startTime = json.optString("start_time"),
    endTime = json.optString("end_time"),
    clientName = json.optString("client_name"),
    clientTaxId = json.optString("client_tax_id"),
    origin = json.optString("origin"),
    destination = json.optString("destination"),
    vehiclePlate = json.optString("vehicle_plate"),
    driverMembershipId = json.optLong("driver_membership_id"),
    driverName = json.optString("driver_name"),
    decaDocumentId = json.optLong("deca_document_id"),
    driverState = json.optString("driver_state", "pending"),
    seenAt = json.optString("seen_at"),
    startedAt = json.optString("started_at"),
    finishedAt = json.optString("finished_at"),
    finalMileageKm = json.optInt("final_mileage_km"),
    updatedAt = json.optString("updated_at"),
)

fun parseAccount(json: JSONObject): Account = Account(
    id = json.optLong("id"),
    email = json.optString("email"),
    fullName = json.optString("full_name"),
)

fun parseCompany(json: JSONObject): CompanyAccess {
    // Missing `defaults` or `suggestions` objects are replaced by empty ones, so every nested read
    // below returns its fallback value instead of failing on null.
    val d = json.optJSONObject("defaults") ?: JSONObject()
    val s = json.optJSONObject("suggestions") ?: JSONObject()
    return CompanyAccess(
        companyId = json.optLong("company_id"),
        membershipId = json.optLong("membership_id"),
        role = json.optString("role", "driver"),
        legalName = json.optString("legal_name"),
        taxId = json.optString("tax_id"),
        driverName = json.optString("driver_name"),
        dni = json.optString("dni"),
        subscriptionStatus = json.optString("subscription_status"),
        subscriptionActive = json.optBoolean("subscription_active"),
        legalOk = json.optBoolean("legal_ok"),
        defaults = RouteDefaults(
            driverMembershipId = d.optLong("driver_membership_id"),
            matricula = d.optString("matricula"),
            empresaContratante = d.optString("empresa_contratante"),
            cifContratante = d.optString("cif_contratante"),
            origen = d.optString("origen"),
            destino = d.optString("destino"),
            tipoServicio = d.optString("tipo_servicio", "discrecional"),
            detalleServicio = d.optString("detalle_servicio"),
        ),
        suggestions = RouteSuggestions(
            matricula = s.stringList("matricula"),
            empresaContratante = s.stringList("empresa_contratante"),
            cifContratante = s.stringList("cif_contratante"),
            origen = s.stringList("origen"),
            destino = s.stringList("destino"),
            detalleServicio = s.stringList("detalle_servicio"),
        ),
    )
}

fun parseDriver(json: JSONObject): DriverAccess = DriverAccess(
    membershipId = json.optLong("membership_id"),
    name = json.optString("driver_name"),
    dni = json.optString("dni"),
    email = json.optString("email"),
    active = json.optBoolean("active"),
    accessReady = json.optBoolean("access_ready"),
    inviteExpiresAt = json.optString("invite_expires_at"),
    pendingEmail = json.optString("pending_email", ""),
)

fun parseDocument(json: JSONObject): DecaDocument {
    // Entries that are not objects are skipped, and ids of 0 or less are dropped. Only the first
    // entry for each id is kept, and the list holds at most two drivers. Names and DNIs that are
    // JSON null become `""`, because `optString` would otherwise return the text `"null"`.
    val parsedDrivers = json.optJSONArray("drivers")?.let { array ->
        (0 until array.length())
            .mapNotNull { index ->
                val driver = array.optJSONObject(index) ?: return@mapNotNull null
                DecaDocumentDriver(
                    membershipId = driver.optLong("membership_id"),
                    name = if (driver.isNull("name")) "" else driver.optString("name"),
                    dni = if (driver.isNull("dni")) "" else driver.optString("dni"),
                )
            }
            .filter { it.membershipId > 0L }
            .distinctBy { it.membershipId }
            .take(2)
    }.orEmpty()
    // Takes the explicit secondary id when it is positive, then the second parsed driver, then 0.
    // For example, if `secondary_driver_membership_id` is absent and the drivers are [7, 9], the
    // result is 9.
    val secondaryMembershipId = json.optLong("secondary_driver_membership_id").takeIf { it > 0L }
        ?: parsedDrivers.getOrNull(1)?.membershipId
        ?: 0L
    // Having any secondary driver marks the document as team driving, even when the flag is false.
    val teamDriving = json.transportBoolean("team_driving") || secondaryMembershipId > 0L
    // A version of 0 or below, such as `"version": 0`, is raised to 1.
    val version = json.optInt("version", 1).coerceAtLeast(1)
    val supersededById = json.optLong("superseded_by_id")
    // An explicit `is_current` flag takes precedence. Without one, the document counts as current
    // when `superseded_by_id` is absent or not positive.
    val currentVersion = json.optBoolean("is_current", supersededById <= 0L)
    // The name falls back from `conductor_1` to the first parsed driver's name and then to
    // `conductor`. Blank values count as missing at each step.
    val primaryName = json.jsonText("conductor_1").ifBlank { parsedDrivers.getOrNull(0)?.name.orEmpty() }
        .ifBlank { json.jsonText("conductor") }
    val secondaryName = json.jsonText("conductor_2").ifBlank { parsedDrivers.getOrNull(1)?.name.orEmpty() }
    val canariasPayload = json.optJSONObject("canarias")
    return DecaDocument(
        id = json.optLong("id"),
        companyMembershipId = json.optLong("company_membership_id"),
        createdAt = json.optString("created_at"),
        matricula = json.optString("matricula"),
        empresaContratante = json.optString("empresa_contratante"),
        cifContratante = json.optString("cif_contratante"),
        origen = json.optString("origen"),
        destino = json.optString("destino"),
        fechaServicio = json.optString("fecha_servicio"),
        conductor = json.optString("conductor"),
        tipoServicio = json.optString("tipo_servicio"),
        detalleServicio = json.optString("detalle_servicio"),
        version = version,
        replacesDocumentId = json.optLong("replaces_document_id"),
        supersededById = supersededById,
        isCurrent = currentVersion,
        modificationReason = json.optString("modification_reason"),
        pdfUrl = json.optString("pdf_url"),
        teamDriving = teamDriving,
        primaryConductor = primaryName,
        secondaryConductor = secondaryName,
        secondaryDriverMembershipId = secondaryMembershipId,
        documentDrivers = parsedDrivers,
        canarias = canariasPayload?.let { CanariasDetails.fromJson(it) },
        canariasKnown = json.has("canarias") &&
            (json.isNull("canarias") || json.optJSONObject("canarias") != null),
        clientRegistrationStatus = json.optString("client_registration_status", ""),
    )
}

/**
 * Returns `""` both for absent keys and for JSON null, never the text `"null"`.
 */
private fun JSONObject.jsonText(key: String): String =
    if (isNull(key)) "" else optString(key, "")

fun parseRemoteIncident(json: JSONObject): RemoteIncident = RemoteIncident(
    id = json.optLong("id"),
    companyId = json.optLong("company_id"),
    driverMembershipId = json.optLong("driver_membership_id"),
    driverName = json.optString("driver_name"),
    decaDocumentId = json.optLong("deca_document_id"),
    vehiclePlate = json.optString("vehicle_plate"),
    incidentType = json.optString("incident_type", "other"),
    title = json.optString("title"),
    description = json.optString("description"),
    severity = json.optString("severity", "medium"),
    canContinue = if (json.has("can_continue") && !json.isNull("can_continue")) json.transportBoolean("can_continue") else null,
    status = json.optString("status", "open"),
    cost = json.optDouble("cost", 0.0),
    resolution = json.optString("resolution"),
    source = json.optString("source", "mobile"),
    createdAt = json.optString("created_at"),
    updatedAt = json.optString("updated_at"),
    resolvedAt = json.optString("resolved_at"),
    decaFechaServicio = json.optString("deca_fecha_servicio"),
    decaOrigen = json.optString("deca_origen"),
    decaDestino = json.optString("deca_destino"),
)

/**
 * Entries are trimmed, and empty or repeated values are skipped, keeping first-seen order. For
 * example, `[" A", "A", ""]` becomes `["A"]`.
 */
private fun JSONArray.stringList(): List<String> = buildList {
    for (i in 0 until length()) {
        val value = optString(i).trim()
        if (value.isNotEmpty() && value !in this) add(value)
    }
}

/**
 * A missing key, or a key whose value is not an array, yields an empty list.
 */
private fun JSONObject.stringList(key: String): List<String> =
    optJSONArray(key)?.stringList().orEmpty()
