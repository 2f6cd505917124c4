/*
 * Turns JSON objects from the server into the app's model types, reading each field with org.json
 * opt lookups so that absent keys fall back to zero, empty text or a fixed default rather than
 * throwing. A few lookups take extra care: JSON nulls are read as empty text, nested objects may
 * be missing, and driver lists are filtered and deduplicated. The same file also holds small
 * checks used elsewhere: one-line text cleanup, whether a document stands alone, and whether two
 * drivers are different people. Private helpers at the end normalise DNIs and read string arrays.
 */
package es.rentatec.decatransportes.model

import es.rentatec.decatransportes.util.transportBoolean
import org.json.JSONObject
import java.util.Locale

/**
 * Escaped two-character sequences such as a backslash followed by n become spaces, as do real line
 * breaks and tabs, and runs of whitespace collapse to one space. For example "A\\nB   C" gives "A
 * B C". A negative maxLength makes take throw.
 */
internal fun sanitizeDecaSingleLine(value: String, maxLength: Int = 180): String {
    var clean = value
        .replace("\\n", " ")
        .replace("\\r", " ")
        .replace(Regex("[\r\n\t]+"), " ")
        .replace(Regex("\\s{2,}"), " ")
        .trim()
    // Cut off any source code that got pasted after the text
    val marker = Regex(
        "\\s+import\\s+(?:com\\.tuempresa\\.appnativabus|android(?:x)?\\.|java\\.|kotlin\\.)",
        RegexOption.IGNORE_CASE
    ).find(clean)?.range?.first
    // The match starts at the whitespace before "import", so the substring stops just ahead of it.
    if (marker != null) clean = clean.substring(0, marker).trim()
    // Trimmed again because the cut at maxLength can end on a space.
    return clean.take(maxLength).trim()
}

/** The same cleaning, called on the text itself. */
@JvmName("sanitizeDecaSingleLineOf")
internal fun String.sanitizeDecaSingleLine(maxLength: Int = 180): String =
    sanitizeDecaSingleLine(this, maxLength)

/**
 * True only when every id is exactly zero and no linked service is flagged. A negative id counts
 * as set and gives false.
 */
fun shouldNotifyStandaloneDocument(
    replacesDocumentId: Long,
    mobileServiceId: Long,
    linkedServicePresent: Boolean,
    pendingServiceId: Long
): Boolean {

    return replacesDocumentId == 0L &&
        mobileServiceId == 0L &&
        !linkedServicePresent &&
        pendingServiceId == 0L
}

/**
 * Both drivers must be present and active. Equal membership ids, or equal non-empty normalised
 * DNIs, mean the same person. Otherwise the two only differ when an email is blank or the trimmed
 * emails differ ignoring case. "12345678-z" and "12345678Z" both normalise to "12345678Z", which
 * gives false.
 */
fun isDistinctDecaDriver(first: DriverAccess?, second: DriverAccess?): Boolean {
    if (first == null || second == null || !first.active || !second.active) return false

    if (first.membershipId == second.membershipId) return false

    val firstDni = first.dni.normalizedDni()
    val secondDni = second.dni.normalizedDni()

    if (firstDni.isNotEmpty() && firstDni == secondDni) return false
    return first.email.isBlank() ||
        second.email.isBlank() ||
        !first.email.trim().equals(second.email.trim(), ignoreCase = true)
}

/**
 * The arguments are positional, so their order must follow the RemoteService constructor. A
 * missing status reads as "planned" and a missing driver_state as "pending".
 */
fun parseRemoteService(json: JSONObject): RemoteService = with(json) {
    RemoteService(
        optLong("id"), optLong("source_id"), optString("reference"),
        optString("status", "planned"), optString("date"), optString("start_time"),
        optString("end_time"), optString("client_name"), optString("client_tax_id"),
        optString("origin"), optString("destination"), optString("vehicle_plate"),
        optLong("driver_membership_id"), optString("driver_name"), optLong("deca_document_id"),
        optString("driver_state", "pending"), optString("seen_at"), optString("started_at"),
        optString("finished_at"), optInt("final_mileage_km"), optString("updated_at")
    )
}

fun parseAccount(json: JSONObject): Account = with(json) {
    Account(optLong("id"), optString("email"), optString("full_name"))
}

fun parseCompany(json: JSONObject): CompanyAccess = with(json) {
    // A missing or non-object "defaults" or "suggestions" entry is replaced by an empty object, so
    // every nested lookup falls back to its default.
    val defaults = optJSONObject("defaults") ?: JSONObject()
    val suggestions = optJSONObject("suggestions") ?: JSONObject()
    return CompanyAccess(
        companyId = optLong("company_id"),
        membershipId = optLong("membership_id"),
        role = optString("role", "driver"),
        legalName = optString("legal_name"),
        taxId = optString("tax_id"),
        driverName = optString("driver_name"),
        dni = optString("dni"),
        subscriptionStatus = optString("subscription_status"),
        subscriptionActive = optBoolean("subscription_active"),
        legalOk = optBoolean("legal_ok"),
        subscriptionAccess = SubscriptionAccess.parse(this),
        defaults = RouteDefaults(
            driverMembershipId = defaults.optLong("driver_membership_id"),
            matricula = defaults.optString("matricula"),
            empresaContratante = defaults.optString("empresa_contratante"),
            cifContratante = defaults.optString("cif_contratante"),
            origen = defaults.optString("origen"),
            destino = defaults.optString("destino"),
            tipoServicio = defaults.optString("tipo_servicio", "discrecional"),
            detalleServicio = defaults.optString("detalle_servicio")
        ),
        suggestions = RouteSuggestions(
            matricula = suggestions.companyStringList("matricula"),
            empresaContratante = suggestions.companyStringList("empresa_contratante"),
            cifContratante = suggestions.companyStringList("cif_contratante"),
            origen = suggestions.companyStringList("origen"),
            destino = suggestions.companyStringList("destino"),
            detalleServicio = suggestions.companyStringList("detalle_servicio")
        )
    )
}

/**
 * A missing "active" or "access_ready" reads as false, so such a driver fails
 * isDistinctDecaDriver.
 */
fun parseDriver(json: JSONObject): DriverAccess = with(json) {
    DriverAccess(
        membershipId = optLong("membership_id"),
        driverName = optString("driver_name"),
        dni = optString("dni"),
        email = optString("email"),
        active = optBoolean("active"),
        accessReady = optBoolean("access_ready"),
        inviteExpiresAt = optString("invite_expires_at"),
        pendingEmail = optString("pending_email", "")
    )
}

fun parseDocument(json: JSONObject): DecaDocument = with(json) {
    // Entries that are not objects, ids of zero or less and repeated ids are dropped, keeping the
    // first of each. At most two drivers survive. A JSON null name or dni becomes "" rather than
    // the text "null" that optString would give.
    val documentDrivers = optJSONArray("drivers")?.let { array ->
        (0 until array.length())
            .mapNotNull { index -> array.optJSONObject(index)?.let { item ->
                DecaDocumentDriver(
                    item.optLong("membership_id"),
                    if (item.isNull("name")) "" else item.optString("name"),
                    if (item.isNull("dni")) "" else item.optString("dni")
                )
            } }
            .filter { it.membershipId > 0L }
            .distinctBy { it.membershipId }
            .take(2)
    } ?: emptyList()
    // An explicit positive id wins; otherwise the second listed driver's id is used, else 0. With
    // the field at 0 and drivers [7, 9], the result is 9.
    val secondaryDriver = optLong("secondary_driver_membership_id")
        .takeIf { it > 0L } ?: documentDrivers.getOrNull(1)?.membershipId ?: 0L
    // A secondary driver implies team driving even if the flag is false or absent.
    val teamDriving = transportBoolean("team_driving") || secondaryDriver > 0L
    // Most arguments are positional. The version is raised to at least 1, so 0 becomes 1.
    // is_current defaults to true only when superseded_by_id is zero or less. The first driver's
    // name tries conductor_1, then the first listed name, then conductor. The canarias presence
    // flag is true when the key holds null or an object, and false for any other value.
    return DecaDocument(
    optLong("id"), optLong("company_membership_id"), optString("created_at"),
    optString("matricula"), optString("empresa_contratante"),
    optString("cif_contratante"), optString("origen"), optString("destino"),
    optString("fecha_servicio"), optString("conductor"), optString("tipo_servicio"),
    optString("detalle_servicio"), optInt("version", 1).coerceAtLeast(1),
    optLong("replaces_document_id"), optLong("superseded_by_id"),
    optBoolean("is_current", optLong("superseded_by_id") <= 0L),
    optString("modification_reason"), optString("pdf_url"), teamDriving,
    documentText("conductor_1").ifBlank { documentDrivers.firstOrNull()?.name.orEmpty() }
        .ifBlank { documentText("conductor") },
    documentText("conductor_2").ifBlank { documentDrivers.getOrNull(1)?.name.orEmpty() },
    secondaryDriver,
    documentDrivers,
    optJSONObject("canarias")?.let { CanariasDetails.fromJson(it) },
    has("canarias") && (isNull("canarias") || optJSONObject("canarias") != null),
    optString("client_registration_status", ""),
    standaloneCircuit = optBoolean("standalone_circuit", false),
    circuitPeriodStart = optString("period_start", ""),
    circuitPeriodEnd = optString("period_end", ""),
    circuitSnapshotHash = optString("snapshot_hash", ""),
    documentNotificationStatus = optString("document_notification_status", ""),
    historyTypeVerified = optBoolean("history_type_verified", false),
    totalPasajeros = optInt("total_pasajeros", 0)
)
}

/**
 * canContinue is null when the key is absent or null, so "unknown" stays apart from false.
 */
fun parseRemoteIncident(json: JSONObject): RemoteIncident = with(json) {
    return RemoteIncident(
        id = optLong("id"),
        companyId = optLong("company_id"),
        driverMembershipId = optLong("driver_membership_id"),
        driverName = optString("driver_name"),
        decaDocumentId = optLong("deca_document_id"),
        vehiclePlate = optString("vehicle_plate"),
        incidentType = optString("incident_type", "other"),
        title = optString("title"),
        description = optString("description"),
        severity = optString("severity", "medium"),
        canContinue = if (has("can_continue") && !isNull("can_continue")) transportBoolean("can_continue") else null,
        status = optString("status", "open"),
        cost = optDouble("cost", 0.0),
        resolution = optString("resolution"),
        source = optString("source", "mobile"),
        createdAt = optString("created_at"),
        updatedAt = optString("updated_at"),
        resolvedAt = optString("resolved_at"),
        decaFechaServicio = optString("deca_fecha_servicio"),
        decaOrigen = optString("deca_origen"),
        decaDestino = optString("deca_destino")
    )
}

/**
 * ROOT locale keeps uppercasing independent of the device language. Everything but letters and
 * digits is then removed.
 */
private fun String.normalizedDni(): String = uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }

/**
 * A missing key gives an empty list. Items are trimmed, empty ones dropped and repeats removed,
 * keeping first-seen order.
 */
private fun JSONObject.companyStringList(key: String): List<String> {
    val array = optJSONArray(key) ?: return emptyList()
    return (0 until array.length())
        .map { array.optString(it).trim() }
        .filter { it.isNotEmpty() }
        .distinct()
}

/**
 * isNull is also true for an absent key, so both cases yield "".
 */
private fun JSONObject.documentText(key: String): String = if (isNull(key)) "" else optString(key, "")
