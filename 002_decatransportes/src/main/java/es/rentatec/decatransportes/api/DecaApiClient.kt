/*
 * Wraps the company back end's JSON-over-HTTP API for the Windows desktop client. Each public
 * method builds a path or a JSON body, sends it through request or requestUrl, and turns the reply
 * into model objects, often checking that the reply echoes the company, record id or revision that
 * was sent. Every JSON call ends in requestUrl, which applies the FiscalTestRuntime URL and
 * environment checks, caps the reply through boundedApiText, and turns a non-2xx code or a missing
 * ok flag into DecaApiException. Several writes need an order of calls: a capability probe before
 * the write (ensureCanariasSupported, updateDriver, submitInvoicePayment), prepareCreditDocument
 * before submitCreditDocument, and saveDesktopOps relying on the feature flags and lastId that
 * desktopOps puts into PassengerOpsData. The top-level functions after the class validate replies
 * without needing a client instance.
 */
package es.rentatec.decatransportes.api

import java.util.UUID
import es.rentatec.decatransportes.util.PendingCreditDocument
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.model.CollaboratorMutation
import es.rentatec.decatransportes.model.CompanyCollaborator
import es.rentatec.decatransportes.model.ServiceCollaboratorMutation
import es.rentatec.decatransportes.model.ServiceCollaboratorSnapshot
import es.rentatec.decatransportes.model.parseCollaboratorMutation
import es.rentatec.decatransportes.model.parseCompanyCollaborators
import es.rentatec.decatransportes.model.parseServiceCollaboratorSnapshot
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DesktopReleaseInfo
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.DriverActionResult
import es.rentatec.decatransportes.model.FleetLocation
import es.rentatec.decatransportes.model.FleetLocationSnapshot
import es.rentatec.decatransportes.model.IncidentSeverity
import es.rentatec.decatransportes.model.IncidentStatus
import es.rentatec.decatransportes.model.InvoicePaymentsData
import es.rentatec.decatransportes.model.InvoiceSeries
import es.rentatec.decatransportes.model.MultiAutocarUnit
import es.rentatec.decatransportes.model.PassengerBillingData
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerDriverProfile
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.PassengerInvoiceStatus
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.model.RemoteIncident
import es.rentatec.decatransportes.model.RemoteService
import es.rentatec.decatransportes.model.SchoolPlanning
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.model.SupportConversation
import es.rentatec.decatransportes.model.SupportMessage
import es.rentatec.decatransportes.model.VehicleOpsStatus
import es.rentatec.decatransportes.model.WorkshopAcknowledgement
import es.rentatec.decatransportes.model.WorkshopSnapshot
import es.rentatec.decatransportes.model.isSchoolRoute
import es.rentatec.decatransportes.model.parseAccount
import es.rentatec.decatransportes.model.parseCompany
import es.rentatec.decatransportes.model.parseDocument
import es.rentatec.decatransportes.model.parseDriver
import es.rentatec.decatransportes.model.parseRemoteIncident
import es.rentatec.decatransportes.model.parseRemoteService
import es.rentatec.decatransportes.model.sanitizeDecaSingleLine
import es.rentatec.decatransportes.util.AllowanceReportCosts
import es.rentatec.decatransportes.util.AppInfo
import es.rentatec.decatransportes.util.FiscalTestRuntime
import es.rentatec.decatransportes.util.OccupancyLeg
import es.rentatec.decatransportes.util.SessionStore
import es.rentatec.decatransportes.util.VehicleTaskPlanning
import es.rentatec.decatransportes.util.VerifactuRelease
import es.rentatec.decatransportes.util.optionalLoadingCoordinate
import es.rentatec.decatransportes.util.putServiceDispatchFields
import es.rentatec.decatransportes.util.transportBoolean
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.comparisons.compareBy
import kotlin.text.Charsets
import kotlin.text.Regex
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no per-request state apart from the optional test base: each call opens its own
 * HttpURLConnection and disconnects it in a finally block. When independentQuoteTestBase is given,
 * only the company_quotes.php calls are sent to it.
 */
class DecaApiClient(private val independentQuoteTestBase: String? = null) {
    companion object {
        /**
         * Read from FiscalTestRuntime on every access rather than stored, so any request built
         * after a runtime switch uses the current base; request prefixes every relative path with
         * it.
         */
        val BASE_URL: String
            get() = FiscalTestRuntime.apiBase
        /**
         * Used only by notifyServiceDriver and notifyCircuitDriver, which post to
         * notify_service_driver.php under this root instead of under BASE_URL.
         */
        val ROOT_API_URL: String
            get() = FiscalTestRuntime.rootApiBase
        val WEB_URL: String
            get() = FiscalTestRuntime.webBase
        /**
         * A complete chat link whose message text is already percent-encoded, so it must not be
         * encoded a second time.
         */
        const val COMPANY_REGISTRATION_URL = "https://wa.me/34600000000?text=Hola%2C%20necesito%20informaci%C3%B3n%20para%20registrarme%20en%20DeCA%2C%20la%20nueva%20Hoja%20de%20Ruta%20Digital."
        /**
         * Same kind of prebuilt link as COMPANY_REGISTRATION_URL, but using the app's URI scheme
         * instead of an https address.
         */
        const val ADD_COMPANY_WHATSAPP_URL = "whatsapp://send?phone=34600000000&text=Hola%2C%20necesito%20a%C3%B1adir%20una%20nueva%20empresa%20a%20mi%20cuenta%20DeCA%2E"

        /**
         * Caps workshop reads and writes at 8 MiB (8,388,608 bytes). boundedApiText reads one byte
         * more than this and throws response_too_large if that byte arrives.
         */
        private const val MAX_WORKSHOP_API_RESPONSE_BYTES = 8 * 1024 * 1024

        /**
         * Maps one desktop_ops.php vehicle row. Missing keys fall back to the org.json defaults (0
         * or empty text), and any status that does not name a VehicleOpsStatus constant becomes
         * AVAILABLE.
         */
        private fun JSONObject.desktopOpsVehicle() = PassengerVehicle(
            id = optLong("id"),
            internalName = optString("internal_name"),
            plate = optString("plate"),
            makeModel = optString("make_model"),
            seats = optInt("seats"),
            pmr = databaseFlag("pmr"),
            wc = databaseFlag("wc"),
            euroClass = optString("euro_class"),
            mileageKm = optInt("mileage_km"),
            itvExpiry = optString("itv_expiry"),
            insuranceExpiry = optString("insurance_expiry"),
            tachographExpiry = optString("tachograph_expiry"),
            nextMaintenanceDate = optString("next_maintenance_date"),
            nextMaintenanceKm = optInt("next_maintenance_km"),
            status = runCatching {
                // uppercase lets the lower-case names written by saveDesktopOpsVehicle round-trip,
                // so "available" becomes AVAILABLE. An unknown word makes valueOf throw, and
                // runCatching then falls back.
                VehicleOpsStatus.valueOf(optString("status", "AVAILABLE").uppercase())
            }.getOrDefault(VehicleOpsStatus.AVAILABLE),
            notes = optString("notes"),
            vehicleType = optString("vehicle_type", "bus").ifBlank { "bus" }
        )

        /**
         * Single-line fields are cut with sanitizeDecaSingleLine: 180 characters for names and
         * places, 30 for the tax id, which is also upper-cased, and 60 for the phone. Multi-line
         * fields (address, billing notes, notes) are only trimmed.
         */
        private fun JSONObject.desktopOpsClient() = PassengerClient(
            id = optLong("id"),
            name = optString("name").sanitizeDecaSingleLine(180),
            taxId = optString("tax_id").sanitizeDecaSingleLine(30).uppercase(),
            contactName = optString("contact_name").sanitizeDecaSingleLine(180),
            phone = optString("phone").sanitizeDecaSingleLine(60),
            email = optString("email").sanitizeDecaSingleLine(180),
            address = optString("address").trim(),
            defaultOrigin = optString("default_origin").sanitizeDecaSingleLine(180),
            defaultDestination = optString("default_destination").sanitizeDecaSingleLine(180),
            billingNotes = optString("billing_notes").trim(),
            notes = optString("notes").trim()
        )

        /**
         * Driver profile row keyed by membership_id; the expiry and availability dates stay as the
         * server's strings, unparsed.
         */
        private fun JSONObject.desktopOpsProfile() = PassengerDriverProfile(
            membershipId = optLong("membership_id"),
            phone = optString("phone"),
            licenseExpiry = optString("license_expiry"),
            capExpiry = optString("cap_expiry"),
            tachographCardExpiry = optString("tachograph_card_expiry"),
            unavailableFrom = optString("unavailable_from"),
            unavailableUntil = optString("unavailable_until"),
            notes = optString("notes")
        )

        /**
         * Severity and status fall back to MEDIUM and OPEN on unknown text, the same way
         * desktopOpsVehicle falls back. can_continue stays null when the key is missing or JSON
         * null, so an unknown answer is not turned into false, and saveDesktopOpsIncident then
         * leaves the key out.
         */
        private fun JSONObject.desktopOpsIncident() = PassengerIncident(
            id = optLong("id"),
            date = optString("date"),
            serviceId = optLong("service_id"),
            vehiclePlate = optString("vehicle_plate"),
            driverMembershipId = optLong("driver_membership_id"),
            title = optString("title"),
            description = optString("description"),
            severity = runCatching {
                IncidentSeverity.valueOf(optString("severity", "MEDIUM").uppercase())
            }.getOrDefault(IncidentSeverity.MEDIUM),
            status = runCatching {
                IncidentStatus.valueOf(optString("status", "OPEN").uppercase())
            }.getOrDefault(IncidentStatus.OPEN),
            cost = optDouble("cost"),
            resolution = optString("resolution"),
            serverId = optLong("server_id"),
            decaDocumentId = optLong("deca_document_id"),
            incidentType = optString("incident_type", "other"),
            canContinue = if (has("can_continue") && !isNull("can_continue")) databaseFlag("can_continue") else null,
            source = optString("source", "desktop"),
            reportedAt = optString("reported_at"),
            driverName = optString("driver_name")
        )

        /**
         * Keeps only ASCII letters and digits after upper-casing, so "1234-abc " and "1234 ABC"
         * both become "1234ABC". Letters outside A–Z, such as accented ones, are dropped.
         * planningMutation uses this to compare plates.
         */
        private fun String.planningMutationNormalizedPlate(): String =
            uppercase(Locale.ROOT).filter { it in 'A'..'Z' || it in '0'..'9' }

        /**
         * Writes a vehicle under the same keys desktopOpsVehicle reads, with the status
         * lower-cased, so a value read and saved back arrives under the same key.
         */
        private fun PassengerVehicle.saveDesktopOpsVehicle() = JSONObject().apply {
            put("id", id)
            put("internal_name", internalName)
            put("plate", plate)
            put("make_model", makeModel)
            put("seats", seats)
            put("pmr", pmr)
            put("wc", wc)
            put("euro_class", euroClass)
            put("mileage_km", mileageKm)
            put("itv_expiry", itvExpiry)
            put("insurance_expiry", insuranceExpiry)
            put("tachograph_expiry", tachographExpiry)
            put("next_maintenance_date", nextMaintenanceDate)
            put("next_maintenance_km", nextMaintenanceKm)
            put("status", status.name.lowercase())
            put("notes", notes)
            put("vehicle_type", vehicleType)
        }

        /**
         * Client counterpart of desktopOpsClient; values go out as held, without the sanitizing
         * done on read.
         */
        private fun PassengerClient.saveDesktopOpsClient() = JSONObject().apply {
            put("id", id)
            put("name", name)
            put("tax_id", taxId)
            put("contact_name", contactName)
            put("phone", phone)
            put("email", email)
            put("address", address)
            put("default_origin", defaultOrigin)
            put("default_destination", defaultDestination)
            put("billing_notes", billingNotes)
            put("notes", notes)
        }

        /**
         * Uses the same keys desktopOpsProfile reads.
         */
        private fun PassengerDriverProfile.saveDesktopOpsProfile() = JSONObject().apply {
            put("membership_id", membershipId)
            put("phone", phone)
            put("license_expiry", licenseExpiry)
            put("cap_expiry", capExpiry)
            put("tachograph_card_expiry", tachographCardExpiry)
            put("unavailable_from", unavailableFrom)
            put("unavailable_until", unavailableUntil)
            put("notes", notes)
        }

        /**
         * Severity and status go out lower-cased. can_continue is left out entirely when null,
         * matching how desktopOpsIncident keeps an absent value as null.
         */
        private fun PassengerIncident.saveDesktopOpsIncident() = JSONObject().apply {
            put("id", id)
            put("date", date)
            put("service_id", serviceId)
            put("vehicle_plate", vehiclePlate)
            put("driver_membership_id", driverMembershipId)
            put("title", title)
            put("description", description)
            put("severity", severity.name.lowercase())
            put("status", status.name.lowercase())
            put("cost", cost)
            put("resolution", resolution)
            put("server_id", serverId)
            put("deca_document_id", decaDocumentId)
            put("incident_type", incidentType)
            canContinue?.let { put("can_continue", it) }
            put("source", source)
            put("reported_at", reportedAt)
            put("driver_name", driverName)
        }
    }

    init {
        require(independentQuoteTestBase == null || Regex("""http://127\.0\.0\.1:[0-9]{1,5}/deca/api/""").matches(independentQuoteTestBase)) { "La URL de prueba debe ser local." }
    }


    /**
     * Both ids must be positive, since a client that has not been saved has none. The reply is
     * capped at 64 KiB (65,536 bytes) and parsed together with the requested ids.
     */
    internal fun clientBillingDetails(token: String, companyId: Long, clientId: Long): ClientBillingDetailsSnapshot {
        require(companyId > 0L && clientId > 0L) { "Guarda el cliente antes de completar su ficha fiscal." }
        val json = request("client_billing_details.php?company_id=$companyId&client_id=$clientId", "GET", token, null, responseLimitBytes = 65536)
        return parseClientBillingDetails(json, companyId, clientId)
    }

    internal fun saveClientBillingDetails(token: String, current: ClientBillingDetailsSnapshot, details: ClientBillingDetails): ClientBillingDetailsSnapshot {
        // clientBillingDetailsError returns a message for invalid details, and error() turns that
        // message into an IllegalStateException before anything is sent.
        clientBillingDetailsError(details)?.let { error(it) }
        val normalized = details.normalized()
        // The normalized details go out with the revision and client tax id last read, which are
        // sent as the expected values.
        val body = JSONObject()
            .put("company_id", current.companyId)
            .put("client_id", current.clientId)
            .put("expected_revision", current.revision)
            .put("expected_client_tax_id", current.clientTaxId)
            .put("details", normalized.json())
        val saved = parseClientBillingDetails(request("client_billing_details.php", "POST", token, body, responseLimitBytes = 65536), current.companyId, current.clientId)
        // The reply is accepted only when it carries a revision, the same client tax id, exactly
        // the normalized details and no identity change. Anything else throws
        // IllegalArgumentException, telling the user to read again before retrying.
        require(saved.revision.isNotBlank() && saved.clientTaxId == current.clientTaxId && saved.details == normalized && !saved.identityChanged) { "El servidor no confirmó la ficha enviada. Consulta de nuevo antes de reintentar." }
        return saved
    }

    /**
     * The reply is capped at 4 MiB (4,194,304 bytes) and handed to AllowanceReportCosts.parse
     * along with the requested company id.
     */
    fun allowanceCosts(token: String, companyId: Long): AllowanceReportCosts {
        val json = request("allowance_costs.php?company_id=$companyId", "GET", token, null, responseLimitBytes = 4194304)
        return AllowanceReportCosts.parse(json, companyId)
    }

    /**
     * The month is URL-encoded. The per-driver service list and its offset are added only for a
     * positive driverId, so null or 0 requests the company view alone. Example: driverId 7 with
     * offset 50 appends &driver_services_for=7&driver_services_offset=50.
     */
    fun allowances(token: String, companyId: Long, month: String, driverId: Long? = null, offset: Int = 0): JSONObject = request(
        "allowances_v2.php?company_id=$companyId&month=${java.net.URLEncoder.encode(month, Charsets.UTF_8.name())}" +
            if (driverId != null && driverId > 0L) "&driver_services_for=$driverId&driver_services_offset=$offset" else "",
        "GET",
        token,
        null,
    )

    /**
     * Same endpoint as allowances, asking for the history of one entry within the month.
     */
    fun allowancesHistory(token: String, companyId: Long, month: String, entryId: Long): JSONObject = request(
        "allowances_v2.php?company_id=$companyId&month=${java.net.URLEncoder.encode(month, Charsets.UTF_8.name())}&history_entry_id=$entryId",
        "GET",
        token,
        null,
    )

    /**
     * The payload is copied through its JSON text before company_id is put, so the caller's object
     * is left unchanged.
     */
    fun updateAllowances(token: String, companyId: Long, payload: JSONObject): JSONObject = request(
        "allowances_v2.php",
        "POST",
        token,
        JSONObject(payload.toString()).put("company_id", companyId),
    )

    /**
     * The reply is capped at 4 MiB; the requested company and circuit ids are passed to
     * CircuitDocumentPreview.parse with it.
     */
    fun circuitDocumentPreview(token: String, companyId: Long, circuitId: Long): CircuitDocumentPreview =
        CircuitDocumentPreview.parse(
            request(
                "circuit_document.php?action=preview&company_id=$companyId&circuit_id=$circuitId",
                "GET",
                token,
                null,
                responseLimitBytes = 4194304,
            ),
            companyId,
            circuitId,
        )

    /**
     * Posts the pending body, then lets parseCircuitDocumentAcknowledgement compare the reply
     * against that same pending request.
     */
    fun confirmCircuitDocument(token: String, pending: PendingCircuitDocument): CircuitDocumentAcknowledgement =
        parseCircuitDocumentAcknowledgement(
            request("circuit_document.php", "POST", token, pending.body(), responseLimitBytes = 4194304),
            pending,
        )

    /**
     * Pages through circuit_occupancy.php with a cursor. after starts at 0, and each non-null
     * result of accept becomes the next after_group_id. A null from accept ends paging and returns
     * the collected snapshot.
     */
    fun circuitReservations(token: String, companyId: Long): CircuitReservationSnapshot {
        val collector = CircuitOccupancyPageCollector(companyId)
        var after = 0L
        // At most 201 pages are fetched. If accept still asks for more after the last one, the
        // call fails rather than returning partial availability.
        repeat(201) {
            val path = "circuit_occupancy.php?company_id=$companyId&limit=250&after_group_id=$after"
            val response = request(path, "GET", token, null)
            // Because repeat is inline, the return inside the elvis branch leaves
            // circuitReservations itself, not just the current iteration.
            collector.accept(response)?.let { after = it } ?: return collector.snapshot()
        }
        error("La consulta de disponibilidad no terminó. Reintenta antes de asignar.")
    }

    /**
     * Reads one circuit's reservation; the reply is parsed against the requested company and group
     * ids.
     */
    fun circuitReservation(token: String, companyId: Long, groupId: Long): CircuitReservationDetail =
        parseCircuitReservationDetail(
            request("circuit_reservations.php?company_id=$companyId&trip_group_id=$groupId", "GET", token, null),
            companyId,
            groupId,
        )

    /**
     * Sends the whole segment list as expected values, together with the reservation revision last
     * read (empty when there is no reservation yet) and the circuit revision.
     */
    fun saveCircuitReservation(token: String, detail: CircuitReservationDetail, segments: List<CircuitReservationSegment>): CircuitReservationDetail {
        require(detail.companyId > 0L && detail.groupId > 0L) { "Empresa o circuito no válido." }
        val body = JSONObject()
            .put("company_id", detail.companyId)
            .put("trip_group_id", detail.groupId)
            .put("expected_revision", detail.reservation?.revision ?: "")
            .put("circuit_revision", detail.circuitRevision)
            .put("segments", reservationSegmentJson(segments))
        val result = request("circuit_reservations.php", "POST", token, body)
        // A reply without a reservation object is an error even when its ok flag is true.
        val confirmedReservation = result.optJSONObject("reservation") ?: error("El servidor no confirmó la reserva. Vuelve a consultar antes de reintentar.")
        // In a copy of the reply, the top-level circuit_revision is overwritten with the one
        // inside reservation. parseCircuitReservationDetail therefore reads the value confirmed
        // with the write.
        val normalizedResult = JSONObject(result.toString()).put("circuit_revision", confirmedReservation.optString("circuit_revision"))
        val saved = parseCircuitReservationDetail(normalizedResult, detail.companyId, detail.groupId)
        val savedReservation = saved.reservation ?: throw IllegalArgumentException("El servidor no confirmó la reserva.")
        // The server's segments must equal the submitted ones sorted by resource type, resource
        // id, start and end, as CircuitReservationManual.validate sorts them. The circuit revision must be unchanged. The
        // reservation revision must differ from the one sent, which shows a new write took place.
        // Any mismatch throws IllegalArgumentException.
        require(savedReservation.segments == segments.sortedWith(compareBy({ it.resourceType }, { it.resourceId }, { it.startAt }, { it.endAt })) && savedReservation.circuitRevision == detail.circuitRevision && savedReservation.revision != detail.reservation?.revision) { "El servidor devolvió una reserva distinta. Recarga antes de continuar." }
        return saved
    }

    /**
     * Checks for a newer desktop release without a session token. In the fiscal test runtime it
     * reports nothing published and sends no request.
     */
    fun desktopVersion(): DesktopReleaseInfo {
        if (FiscalTestRuntime.enabled) return DesktopReleaseInfo(false)
        val installId = java.net.URLEncoder.encode(SessionStore.installationId(), Charsets.UTF_8.name())
        // The running build and version (AppInfo) are also sent by desktopHeartbeat and sendSupportMessage.
        val json = request("desktop_version.php?build=${AppInfo.BUILD}&version=${java.net.URLEncoder.encode(AppInfo.VERSION, Charsets.UTF_8.name())}&install_id=$installId", "GET", null, null)
        // Either published false or a missing release object yields DesktopReleaseInfo(false),
        // leaving every other field at the constructor's defaults.
        if (!json.optBoolean("published", false)) return DesktopReleaseInfo(false)
        val release = json.optJSONObject("release") ?: return DesktopReleaseInfo(false)
        return DesktopReleaseInfo(
            published = true,
            version = release.optString("version"),
            build = release.optInt("build"),
            minBuild = release.optInt("min_build"),
            downloadUrl = release.optString("download_url"),
            sha256 = release.optString("sha256"),
            notes = release.optString("notes"),
            forceUpdate = release.optBoolean("force_update"),
            updateAvailable = release.optBoolean("update_available"),
            updateRequired = release.optBoolean("update_required"),
        )
    }

    /**
     * Posts this installation's id, version, build and OS details for the company. Returns null in
     * the test runtime or when the reply has no release; otherwise it reads the same release
     * fields desktopVersion reads.
     */
    fun desktopHeartbeat(token: String, companyId: Long): DesktopReleaseInfo? {
        if (FiscalTestRuntime.enabled) return null
        val json = request("desktop_heartbeat.php", "POST", token, JSONObject().apply {
            put("company_id", companyId)
            put("install_id", SessionStore.installationId())
            put("app_version", AppInfo.VERSION)
            put("build_number", AppInfo.BUILD)
            // If the property is missing, os.name falls back to "Windows" and os.version to empty
            // text.
            put("os_name", System.getProperty("os.name", "Windows"))
            put("os_version", System.getProperty("os.version", ""))
            put("device_label", desktopDeviceLabel())
        })
        val release = json.optJSONObject("release") ?: return null
        return DesktopReleaseInfo(
            published = true,
            version = release.optString("version"),
            build = release.optInt("build"),
            minBuild = release.optInt("min_build"),
            downloadUrl = release.optString("download_url"),
            sha256 = release.optString("sha256"),
            notes = release.optString("notes"),
            forceUpdate = release.optBoolean("force_update"),
            updateAvailable = release.optBoolean("update_available"),
            updateRequired = release.optBoolean("update_required"),
        )
    }

    /**
     * When the reply has no ticket, the id is 0 and code and status are empty; a missing messages
     * array gives an empty list.
     */
    fun supportConversation(token: String, companyId: Long): SupportConversation {
        val json = request("support.php?company_id=$companyId", "GET", token, null)
        val ticket = json.optJSONObject("ticket")
        val messages = json.optJSONArray("messages") ?: JSONArray()
        return SupportConversation(
            ticketId = ticket?.optLong("id") ?: 0L,
            ticketCode = ticket?.optString("code").orEmpty(),
            status = ticket?.optString("status").orEmpty(),
            messages = buildList {
                // Entries that are not JSON objects are skipped.
                for (index in 0 until messages.length()) {
                    val item = messages.optJSONObject(index) ?: continue
                    add(
                        SupportMessage(
                            id = item.optLong("id"),
                            role = item.optString("role"),
                            name = item.optString("name"),
                            body = item.optString("body"),
                            createdAt = item.optString("created_at"),
                        )
                    )
                }
            },
        )
    }

    /**
     * Posts the trimmed message with version, build and installation id, then parses the reply the
     * way supportConversation does, so the caller gets the updated conversation from one round
     * trip.
     */
    fun sendSupportMessage(token: String, companyId: Long, message: String): SupportConversation {
        val json = request("support.php", "POST", token, JSONObject().apply {
            put("company_id", companyId)
            put("message", message.trim())
            put("app_version", AppInfo.VERSION)
            put("build_number", AppInfo.BUILD)
            put("install_id", SessionStore.installationId())
        })
        val ticket = json.optJSONObject("ticket")
        val messages = json.optJSONArray("messages") ?: JSONArray()
        return SupportConversation(
            ticketId = ticket?.optLong("id") ?: 0L,
            ticketCode = ticket?.optString("code").orEmpty(),
            status = ticket?.optString("status").orEmpty(),
            messages = buildList {
                // Entries that are not JSON objects are skipped.
                for (index in 0 until messages.length()) {
                    val item = messages.optJSONObject(index) ?: continue
                    add(
                        SupportMessage(
                            id = item.optLong("id"),
                            role = item.optString("role"),
                            name = item.optString("name"),
                            body = item.optString("body"),
                            createdAt = item.optString("created_at"),
                        )
                    )
                }
            },
        )
    }

    /**
     * Sent without a token; the fixed wording is returned whenever the reply carries no message of
     * its own.
     */
    fun requestPasswordReset(email: String): String {
        val json = request(
            path = "password_reset_request.php",
            method = "POST",
            token = null,
            body = JSONObject().put("email", email.trim()),
        )
        return json.optString(
            "message",
            "Si el correo corresponde a una cuenta, recibirás un enlace para cambiar la contraseña.",
        )
    }

    /**
     * Creates the company and its owner in one call. The tax id is trimmed and upper-cased, the
     * password is sent exactly as typed, and accept_terms is always true.
     */
    fun registerCompany(
        ownerName: String,
        companyName: String,
        taxId: String,
        email: String,
        password: String
    ): SessionPayload {
        val data = request(
            "register.php",
            method = "POST",
            token = null,
            body = JSONObject().apply {
                put("owner_name", ownerName.trim())
                put("company_name", companyName.trim())
                put("tax_id", taxId.trim().uppercase())
                put("email", email.trim())
                put("password", password)
                put("accept_terms", true)
                put("device_label", desktopDeviceLabel())
            }
        )
        // getString throws JSONException when the reply has no token, so a registration reply
        // without one never becomes a session.
        return parseSession(data, data.getString("token"))
    }

    /** The plans on offer for the company (billing.php status), as the Mercancías client reads them. */
    fun billingCatalog(token: String, companyId: Long): PcBillingCatalog = PcBillingCatalog.parse(
        request("billing.php", method = "POST", token = token, body = JSONObject().put("action", "status").put("company_id", companyId))
    )

    fun createCheckoutUrl(token: String, companyId: Long, plan: String): String {
        val body = request(
            "billing.php",
            method = "POST",
            token = token,
            body = JSONObject().apply {
                put("action", "checkout")
                put("company_id", companyId)
                put("plan", plan)
            }
        )
        return body.optString("url").takeIf { it.startsWith("https://") }
            ?: throw DecaApiException("invalid_response", "El servidor no devolvió la página de pago.", status = 500)
    }

    fun createBillingPortalUrl(token: String, companyId: Long): String {
        val body = request(
            "billing.php",
            method = "POST",
            token = token,
            body = JSONObject().apply {
                put("action", "portal")
                put("company_id", companyId)
            }
        )
        return body.optString("url").takeIf { it.startsWith("https://") }
            ?: throw DecaApiException("invalid_response", "El servidor no devolvió el portal de facturación.", status = 500)
    }

    /**
     * Prepaid sheets (contract vultor-creditos-v1) go through billing.php like the subscription:
     * one POST per action, answered with the company's credit status that CreditStatus,
     * CreditSyncResult and CreditResumeResult check.
     */
    private fun creditRequest(token: String, companyId: Long, action: String, extra: JSONObject.() -> Unit = {}): JSONObject =
        request("billing.php", "POST", token, JSONObject().put("action", action).put("company_id", companyId).apply(extra))

    fun creditStatus(token: String, companyId: Long): CreditStatus =
        CreditStatus.parse(creditRequest(token, companyId, "credits_status"), companyId)

    /**
     * credits_checkout carries the package id and the caller's request id; creditCheckoutUrl
     * receives the company and request id to check the reply against.
     */
    fun createCreditCheckoutUrl(token: String, companyId: Long, packageId: String, requestId: String): String =
        creditCheckoutUrl(creditRequest(token, companyId, "credits_checkout") {
            put("package_id", packageId)
            put("request_id", requestId)
        }, companyId, requestId)

    /**
     * credits_sync and credits_cancel both name the checkout by request id and are parsed the same
     * way, so a cancel reports the same kind of result as a sync.
     */
    fun syncCreditCheckout(token: String, companyId: Long, requestId: String): CreditSyncResult =
        CreditSyncResult.parse(creditRequest(token, companyId, "credits_sync") { put("request_id", requestId) }, companyId, requestId)

    /**
     * Asks for any checkout the company has open, without naming a request id.
     */
    fun resumeCompanyCreditCheckout(token: String, companyId: Long): CreditResumeResult =
        CreditResumeResult.parse(creditRequest(token, companyId, "credits_resume"), companyId)

    fun cancelCreditCheckout(token: String, companyId: Long, requestId: String): CreditSyncResult =
        CreditSyncResult.parse(creditRequest(token, companyId, "credits_cancel") { put("request_id", requestId) }, companyId, requestId)

    /**
     * Freezes a credit sheet (contract vultor-creditos-documento-v1): its endpoint and body, with a
     * new request id, are journaled before anything is sent, so a retry repeats the same request.
     */
    fun prepareCreditDocument(
        token: String, accountId: Long, request: CreateDocumentRequest, notify: Boolean, journal: CreditDocumentJournal
    ): PendingCreditDocument {
        // A Canarias sheet first needs the server to report Canarias support;
        // ensureCanariasSupported throws otherwise, before any journal entry exists.
        if (request.canarias != null) ensureCanariasSupported(token, request.companyId)
        // A fresh random UUID is drawn for each prepared sheet. Retries reuse the journaled body,
        // so they carry the same request_id.
        val body = request.toJson().put("request_id", UUID.randomUUID().toString()).put("account_id", accountId)
            .apply { if (notify) put("notify_driver", true) }
        val endpoint = if (request.canarias == null) "create_document.php" else "create_canarias_document.php"
        // The body is stored as JSON text and journaled before this returns, so nothing has been
        // sent when prepareCreditDocument finishes.
        return PendingCreditDocument(accountId, request.companyId, endpoint, JSONObject(body.toString()).toString())
            .also { journal.save(it) }
    }

    /** Sends the journaled body unchanged; the server's proof is journaled before the sheet is returned. */
    fun submitCreditDocument(token: String, pending: PendingCreditDocument, journal: CreditDocumentJournal): DecaDocument {
        // The stored text is parsed back and posted unchanged, and the reply passes through
        // pending.acknowledged before anything else uses it.
        val reply = pending.acknowledged(request(pending.endpoint, "POST", token, JSONObject(pending.body)))
        // The accepted reply is journaled before the document is parsed, so even when
        // getJSONObject or parseDocument throws, the proof needed by fetchDocument is already
        // saved.
        journal.save(pending.copy(accepted = reply.toString()))
        return parseDocument(reply.getJSONObject("document"))
    }

    /** The sheet an accepted credit document's proof names, read again from the server. */
    fun fetchDocument(token: String, pending: PendingCreditDocument): DecaDocument {
        // checkNotNull throws IllegalStateException for a sheet whose submit never got a reply.
        // Otherwise the document id is taken from the journaled proof and the sheet is read again
        // with its Canarias data.
        val proof = JSONObject(checkNotNull(pending.accepted) { "La hoja todavía no está confirmada por el servidor." })
        return canariasAwareDocument(token, pending.companyId, proof.getJSONObject("document").getLong("id"))
    }

    /**
     * Asks billing.php to refresh the subscription state; returns the server's message or the
     * fixed default.
     */
    fun syncSubscription(token: String, companyId: Long): String {
        val body = request(
            "billing.php",
            method = "POST",
            token = token,
            body = JSONObject().apply {
                put("action", "sync")
                put("company_id", companyId)
            }
        )
        return body.optString("message", "Estado de la suscripción actualizado.")
    }

    /**
     * Sends the trimmed email, the password as typed and this PC's device label. The token is
     * taken from the reply, and a reply without one throws JSONException.
     */
    fun login(email: String, password: String): SessionPayload {
        val data = request(
            "login.php",
            method = "POST",
            token = null,
            body = JSONObject().apply {
                put("email", email.trim())
                put("password", password)
                put("device_label", desktopDeviceLabel())
            }
        )
        return parseSession(data, data.getString("token"))
    }

    fun me(token: String): SessionPayload {
        // Refreshes the account and companies for an existing token; the payload is built with a
        // null token instead of one read from the reply.
        return parseSession(request("me.php", method = "GET", token = token, body = null), token = null)
    }

    /**
     * Records acceptance of the current terms for the company, tagged with the windows client
     * platform.
     */
    fun acceptLegal(token: String, companyId: Long): String {
        val body = request(
            "legal.php",
            method = "POST",
            token = token,
            body = JSONObject().apply {
                put("company_id", companyId)
                put("accept", true)
                put("client_platform", "windows")
            }
        )
        return body.optString("message", "Condiciones vigentes aceptadas correctamente.")
    }

    /**
     * Entries that are not JSON objects are skipped, and a missing drivers array gives an empty
     * list.
     */
    fun drivers(token: String, companyId: Long): List<DriverAccess> {
        val query = URLEncoder.encode(companyId.toString(), Charsets.UTF_8.name())
        val body = request("drivers.php?company_id=$query", method = "GET", token = token, body = null)
        val array = body.optJSONArray("drivers") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let { add(parseDriver(it)) }
            }
        }
    }

    /**
     * Invites a new driver through driverAction with the add action.
     */
    fun addDriver(
        token: String,
        companyId: Long,
        name: String,
        dni: String,
        email: String
    ): DriverActionResult {
        return driverAction(token, JSONObject().apply {
            put("action", "add")
            put("company_id", companyId)
            put("driver_name", name)
            put("dni", dni)
            put("driver_email", email)
        })
    }

    fun updateDriver(
        token: String,
        companyId: Long,
        membershipId: Long,
        name: String,
        dni: String,
        email: String,
        emailChanged: Boolean
    ): DriverActionResult {
        // Only send a new e-mail when the server reports it can change it.
        if (emailChanged) {
            // The capability is read from the same drivers.php list endpoint. When
            // driver_email_change_supported is not true, the change is refused with status 503
            // before any update is posted.
            val capabilities = request("drivers.php?company_id=$companyId", method = "GET", token = token, body = null)
            if (!capabilities.optBoolean("driver_email_change_supported", false)) {
                throw DecaApiException(
                    "driver_email_update_unavailable",
                    "El servidor aún no permite cambiar el correo. No se ha cambiado el acceso del conductor.",
                    status = 503
                )
            }
        }
        return driverAction(token, JSONObject().apply {
            put("action", "update")
            put("company_id", companyId)
            put("membership_id", membershipId)
            put("driver_name", name)
            put("dni", dni)
            // With emailChanged false the key is left out, so the update request carries no
            // address at all.
            if (emailChanged) put("driver_email", email)
        })
    }

    /**
     * Maps active to the unblock action and inactive to block.
     */
    fun setDriverActive(
        token: String,
        companyId: Long,
        membershipId: Long,
        active: Boolean
    ): DriverActionResult {
        return driverAction(token, JSONObject().apply {
            put("action", if (active) "unblock" else "block")
            put("company_id", companyId)
            put("membership_id", membershipId)
        })
    }

    /**
     * Asks for a new invitation link; driverAction returns it as inviteUrl when the reply has one.
     */
    fun regenerateDriverInvite(
        token: String,
        companyId: Long,
        membershipId: Long
    ): DriverActionResult {
        return driverAction(token, JSONObject().apply {
            put("action", "regenerate_invite")
            put("company_id", companyId)
            put("membership_id", membershipId)
        })
    }

    /**
     * Shared POST for every driver change. A blank invite_url becomes null, and the driver is
     * parsed only when the reply includes one.
     */
    private fun driverAction(token: String, body: JSONObject): DriverActionResult {
        val json = request("drivers.php", method = "POST", token = token, body = body)
        return DriverActionResult(
            message = json.optString("message", "Operación completada."),
            inviteUrl = json.optString("invite_url").takeIf(String::isNotBlank),
            driver = json.optJSONObject("driver")?.let(::parseDriver)
        )
    }

    /**
     * A blank token fails at once. Otherwise fiscalSetupAccess gets a callback that sends each of
     * its requests with this token through request.
     */
    fun fiscalSetup(token: String, companyId: Long, issuerTaxId: String): FiscalSetupAccess {
        require(token.isNotBlank()) { "Inicia sesión antes de configurar la facturación." }
        return fiscalSetupAccess(companyId, issuerTaxId) { path, method, body ->
            request(path, method, token, body)
        }
    }

    /**
     * Reads the billing workspace and parses it with parseBillingData for this company.
     */
    fun invoiceData(token: String, companyId: Long): PassengerBillingData {
        val query = URLEncoder.encode(companyId.toString(), Charsets.UTF_8.name())
        val body = request("billing_company.php?company_id=$query", method = "GET", token = token, body = null)
        return parseBillingData(body, companyId)
    }

    /**
     * Every face_submissions.php call goes through requestUrl with redirects off and builds its
     * body with FaceGuardContracts.body. The status reply may reach 2,800,000 bytes; the other
     * face calls allow 64,000.
     */
    internal fun faceStatus(
        token: String,
        companyId: Long,
        invoiceId: Long
    ): FaceGuardStatus {
        val body = requestUrl(
            BASE_URL + "face_submissions.php",
            method = "POST",
            token = token,
            body = FaceGuardContracts.body("status", companyId, invoiceId),
            responseLimitBytes = 2_800_000,
            followRedirects = false
        )
        return FaceGuardContracts.status(body, companyId, invoiceId)
    }

    internal fun faceReserve(
        token: String,
        companyId: Long,
        invoiceId: Long,
        signedHash: String
    ): FaceGuardReservation {
        // signedHash must be exactly 64 lower-case hex characters, so upper-case hex or a shorter
        // digest fails with IllegalArgumentException before any request.
        require(Regex("[0-9a-f]{64}").matches(signedHash))
        val body = requestUrl(
            BASE_URL + "face_submissions.php",
            method = "POST",
            token = token,
            body = FaceGuardContracts.body("reserve", companyId, invoiceId)
                .put("signed_sha256", signedHash),
            responseLimitBytes = 64_000,
            followRedirects = false
        )
        return FaceGuardContracts.reservation(body, companyId, invoiceId)
    }

    /**
     * Both the hash and the capability must be 64 lower-case hex characters. The reply must pass
     * FaceGuardContracts.validate and carry claimed as a real Boolean, whose value is returned.
     */
    internal fun faceBegin(
        token: String,
        companyId: Long,
        invoiceId: Long,
        signedHash: String,
        capability: String
    ): Boolean {
        require(Regex("[0-9a-f]{64}").matches(signedHash))
        require(Regex("[0-9a-f]{64}").matches(capability))
        val body = requestUrl(
            BASE_URL + "face_submissions.php",
            method = "POST",
            token = token,
            body = FaceGuardContracts.body("begin_attempt", companyId, invoiceId)
                .put("signed_sha256", signedHash)
                .put("capability", capability),
            responseLimitBytes = 64_000,
            followRedirects = false
        )
        FaceGuardContracts.validate(body, companyId, invoiceId)
        // A string or missing claimed fails here, so getBoolean below never has to convert a
        // value.
        require(body.opt("claimed") is Boolean) { "No se pudo confirmar el inicio del envío." }
        return body.getBoolean("claimed")
    }

    /**
     * Uploads the raw response, 1 to 2,000,000 bytes, as Base64. The response counts as stored
     * only when recorded is true and the server's response_sha256 equals FaceGuardContracts.hash
     * of the same bytes.
     */
    internal fun faceRecordResponse(
        token: String, companyId: Long, invoiceId: Long,
        signedHash: String, capability: String, response: ByteArray
    ) {
        require(Regex("[0-9a-f]{64}").matches(signedHash))
        require(Regex("[0-9a-f]{64}").matches(capability))
        require(response.size in 1..2_000_000)
        val body = requestUrl(
            BASE_URL + "face_submissions.php",
            method = "POST",
            token = token,
            body = FaceGuardContracts.body("record_response", companyId, invoiceId)
                .put("signed_sha256", signedHash)
                .put("capability", capability)
                .put("response_base64", Base64.getEncoder().encodeToString(response)),
            responseLimitBytes = 64_000,
            followRedirects = false
        )
        FaceGuardContracts.validate(body, companyId, invoiceId)
        // opt(...) == true holds only for a Boolean true, not for the text "true" or the number 1.
        val confirmed = body.opt("recorded") == true &&
            body.optString("response_sha256") == FaceGuardContracts.hash(response)
        require(confirmed) {
            "No se pudo confirmar el guardado de la respuesta. No reenvíes la factura."
        }
    }

    /**
     * Works like faceRecordResponse but without a capability; for the recovery to count, the reply
     * must also set evidence_unverified to true.
     */
    internal fun faceRecoverResponse(
        token: String, companyId: Long, invoiceId: Long,
        signedHash: String, response: ByteArray
    ) {
        require(Regex("[0-9a-f]{64}").matches(signedHash) && response.size in 1..2_000_000)
        val body = requestUrl(
            BASE_URL + "face_submissions.php",
            method = "POST",
            token = token,
            body = FaceGuardContracts.body("record_response_recovery", companyId, invoiceId)
                .put("signed_sha256", signedHash)
                .put("response_base64", Base64.getEncoder().encodeToString(response)),
            responseLimitBytes = 64_000,
            followRedirects = false
        )
        FaceGuardContracts.validate(body, companyId, invoiceId)
        val confirmed = body.opt("recorded") == true && body.opt("evidence_unverified") == true &&
            body.optString("response_sha256") == FaceGuardContracts.hash(response)
        require(confirmed) { "No se pudo confirmar la recuperación. No reenvíes la factura." }
    }


    /**
     * Sends the whole profile, including numbering series, next number and the reason for the
     * numbering, and returns the refreshed billing data.
     */
    fun saveInvoiceProfile(token: String, companyId: Long, profile: PassengerBillingProfile): PassengerBillingData {
        val body = JSONObject()
            .put("action", "save_profile")
            .put("company_id", companyId)
            .put("profile", JSONObject()
                .put("address", profile.address)
                .put("city", profile.city)
                .put("postal_code", profile.postalCode)
                .put("province", profile.province)
                .put("country", profile.country)
                .put("email", profile.email)
                .put("phone", profile.phone)
                .put("iban", profile.iban)

                .put("invoice_series", profile.invoiceSeries)
                .put("next_number", profile.nextInvoiceNumber)
                .put("default_tax_rate", profile.defaultTaxRate)
                .put("default_payment_terms", profile.defaultPaymentTerms)
                .put("numbering_reason", profile.numberingReason))
        return parseBillingData(request("billing_company.php", "POST", token, body), companyId)
    }

    /**
     * createExclusiveInvoiceResponse drives the exchange through the callback, which sends with
     * this token; its final reply is parsed as one invoice.
     */
    fun createCustomerInvoice(
        token: String,
        companyId: Long,
        pending: InvoicePendingRequest
    ): PassengerInvoice = parseInvoice(
        createExclusiveInvoiceResponse(companyId, pending) { path, method, body ->
            request(path, method, token, body)
        }
    )

    /**
     * Toggles the paid state with mark_paid or mark_unpaid and returns the whole refreshed
     * workspace, not just the one invoice.
     */
    fun setInvoicePaid(token: String, companyId: Long, invoiceId: Long, paid: Boolean): PassengerBillingData =
        parseBillingData(
            request(
                "billing_company.php",
                "POST",
                token,
                JSONObject()
                    .put("action", if (paid) "mark_paid" else "mark_unpaid")
                    .put("company_id", companyId)
                    .put("invoice_id", invoiceId)
            ),
            companyId
        )

    /**
     * Both ids must be positive; the reply is parsed against them.
     */
    fun invoicePayments(token: String, companyId: Long, invoiceId: Long): InvoicePaymentsData {
        require(companyId > 0L && invoiceId > 0L) { "Selecciona la empresa y la factura." }
        return parseInvoicePayments(
            request(
                "invoice_payments.php?company_id=$companyId&invoice_id=$invoiceId",
                "GET",
                token,
                null
            ),
            companyId,
            invoiceId
        )
    }

    fun submitInvoicePayment(
        token: String,
        companyId: Long,
        pending: InvoicePaymentRequest
    ): InvoicePaymentsData {
        // The pending payment must belong to the same positive company id that the caller passes.
        require(companyId > 0L && pending.companyId == companyId) { "El cobro pertenece a otra empresa." }
        // Before anything is posted, the workspace must report billing_workspace_api_version
        // exactly 1; a missing version reads as 0 and fails.
        invoicePreflight {
            val capabilities = request("billing_company.php?company_id=$companyId", "GET", token, null)
            require(capabilities.optInt("billing_workspace_api_version") == 1) {
                "Actualiza el módulo de cobros del servidor antes de registrar movimientos."
            }
        }
        return validateInvoicePaymentAcknowledgement(
            request("invoice_payments.php", "POST", token, pending.body()),
            pending
        )
    }

    /**
     * VerifactuRelease.requireEnabled gates the call before the id checks and before any request.
     * The status reply is capped at 2 MiB (2,097,152 bytes).
     */
    internal fun verifactuStatus(
        token: String,
        companyId: Long,
        invoice: PassengerInvoice,
        capability: VerifactuCapability? = null
    ): VerifactuInvoiceStatus {
        VerifactuRelease.requireEnabled(capability, companyId, invoice.issuerTaxId)
        require(companyId > 0L && invoice.id > 0L) { "Selecciona la empresa y la factura." }
        return parseVerifactuStatus(
            request(
                "billing_company.php",
                "POST",
                token,
                JSONObject().put("action", "vf_status").put("company_id", companyId)
                    .put("invoice_id", invoice.id),
                2 * 1_048_576
            ),
            companyId,
            invoice
        )
    }

    /**
     * Applies the same release gate, without the issuer tax id. The pending operation must belong
     * to this company, and the reply is capped at 256 KiB (262,144 bytes).
     */
    internal fun verifactuOperation(
        token: String,
        companyId: Long,
        pending: PendingVerifactuOperation,
        capability: VerifactuCapability? = null
    ): VerifactuAcknowledgement {
        VerifactuRelease.requireEnabled(capability, companyId)
        require(companyId > 0L && pending.companyId == companyId) {
            "La operación fiscal pertenece a otra empresa."
        }
        return parseVerifactuAcknowledgement(
            request("billing_company.php", "POST", token, pending.body(), 256 * 1024),
            pending
        )
    }

    /**
     * Fills defaults for a missing or partial profile: country España, series "F" followed by the
     * current four-digit year, tax rate 10.0, and a next number of at least 1, so 0 or -3 becomes
     * 1.
     */
    private fun parseBillingData(json: JSONObject, companyId: Long): PassengerBillingData {
        val p = json.optJSONObject("profile") ?: JSONObject()
        val profile = PassengerBillingProfile(
            p.optString("address"),
            p.optString("city"),
            p.optString("postal_code"),
            p.optString("province"),
            p.optString("country", "España"),
            p.optString("email"),
            p.optString("phone"),
            p.optString("iban"),
            p.optString("invoice_series", "F${LocalDate.now().year}"),
            p.optLong("next_number", 1L).coerceAtLeast(1L),
            p.optDouble("default_tax_rate", 10.0),
            p.optString("default_payment_terms")
        )
        // Invoice rows that are not objects are skipped.
        val arr = json.optJSONArray("invoices") ?: JSONArray()
        val invoices = mutableListOf<PassengerInvoice>()
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { invoices.add(parseInvoice(it)) }
        }
        // safeInvoiceRetry is set only when mobile_invoice_api_version is exactly 1, and
        // verifactuEnabled only for a Boolean true. The API versions default to 0 when missing.
        return PassengerBillingData(
            profile,
            invoices,
            safeInvoiceRetry = json.optInt("mobile_invoice_api_version") == 1,
            electronicInvoiceApiVersion = json.optInt("electronic_invoice_api_version", 0),
            verifactuApiVersion = json.optInt("verifactu_api_version", 0),
            verifactuEnabled = json.opt("verifactu_enabled") == true,
            verifactuEnvironment = json.optString("verifactu_environment", "disabled"),
            verifactuCapability = VerifactuCapability.parse(json, companyId),
            billingWorkspaceApiVersion = json.optInt("billing_workspace_api_version", 0),
            invoiceSeries = (json.optJSONArray("invoice_series") ?: JSONArray()).let { rows ->
                (0 until rows.length()).map { index ->
                    val item = rows.getJSONObject(index)
                    // Unlike the other arrays, a malformed series row fails: a row that is not an
                    // object, or lacks series or next_number, makes the get* calls throw
                    // JSONException instead of being skipped.
                    InvoiceSeries(
                        series = item.getString("series"),
                        seriesKind = item.optString("series_kind", "ordinary"),
                        nextNumber = item.getLong("next_number")
                    )
                }
            },
            billingEdition = BillingEdition.parse(json, companyId)
        )
    }

    /**
     * Reads every invoice field with the org.json defaults. Status is PAID only for "paid" in any
     * letter case; anything else, including empty text, is ISSUED. A non-numeric entry in
     * linked_service_ids makes getLong throw.
     */
    private fun parseInvoice(j: JSONObject) : PassengerInvoice {
        val invoice = PassengerInvoice(
            id = j.optLong("id"),
            invoiceNumber = j.optString("invoice_number"),
            series = j.optString("series"),
            sequenceNumber = j.optLong("sequence_number"),
            serviceId = j.optLong("service_id"),
            tripGroupId = j.optLong("trip_group_id"),
            issueDate = j.optString("issue_date"),
            serviceFrom = j.optString("service_from"),
            serviceTo = j.optString("service_to"),
            issuerName = j.optString("issuer_name"),
            issuerTaxId = j.optString("issuer_tax_id"),
            issuerAddress = j.optString("issuer_address"),
            issuerEmail = j.optString("issuer_email"),
            issuerPhone = j.optString("issuer_phone"),
            iban = j.optString("iban"),
            customerId = j.optLong("customer_id"),
            customerName = j.optString("customer_name"),
            customerTaxId = j.optString("customer_tax_id"),
            customerAddress = j.optString("customer_address"),
            customerEmail = j.optString("customer_email"),
            customerPhone = j.optString("customer_phone"),
            concept = j.optString("concept"),
            baseAmount = j.optDouble("base_amount"),
            taxRate = j.optDouble("tax_rate"),
            taxAmount = j.optDouble("tax_amount"),
            totalAmount = j.optDouble("total_amount"),
            paymentTerms = j.optString("payment_terms"),
            paymentMethod = j.optString("payment_method"),
            dueDate = j.optString("due_date"),
            notes = j.optString("notes"),
            status = if (j.optString("status").equals("paid", ignoreCase = true)) PassengerInvoiceStatus.PAID else PassengerInvoiceStatus.ISSUED,
            paidAt = j.optString("paid_at"),
            createdAt = j.optString("created_at"),
            updatedAt = j.optString("updated_at"),
            recipientType = j.optString("recipient_type", "unspecified"),
            electronicDetails = j.optJSONObject("electronic_details")?.toString() ?: "{}",
            electronicState = j.optString("electronic_state", "not_generated"),
            correctionOfInvoiceId = j.optLong("correction_of_invoice_id"),
            correctionReason = j.optString("correction_reason"),
            correctionReasonCode = j.optString("correction_reason_code"),
            correctionMethod = j.optString("correction_method"),
            correctionSeries = j.optString("correction_series"),
            correctionPeriodFrom = j.optString("correction_period_from"),
            correctionPeriodTo = j.optString("correction_period_to"),
            originalInvoiceNumber = j.optString("original_invoice_number"),
            originalSeries = j.optString("original_series"),
            originalIssueDate = j.optString("original_issue_date"),
            invoiceLines = parseInvoiceLines(j.optJSONArray("invoice_lines")),
            linkedServiceIds = j.optJSONArray("linked_service_ids")?.let { ids ->
                (0 until ids.length()).map(ids::getLong)
            } ?: emptyList(),
            paymentSummary = j.optJSONObject("payment_summary")?.let(::parseInvoicePaymentSummary),
            fiscalOperationDate = j.optString("verifactu_operation_date"),
        )
        // Built in two steps because parseVerifactuGeneration needs the parsed invoice as well as
        // the raw row.
        return invoice.copy(verifactuGeneration = parseVerifactuGeneration(j, invoice))
    }

    /**
     * Loads the whole desktop workspace in one GET. The five arrays are validated first, then
     * mapped one by one, with rows that are not objects skipped.
     */
    fun desktopOps(token: String, companyId: Long): PassengerOpsData {
        val encodedCompanyId = URLEncoder.encode(
            companyId.toString(),
            Charsets.UTF_8.name(),
        )
        val data = request("desktop_ops.php?company_id=$encodedCompanyId", "GET", token, null)
        // Runs before any mapping, so a missing array, a non-object row, or a bad or duplicate id
        // fails the whole load and no partial data is returned.
        requireCompleteOperations(data)
        val servicesJson = data.optJSONArray("services") ?: JSONArray()
        val vehiclesJson = data.optJSONArray("vehicles") ?: JSONArray()
        val clientsJson = data.optJSONArray("clients") ?: JSONArray()
        val profilesJson = data.optJSONArray("driver_profiles") ?: JSONArray()
        val incidentsJson = data.optJSONArray("incidents") ?: JSONArray()
        // lastId becomes the largest of the server's last_id and the ids of services, vehicles,
        // clients and incidents; driver profiles are not counted. Example: last_id 40, service ids
        // 12 and 55, and incident -70 give 70.
        var maxChangeId = data.optLong("last_id", 0L)
        val services = (0 until servicesJson.length()).mapNotNull {
            servicesJson.optJSONObject(it)?.also { item ->
                maxChangeId = maxOf(maxChangeId, item.optLong("id"))
            }?.let { desktopOpsService(it) }
        }
        val vehicles = (0 until vehiclesJson.length()).mapNotNull {
            vehiclesJson.optJSONObject(it)?.also { item ->
                maxChangeId = maxOf(maxChangeId, item.optLong("id"))
            }?.let { it.desktopOpsVehicle() }
        }
        val clients = (0 until clientsJson.length()).mapNotNull {
            clientsJson.optJSONObject(it)?.also { item ->
                maxChangeId = maxOf(maxChangeId, item.optLong("id"))
            }?.let { it.desktopOpsClient() }
        }
        val profiles = (0 until profilesJson.length()).mapNotNull {
            profilesJson.optJSONObject(it)?.let { it.desktopOpsProfile() }
        }
        val incidents = (0 until incidentsJson.length()).mapNotNull {
            // Incident ids may be negative, which requireCompleteOperations allows, so their
            // absolute value is what counts.
            incidentsJson.optJSONObject(it)?.also { item ->
                maxChangeId = maxOf(maxChangeId, kotlin.math.abs(item.optLong("id")))
            }?.let { it.desktopOpsIncident() }
        }
        // Each flag compares a server version with a minimum: 2 for the pc revision and pc circuit
        // stage versions, 1 for the rest. A missing version reads as 0, which turns the feature
        // off.
        return PassengerOpsData(
            services = services,
            vehicles = vehicles,
            clients = clients,
            driverProfiles = profiles,
            incidents = incidents,
            lastId = maxChangeId,
            serviceDispatchSupported = data.optInt("service_dispatch_version", 0) >= 1,
            serviceTeamSupported = data.optInt("service_team_version", 0) >= 1,
            officeFinishSupported = data.optInt("office_finish_version", 0) >= 1,
            pcRevisionStageSupported = data.optInt("pc_revision_stage_version", 0) >= 2,
            pcCircuitStageSupported = data.optInt("pc_circuit_stage_version", 0) >= 2,
            pcCircuitLegStageSupported = data.optInt("pc_circuit_leg_stage_version", 0) >= 1,
            occupancySupported = data.optInt("occupancy_version", 0) >= 1,
        )
    }

    fun finishServiceFromOffice(
        token: String,
        companyId: Long,
        service: PassengerService,
        finalMileageKm: Int,
    ) {
        // Sends the service's status, driver, plate and date as expected_* values alongside the
        // final mileage.
        require(companyId > 0L && service.id > 0L)
        // Final mileage must be between 0 and 9,999,999 km.
        require(finalMileageKm in 0..9_999_999)
        val data = request("desktop_ops.php", "POST", token, JSONObject().apply {
            put("action", "finish_service_office")
            put("company_id", companyId)
            put("service_id", service.id)
            put("expected_status", service.status.name.lowercase())
            put("expected_driver_membership_id", service.driverMembershipId)
            put("expected_vehicle_plate", service.vehiclePlate.trim().uppercase())
            put("expected_service_date", service.date)
            put("final_mileage_km", finalMileageKm)
        })
        // The reply must echo the service id, status completed and the same mileage. The -1
        // default can never equal a valid mileage, so a missing final_mileage_km also fails.
        if (
            data.optLong("service_id") != service.id ||
            data.optString("status") != "completed" ||
            data.optInt("final_mileage_km", -1) != finalMileageKm
        ) {
            // Carries status 200, since request had already accepted the reply before the echo
            // check failed.
            throw DecaApiException(
                "office_finish_unverified",
                "El servidor no confirmó la finalización. Actualiza el servicio antes de reintentarlo.",
                200,
            )
        }
    }


    /**
     * Downloads a work-order PDF over its own connection instead of requestUrl. It asks for
     * application/pdf, does not follow redirects and waits up to 60 s between reads.
     */
    fun serviceWorkOrder(token: String, companyId: Long, sourceId: Long): ByteArray {
        require(companyId > 0 && sourceId > 0)
        val connection = URL(BASE_URL + "service_work_order.php?company_id=$companyId&source_id=$sourceId").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/pdf")
        connection.setRequestProperty("X-DeCA-Token", token)
        connection.setRequestProperty("User-Agent", "RentaTec-Windows/${AppInfo.VERSION} (${AppInfo.BUILD})")
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                // The error body is read up to 64 KiB and parsed when possible; its code and
                // message are used, and otherwise work_order_error with the HTTP code in the text.
                val payload = runCatching { JSONObject(boundedApiText(connection.errorStream, 64 * 1024)) }.getOrNull()
                throw DecaApiException(payload?.optString("code", "work_order_error") ?: "work_order_error", payload?.optString("message")?.takeIf(String::isNotBlank) ?: "No se pudo descargar el parte de trabajo (HTTP $code).", code)
            }
            // Reads one byte past the limit so oversized documents are rejected; the body must start with the PDF signature.
            return connection.inputStream.use { input ->
                input.readNBytes(16 * 1024 * 1024 + 1).also { data ->
                    require(data.size <= 16 * 1024 * 1024 && data.size >= 5 && String(data.copyOfRange(0, 5), Charsets.US_ASCII) == "%PDF-") {
                        "El servidor no devolvió un PDF válido."
                    }
                }
            }
        } finally { connection.disconnect() }
    }

    /**
     * Returns the branding reply unparsed, capped at 12 MiB (12,582,912 bytes).
     */
    fun serviceBranding(token: String, companyId: Long): JSONObject {
        require(companyId > 0)
        return request("service_branding.php?company_id=$companyId", "GET", token, null, responseLimitBytes = 12 * 1024 * 1024)
    }

    /**
     * companyDocumentLogoFromResponse validates the reply and returns null when the company has no
     * logo.
     */
    fun companyDocumentLogo(token: String, companyId: Long): ByteArray? =
        companyDocumentLogoFromResponse(serviceBranding(token, companyId), companyId)

    /**
     * null asks for the logo's removal. Otherwise the bytes must be between 1 byte and 8 MiB and
     * are sent as Base64 with the given MIME type. The reply uses the same 12 MiB cap as
     * serviceBranding.
     */
    fun saveServiceBranding(token: String, companyId: Long, bytes: ByteArray?, mimeType: String = ""): JSONObject {
        require(companyId > 0)
        require(
            bytes == null || bytes.isNotEmpty() && bytes.size <= 8 * 1024 * 1024
        ) { "El logo debe ocupar como máximo 8 MiB." }
        return JSONObject().apply {
            put("company_id", companyId)
            if (bytes == null) put("remove", true)
            else {
                put("base64_data", Base64.getEncoder().encodeToString(bytes))
                put("mime_type", mimeType)
            }
        }.let { request("service_branding.php", "POST", token, it, responseLimitBytes = 12 * 1024 * 1024) }
    }

    /**
     * action is limited to list and occurrences. The reply counts only when ok is true and it
     * names the requested company.
     */
    suspend fun schoolRead(token: String, companyId: Long, action: String = "list", routeId: Long = 0L, from: String = "", to: String = ""): JSONObject {
        require(action in setOf("list", "occurrences"))
        val result = request("school_routes.php?company_id=$companyId&action=$action&route_id=$routeId&from=$from&to=$to", "GET", token, null)
        require(result.optBoolean("ok") && result.optLong("company_id") == companyId) { "No se pudo comprobar la respuesta de Rutas Escolares para esta empresa." }
        return result
    }

    /**
     * Uses the same ok and company echo check as schoolRead.
     */
    suspend fun schoolHolidayRegions(token: String, companyId: Long): JSONObject {
        val result = request("school_holidays.php?action=regions&company_id=$companyId", "GET", token, null)
        require(result.optBoolean("ok") && result.optLong("company_id") == companyId) { "No se pudo comprobar el catálogo de festivos de esta empresa." }
        return result
    }

    /**
     * from and to must have the digit shape nnnn-nn-nn, which is not a calendar check (9999-99-99
     * passes). region must be ES- followed by 1 to 20 upper-case letters, digits or dashes. The
     * reply must echo company, range and region.
     */
    suspend fun schoolHolidays(token: String, companyId: Long, from: String, to: String, region: String): JSONObject {
        require(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(from) && Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(to))
        require(Regex("ES-[A-Z0-9-]{1,20}").matches(region))
        val result = request("school_holidays.php?company_id=$companyId&from=$from&to=$to&region=$region", "GET", token, null)
        require(result.optBoolean("ok") && result.optLong("company_id") == companyId && result.optString("from") == from && result.optString("to") == to && result.optString("region") == region) { "No se pudo comprobar el calendario solicitado." }
        return result
    }

    /**
     * Single entry point for planning writes to three endpoints. Every body must carry this
     * company id and a non-blank request_key, and every reply must be ok and name the same company
     * before any endpoint-specific check runs.
     */
    suspend fun planningMutation(token: String, companyId: Long, endpoint: String, body: JSONObject): JSONObject {
        require(endpoint in setOf("school_routes.php", "service_multi.php", "vehicle_tasks.php"))
        require(body.optLong("company_id") == companyId && body.optString("request_key").isNotBlank()) { "Failed requirement." }
        // Deleting a vehicle task needs the task's positive source_id and its 64-hex
        // expected_revision, both checked before anything is posted.
        if (endpoint == "vehicle_tasks.php" && body.optString("action") == "delete") {
            require(body.optLong("source_id") > 0 && Regex("[a-f0-9]{64}").matches(body.optString("expected_revision"))) { "Actualiza el encargo cancelado antes de eliminarlo." }
        }
        val result = request(endpoint, "POST", token, body)
        require(result.optBoolean("ok") && result.optLong("company_id") == companyId) { "No se pudo verificar la operación. Conserva la misma solicitud y actualiza." }
        // A deleted route is confirmed only when the reply names the same positive route id and
        // gives cancelled_count and preserved_count as non-negative integers (Int or Long, not
        // text or decimals).
        if (endpoint == "school_routes.php" && body.optString("action") == "delete_route") {
            require(body.optLong("route_id") > 0 && result.optLong("deleted_route_id") == body.optLong("route_id") &&
                listOf("cancelled_count", "preserved_count").all { field -> val value = result.opt(field); value is Int && value >= 0 || value is Long && value >= 0 }) { "No se pudo verificar qué ruta se eliminó. Conserva la operación pendiente y compruébala de nuevo." }
        }
        if (endpoint == "vehicle_tasks.php") {
            if (body.optString("action") == "delete") {
                // Delete and finish are checked by VehicleTaskPlanning and return early, skipping
                // the open-record checks below.
                VehicleTaskPlanning.requireDeleteAcknowledgement(result, companyId, body.getLong("source_id"))
                return result
            }
            if (body.optString("action") == "finish") {
                // A task finished from the office is no longer open, so only its finish
                // acknowledgement is checked.
                VehicleTaskPlanning.requireFinishAcknowledgement(result.optJSONObject("record") ?: JSONObject(), body.optLong("source_id"))
                return result
            }
            // For the other vehicle-task actions the record must be an open task. It needs a
            // positive id, service_type vehicle_task, end_time exactly the empty string, a
            // non-blank text mobile_revision, and deca_document_id reading as "0", since optString
            // turns a number 0 into "0".
            val record = result.optJSONObject("record")
            require(record != null && record.optLong("id") > 0 && record.optString("service_type") == "vehicle_task" &&
                record.opt("end_time") == "" && record.opt("mobile_revision") is String && record.optString("mobile_revision").isNotBlank() &&
                record.optString("deca_document_id") == "0") { "No se pudo verificar el encargo. Conserva la operación pendiente y compruébala de nuevo." }
            // Any action other than create, cancel, finish or delete is still posted above, then
            // always fails verification here.
            when (body.optString("action")) {
                "create" -> {
                    // A created task must come back confirmed, and the request must name a
                    // positive driver. The record's driver id may arrive as text, so it is parsed
                    // before comparing.
                    val requested = body.optJSONObject("record")
                    require(requested != null && record.optString("status") == "confirmed" && requested.optLong("driver_membership_id") > 0) { "No se pudo verificar la asignación del encargo. Conserva la operación pendiente y compruébala de nuevo." }
                    // Plates are compared after planningMutationNormalizedPlate and must not
                    // normalize to empty. date, start_time, origin and destination must be
                    // non-blank in the request and equal the record's values after the requested
                    // value is trimmed; for example, a requested " Depot " matches a record's
                    // "Depot".
                    require(record.optString("driver_membership_id").toLongOrNull() == requested.optLong("driver_membership_id") &&
                        requested.optString("vehicle_plate").planningMutationNormalizedPlate().isNotEmpty() &&
                        record.optString("vehicle_plate").planningMutationNormalizedPlate() == requested.optString("vehicle_plate").planningMutationNormalizedPlate() &&
                        listOf("date", "start_time", "origin", "destination").all { field -> requested.optString(field).let { it.isNotBlank() && record.optString(field) == it.trim() } }) {
                        "No se pudo verificar la asignación del encargo. Conserva la operación pendiente y compruébala de nuevo."
                    }
                }
                "cancel" -> require(record.optLong("id") == body.optLong("source_id") && record.optString("status") == "cancelled") { "No se pudo verificar la cancelación del encargo. Comprueba la misma operación." }
                else -> error("No se pudo verificar la operación del encargo. Conserva la solicitud pendiente.")
            }
        }
        return result
    }

    /**
     * Probe before creating a multi-vehicle group: the server must reply ok for this company with
     * multi_service_version 2 or higher.
     */
    fun ensureMultiVehiclePricing(token: String, companyId: Long) {
        val capabilities = request("service_multi.php?company_id=$companyId", "GET", token, null)
        require(capabilities.optBoolean("ok") && capabilities.optLong("company_id") == companyId && capabilities.optInt("multi_service_version") >= 2) {
            "Instala la actualización del servidor para guardar precios y cobros independientes por vehículo. No se ha creado el grupo."
        }
    }

    /**
     * Only for a saved service with no linked document and a 64-hex mobile revision. The revision
     * goes out as expected_revision, and requireMultiWithoutDecaAcknowledgement checks the reply.
     */
    fun confirmMultiWithoutDeca(token: String, companyId: Long, service: PassengerService) {
        require(companyId > 0 && service.id > 0 && service.decaDocumentId <= 0L)
        require(service.mobileRevision.matches(Regex("^[a-f0-9]{64}$")))
        val response = request("mobile_confirm_without_deca.php", "POST", token, JSONObject()
            .put("company_id", companyId).put("source_id", service.id)
            .put("expected_revision", service.mobileRevision))
        requireMultiWithoutDecaAcknowledgement(response, service)
    }

    /**
     * Builds the body for a multi-vehicle group but does not send it. The service must be new (id
     * 0) and neither a circuit stage nor a school route, and the units must pass
     * SchoolPlanning.validateUnits, which returns null for valid units.
     */
    fun multiAutocarRequest(
        companyId: Long,
        service: PassengerService,
        units: List<MultiAutocarUnit>,
        requestKey: String,
        cashUnit: Int? = null,
    ): JSONObject {
        require(SchoolPlanning.validateUnits(units) == null)
        require(!service.isCircuitStage && !service.isSchoolRoute && service.id == 0L)
        // Cash handling is ready in any of three cases: the service does not collect cash, every
        // unit has its own collectCash set, or cashUnit is a 1-based unit index whose driver is
        // assigned. Example: with three units, cashUnit 2 checks units[1], while cashUnit 0 or 4
        // fails.
        val cashReady = !service.collectCash || units.all { it.collectCash != null } ||
            cashUnit?.let { it in 1..units.size && units[it - 1].driverMembershipId > 0L } == true
        require(cashReady) { "Selecciona el conductor que cobrará." }
        // The copy is forced back to PLANNED with no document, and client and place fields are
        // sanitized to the same lengths used when services are read.
        val clean = service.copy(
            status = PassengerServiceStatus.PLANNED,
            clientName = sanitizeDecaSingleLine(service.clientName, 180),
            clientTaxId = sanitizeDecaSingleLine(service.clientTaxId, 30).uppercase(Locale.ROOT),
            origin = sanitizeDecaSingleLine(service.origin, 180),
            destination = sanitizeDecaSingleLine(service.destination, 180),
            decaDocumentId = 0L,
        )
        val json = serviceJson(clean)
        // collect_cash_unit is sent only when the service collects cash and a unit was chosen.
        if (service.collectCash && cashUnit != null) json.put("collect_cash_unit", cashUnit)
        return JSONObject()
            .put("company_id", companyId).put("request_key", requestKey).put("record", json)
            .put("units", JSONArray(units.map { it.json() }))
    }

    /**
     * Serializes a service for desktop_ops.php and for multi-vehicle bodies.
     * putServiceDispatchFields adds the dispatch fields to this same object, since it runs inside
     * apply.
     */
    private fun serviceJson(s: PassengerService) = JSONObject().apply {
        put("id", s.id); put("reference", s.reference); put("status", s.status.name.lowercase())
        put("date", s.date); put("start_time", s.startTime); put("end_time", s.endTime)
        put("client_id", s.clientId); put("client_name", s.clientName); put("client_tax_id", s.clientTaxId)
        put("contact_name", s.contactName); put("contact_phone", s.contactPhone)
        put("origin", s.origin); put("destination", s.destination); put("passengers", s.passengers)
        put("service_type", s.serviceType); put("details", s.details); put("intermediate_stops", s.intermediateStops)
        put("vehicle_plate", s.vehiclePlate); put("driver_membership_id", s.driverMembershipId)
        put("driver_name", s.driverName); put("driver_tax_id", s.driverTaxId)
        put("team_driving", s.teamDriving)
        put("secondary_driver_membership_id", s.secondaryDriverMembershipId)
        put("secondary_driver_name", s.secondaryDriverName)
        put("secondary_driver_tax_id", s.secondaryDriverTaxId)
        // saveDesktopOps lets dirty services through only when the server supports occupancy, so
        // leaving clean legs and their revision out keeps other saves valid on servers without
        // that support.
        if (s.occupancyDirty) {
            put(
                "occupancy_segments",
                JSONArray(s.occupancyLegs.map {
                    JSONObject()
                        .put("start", it.start)
                        .put("end", it.end)
                }),
            )
            put("occupancy_revision", s.occupancyRevision)
        }
        putServiceDispatchFields(s)
        put("sale_price", s.salePrice); put("estimated_km", s.estimatedKm); put("fuel_cost", s.fuelCost)
        put("toll_cost", s.tollCost); put("parking_cost", s.parkingCost); put("driver_cost", s.driverCost)
        put("other_cost", s.otherCost); put("notes", s.notes); put("trip_group_id", s.tripGroupId)
        put("trip_name", s.tripName); put("trip_day", s.tripDay); put("trip_total_days", s.tripTotalDays)
        put("deca_document_id", s.decaDocumentId); put("deca_needs_update", s.decaNeedsUpdate)
        put("deca_generated_at", s.decaGeneratedAt)
        put("driver_state", s.driverState); put("driver_seen_at", s.driverSeenAt)
        put("driver_started_at", s.driverStartedAt); put("driver_finished_at", s.driverFinishedAt)
        put("final_mileage_km", s.finalMileageKm)
        put("created_at", s.createdAt); put("updated_at", s.updatedAt)
    }

    /**
     * Prepares a new revision of a service that already has a document; circuitLeg picks the
     * circuit-leg action. The 64-hex mobile_revision is returned only after the record comes back
     * planned, with the same id and document and with deca_needs_update set.
     */
    fun stagePcRevision(
        token: String,
        companyId: Long,
        service: PassengerService,
        circuitLeg: Boolean = false,
    ): String {
        require(companyId > 0L && service.id > 0L && service.decaDocumentId > 0L)
        val body = JSONObject()
            .put("company_id", companyId)
            .put(
                "action",
                if (circuitLeg) "pc_stage_circuit_leg_revision" else "pc_stage_revision",
            )
            .put("entity", "service")
            .put("record", serviceJson(service))
        val response = request("desktop_ops.php", "POST", token, body)
        // A reply without a record is treated as invalid_response, with status 500 set on the
        // client side.
        val record = response.optJSONObject("record")
            ?: throw DecaApiException(
                "invalid_response",
                "El servidor no confirmó la ficha preparada.",
                500,
            )
        val revision = record.optString("mobile_revision")
        require(
            record.optLong("id") == service.id &&
                record.optString("status") == "planned" &&
                record.optLong("deca_document_id") == service.decaDocumentId &&
                record.databaseFlag("deca_needs_update") &&
                revision.matches(Regex("^[a-f0-9]{64}$")),
        ) { "El servidor devolvió una ficha preparada incompatible. Recarga antes de continuar." }
        return revision
    }

    /**
     * Services that use dispatch fields (cash, loading place or coordinates), dirty occupancy or
     * team driving are refused unless the flags read by desktopOps show the matching server
     * version. Such fields are therefore posted only to a server that reported support for them.
     */
    fun saveDesktopOps(token: String, companyId: Long, data: PassengerOpsData, stageCircuit: Boolean = false): JSONObject {
        require(
            data.serviceDispatchSupported ||
                data.services.none {
                    it.collectCash || it.loadingPlace.isNotBlank() ||
                        it.loadingLatitude != null || it.loadingLongitude != null
                },
        ) { "Actualiza el servidor antes de guardar los nuevos datos del servicio." }
        require(
            data.occupancySupported ||
                data.services.none { it.occupancyDirty },
        ) { "Actualiza el servidor antes de guardar horarios de trayectos." }
        require(
            data.serviceTeamSupported ||
                data.services.none {
                    it.teamDriving || it.secondaryDriverMembershipId > 0L
                },
        ) { "Actualiza la API del servidor antes de guardar servicios con conducción en equipo." }
        // last_id is the value desktopOps computed and goes back unchanged.
        val body =
            JSONObject().put("company_id", companyId).put("last_id", data.lastId)
        // stageCircuit sends pc_stage_circuit. Otherwise pc_safe_snapshot is sent when the pc
        // revision stage is supported (version 2 or more), and no action at all on older servers.
        if (stageCircuit) body.put("action", "pc_stage_circuit") else if (
            data.pcRevisionStageSupported
        ) {
            body.put("action", "pc_safe_snapshot")
        }
        body.put("services", JSONArray().apply { data.services.forEach { put(serviceJson(it)) } })
            .put("vehicles", JSONArray().apply { data.vehicles.forEach { put(it.saveDesktopOpsVehicle()) } })
            .put("clients", JSONArray().apply { data.clients.forEach { put(it.saveDesktopOpsClient()) } })
            .put("driver_profiles", JSONArray().apply { data.driverProfiles.forEach { put(it.saveDesktopOpsProfile()) } })
            .put("incidents", JSONArray().apply { data.incidents.forEach { put(it.saveDesktopOpsIncident()) } })
        // The raw reply is returned with no checks beyond request's ok flag.
        return request("desktop_ops.php", "POST", token, body)
    }


    // Calls that sync the fleet, clients and services to the server, send driver notifications,
    // and read services and GPS positions.
    fun syncDirectory(
        token: String,
        companyId: Long,
        vehicles: List<PassengerVehicle>,
        clients: List<PassengerClient>,
    ): String {
        // Plates and tax ids are trimmed and upper-cased here, unlike saveDesktopOpsVehicle and
        // saveDesktopOpsClient, which send them as held.
        val vehiclesJson = JSONArray().apply {
            vehicles.forEach { item ->
                put(
                    JSONObject().apply {
                        put("id", item.id)
                        put("internal_name", item.internalName)
                        put("plate", item.plate.trim().uppercase())
                        put("vehicle_type", item.vehicleType)
                        put("make_model", item.makeModel)
                        put("seats", item.seats)
                        put("pmr", item.pmr)
                        put("wc", item.wc)
                        put("euro_class", item.euroClass)
                        put("mileage_km", item.mileageKm)
                        put("itv_expiry", item.itvExpiry)
                        put("insurance_expiry", item.insuranceExpiry)
                        put("tachograph_expiry", item.tachographExpiry)
                        put("next_maintenance_date", item.nextMaintenanceDate)
                        put("next_maintenance_km", item.nextMaintenanceKm)
                        put("status", item.status.name.lowercase())
                        put("notes", item.notes)
                    },
                )
            }
        }
        val clientsJson = JSONArray().apply {
            clients.forEach { item ->
                put(
                    JSONObject().apply {
                        put("id", item.id)
                        put("name", item.name)
                        put("tax_id", item.taxId.trim().uppercase())
                        put("contact_name", item.contactName)
                        put("phone", item.phone)
                        put("email", item.email)
                        put("address", item.address)
                        put("default_origin", item.defaultOrigin)
                        put("default_destination", item.defaultDestination)
                        put("billing_notes", item.billingNotes)
                        put("notes", item.notes)
                    },
                )
            }
        }
        val json = request(
            path = "directory.php",
            method = "POST",
            token = token,
            body = JSONObject().apply {
                put("action", "sync")
                put("company_id", companyId)
                put("vehicles", vehiclesJson)
                put("clients", clientsJson)
            },
        )
        return json.optString("message", "Flota y Clientes sincronizados.")
    }

    /**
     * Deletes one service by its source id; returns the server's message or the fixed default.
     */
    fun deleteService(token: String, companyId: Long, sourceId: Long): String {
        val json = request(
            path = "services.php",
            method = "POST",
            token = token,
            body = JSONObject().apply {
                put("action", "delete")
                put("company_id", companyId)
                put("source_id", sourceId)
            },
        )
        return json.optString("message", "Servicio eliminado.")
    }

    /**
     * Posts to the root API instead of BASE_URL, with the service id sent as text. Returns the
     * delivered flag, which is false when the reply omits it.
     */
    fun notifyServiceDriver(token: String, companyId: Long, service: PassengerService, decaDocumentId: Long): Boolean {
        val json = requestUrl(
            url = "${ROOT_API_URL}notify_service_driver.php",
            method = "POST",
            token = token,
            body = JSONObject().apply {
                put("company_id", companyId)
                put("driver_membership_id", service.driverMembershipId)
                put("service_id", service.id.toString())
                put("reference", service.reference)
                put("date", service.date)
                put("start_time", service.startTime)
                put("origin", service.origin)
                put("destination", service.destination)
                put("deca_document_id", decaDocumentId)
            },
        )
        return json.optBoolean("delivered", false)
    }

    /**
     * Sends one circuit_confirmed notice for a whole circuit. Trips are ordered by date, start
     * time, trip day and id; the first supplies date, time and origin, and the last supplies
     * destination and end date. An empty list returns false without a request.
     */
    fun notifyCircuitDriver(token: String, companyId: Long, services: List<PassengerService>, driverMembershipId: Long): Boolean {
        val ordered = services.sortedWith(
            compareBy<PassengerService> { it.date }.thenBy { it.startTime }.thenBy { it.tripDay }.thenBy { it.id },
        )
        val first = ordered.firstOrNull() ?: return false
        val last = ordered.last()
        // Days is the largest tripTotalDays, raised to at least 1: trips with 0 and 0 report 1,
        // and trips with 3 and 2 report 3.
        val days = ordered.maxOfOrNull { it.tripTotalDays }?.coerceAtLeast(1) ?: ordered.map { it.date }.distinct().size.coerceAtLeast(1)
        val reference = first.tripName.ifBlank { "Circuito" }
        // The representative is the first trip driven by this driver, falling back to the first
        // trip; it supplies the service id and the document id.
        val representative = ordered.firstOrNull { it.driverMembershipId == driverMembershipId } ?: first
        val json = requestUrl(
            url = "${ROOT_API_URL}notify_service_driver.php",
            method = "POST",
            token = token,
            body = JSONObject().apply {
                put("notification_type", "circuit_confirmed")
                put("company_id", companyId)
                put("driver_membership_id", driverMembershipId)
                put("service_id", representative.id.toString())
                put("reference", reference)
                put("date", first.date)
                put("start_time", first.startTime)
                put("origin", first.origin)
                put("destination", last.destination)
                put("deca_document_id", representative.decaDocumentId)
                put("circuit_start_date", first.date)
                put("circuit_end_date", last.date)
                put("circuit_days", days)
                put("circuit_trips", ordered.size)
            },
        )
        return json.optBoolean("delivered", false)
    }

    /**
     * Uploads a subset of fields for plain services, without prices, occupancy or dispatch data.
     * Plates and the client and driver tax ids are trimmed and upper-cased.
     */
    fun syncServices(
        token: String,
        companyId: Long,
        services: List<PassengerService>,
    ): String {
        val array = JSONArray().apply {
            // Las rutas escolares y las tareas de vehículo no se sincronizan aquí.
            services.filterNot { it.isSchoolRoute() || it.isVehicleTask }.forEach { item ->
                put(
                    JSONObject().apply {
                        put("id", item.id)
                        put("reference", item.reference)
                        put("status", item.status.name.lowercase())
                        put("date", item.date)
                        put("start_time", item.startTime)
                        put("end_time", item.endTime)
                        put("client_name", item.clientName)
                        put("client_tax_id", item.clientTaxId.trim().uppercase())
                        put("contact_name", item.contactName)
                        put("contact_phone", item.contactPhone)
                        put("origin", item.origin)
                        put("destination", item.destination)
                        put("passengers", item.passengers)
                        put("service_type", item.serviceType)
                        put("details", item.details)
                        put("intermediate_stops", item.intermediateStops)
                        put("vehicle_plate", item.vehiclePlate.trim().uppercase())
                        put("driver_membership_id", item.driverMembershipId)
                        put("driver_name", item.driverName)
                        put("driver_tax_id", item.driverTaxId.trim().uppercase())
                        put("trip_group_id", item.tripGroupId)
                        put("trip_name", item.tripName)
                        put("trip_day", item.tripDay)
                        put("trip_total_days", item.tripTotalDays)
                        put("notes", item.notes)
                        put("deca_document_id", item.decaDocumentId)
                    },
                )
            }
        }
        val json = request(
            path = "services.php",
            method = "POST",
            token = token,
            body = JSONObject().apply {
                put("action", "sync")
                put("company_id", companyId)
                put("services", array)
            },
        )
        return json.optString("message", "Servicios sincronizados.")
    }

    /**
     * limit is clamped to 1..1000, so 0 becomes 1 and 5000 becomes 1000; rows that are not objects
     * are skipped.
     */
    fun services(token: String, companyId: Long, limit: Int = 1000): List<RemoteService> {
        val companyQuery = URLEncoder.encode(companyId.toString(), Charsets.UTF_8.name())
        val safeLimit = limit.coerceIn(1, 1000)
        val json = request(
            path = "services.php?company_id=$companyQuery&limit=$safeLimit",
            method = "GET",
            token = token,
            body = null,
        )
        val array = json.optJSONArray("services") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(parseRemoteService(item))
            }
        }
    }

    /**
     * Needs a positive company. The reply is capped at 1 MiB (1,048,576 bytes) and checked in full
     * by parseFleetLocations.
     */
    fun fleetLocations(token: String, companyId: Long): FleetLocationSnapshot {
        require(companyId > 0L) { "Selecciona una empresa válida para consultar el GPS." }
        val json = request(
            path = "fleet_locations.php?company_id=$companyId",
            method = "GET",
            token = token,
            body = null,
            responseLimitBytes = 1024 * 1024,
        )
        return parseFleetLocations(json, companyId)
    }

    /**
     * limit is clamped to 1..500, and rows that are not objects are dropped.
     */
    fun incidents(
        token: String,
        companyId: Long,
        limit: Int = 250,
    ): List<RemoteIncident> {
        val encodedCompany = java.net.URLEncoder.encode(companyId.toString(), Charsets.UTF_8.name())
        val safeLimit = limit.coerceIn(1, 500)
        val result = request(
            "incidents.php?company_id=$encodedCompany&limit=$safeLimit",
            "GET",
            token,
            null,
        )
        val array = result.optJSONArray("incidents") ?: JSONArray()
        return List(array.length()) { index ->
            array.optJSONObject(index)?.let(::parseRemoteIncident)
        }.filterNotNull()
    }

    /**
     * can_continue is sent only when it is known, and status maps to open, in_review or resolved.
     * A reply without an incident object becomes invalid_response.
     */
    fun createIncident(
        token: String,
        companyId: Long,
        incident: PassengerIncident,
    ): RemoteIncident {
        val body = JSONObject()
            .put("action", "create")
            .put("company_id", companyId)
            .put("driver_membership_id", incident.driverMembershipId)
            .put("deca_document_id", incident.decaDocumentId)
            .put("vehicle_plate", incident.vehiclePlate)
            .put("incident_type", incident.incidentType)
            .put("title", incident.title)
            .put("description", incident.description)
            .put("severity", incident.severity.name.lowercase())
            .apply {
                incident.canContinue?.let { put("can_continue", it) }
            }
            .put(
                "status",
                when (incident.status) {
                    IncidentStatus.OPEN -> "open"
                    IncidentStatus.IN_REVIEW -> "in_review"
                    IncidentStatus.RESOLVED -> "resolved"
                },
            )
            .put("cost", incident.cost)
            .put("resolution", incident.resolution)
        val result = request("incidents.php", "POST", token, body)
        return result.optJSONObject("incident")
            ?.let(::parseRemoteIncident)
            ?: throw DecaApiException(
                "invalid_response",
                "El servidor no devolvi\u00f3 la incidencia creada.",
                500,
            )
    }

    /**
     * Targets the server copy through serverId rather than the local id. The incident type,
     * can_continue and the document link are not sent on update.
     */
    fun updateIncident(
        token: String,
        companyId: Long,
        incident: PassengerIncident,
    ): RemoteIncident {
        val body = JSONObject()
            .put("action", "update")
            .put("company_id", companyId)
            .put("incident_id", incident.serverId)
            .put("driver_membership_id", incident.driverMembershipId)
            .put("vehicle_plate", incident.vehiclePlate)
            .put("title", incident.title)
            .put("description", incident.description)
            .put("severity", incident.severity.name.lowercase())
            .put(
                "status",
                when (incident.status) {
                    IncidentStatus.OPEN -> "open"
                    IncidentStatus.IN_REVIEW -> "in_review"
                    IncidentStatus.RESOLVED -> "resolved"
                },
            )
            .put("cost", incident.cost)
            .put("resolution", incident.resolution)
        val result = request("incidents.php", "POST", token, body)
        return result.optJSONObject("incident")
            ?.let(::parseRemoteIncident)
            ?: throw DecaApiException(
                "invalid_response",
                "El servidor no devolvi\u00f3 la incidencia actualizada.",
                500,
            )
    }

    /**
     * Deletes by server incident id; returns the server's message or the fixed default.
     */
    fun deleteIncident(
        token: String,
        companyId: Long,
        incidentId: Long,
    ): String {
        val result = request(
            "incidents.php",
            "POST",
            token,
            JSONObject()
                .put("action", "delete")
                .put("company_id", companyId)
                .put("incident_id", incidentId),
        )
        return result.optString("message", "Incidencia eliminada.")
    }

    /**
     * offset is at least 0, limit is clamped to 1..200, and the driver filter is added only for a
     * positive membership id.
     */
    fun documentsPage(
        token: String,
        companyId: Long,
        offset: Int = 0,
        limit: Int = 100,
        driverMembershipId: Long? = null,
    ): List<DecaDocument> {
        val encodedCompany = java.net.URLEncoder.encode(companyId.toString(), Charsets.UTF_8.name())
        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 200)
        val driverFilter = driverMembershipId?.takeIf { it > 0L }?.let {
            "&driver_membership_id=" + java.net.URLEncoder.encode(it.toString(), Charsets.UTF_8.name())
        }.orEmpty()
        val base = "documents.php?company_id=$encodedCompany&limit=$safeLimit&offset=$safeOffset$driverFilter"
        // The first attempt asks with canarias_capable=1. Only a 503 triggers the plain retry; any
        // other error is rethrown.
        val result = try {
            request("$base&canarias_capable=1", "GET", token, null)
        } catch (error: DecaApiException) {
            // Ante un 503 se repite la consulta sin canarias_capable.
            if (error.status != 503) throw error
            request(base, "GET", token, null)
        }
        val array = result.optJSONArray("documents") ?: JSONArray()
        return List(array.length()) { index ->
            array.optJSONObject(index)?.let(::parseDocument)
        }.filterNotNull()
    }

    /**
     * Reads pages of 200 until a page comes back shorter, advancing offset by the rows received.
     * Example: 450 documents take pages of 200, 200 and 50, while exactly 400 need a third, empty
     * request.
     */
    fun documents(
        token: String,
        companyId: Long,
        driverMembershipId: Long? = null,
    ): List<DecaDocument> {
        val result = mutableListOf<DecaDocument>()
        var offset = 0
        val pageSize = 200
        do {
            val page = documentsPage(token, companyId, offset, pageSize, driverMembershipId)
            result += page
            offset += page.size
        } while (page.size >= pageSize)
        // distinctBy keeps the first copy of each id and drops any id already seen on an earlier
        // page.
        return result.distinctBy { it.id }
    }

    /**
     * Positive ids only. Reads exactly one document with canarias_capable set and hands the reply
     * to parseCanariasAwareDocument.
     */
    fun canariasAwareDocument(token: String, companyId: Long, documentId: Long): DecaDocument {
        require(companyId > 0L && documentId > 0L)
        val encodedCompany = java.net.URLEncoder.encode(companyId.toString(), Charsets.UTF_8.name())
        val result = request(
            "documents.php?company_id=$encodedCompany&canarias_capable=1&document_id=$documentId",
            "GET",
            token,
            null,
        )
        return parseCanariasAwareDocument(result, documentId)
    }

    // Las hojas con datos de Canarias no admiten rectificación automática; deben
    // rectificarse desde el formulario.
    fun ensureAutomaticRevisionIsSafe(token: String, companyId: Long, documentId: Long) {
        // Re-reads the sheet from the server with its Canarias data rather than trusting a local
        // copy; any Canarias object blocks the automatic path with status 409.
        val confirmed = canariasAwareDocument(token, companyId, documentId)
        if (confirmed.canarias != null) {
            throw DecaApiException(
                "canarias_web_revision_required",
                "Esta hoja de Canarias debe rectificarse desde el formulario de Hoja DeCA, completando sus datos.",
                409,
            )
        }
    }

    /**
     * Probes with limit 1 and fails with canarias_unsupported (503) unless the reply sets
     * canarias_supported to true.
     */
    fun ensureCanariasSupported(token: String, companyId: Long) {
        val encodedCompany = java.net.URLEncoder.encode(companyId.toString(), Charsets.UTF_8.name())
        val result = request(
            "documents.php?company_id=$encodedCompany&limit=1&offset=0&canarias_capable=1",
            "GET",
            token,
            null,
        )
        if (!result.optBoolean("canarias_supported", false)) {
            throw DecaApiException(
                "canarias_unsupported",
                "El servidor todav\u00eda no admite los datos de Canarias. Actualiza el servidor antes de generar la hoja.",
                503,
            )
        }
    }

    /**
     * notifyStandalone asks the server to tell the driver about a document made outside any
     * service (see shouldNotifyStandaloneDocument); it is sent as notify_driver.
     */
    fun createDocument(
        token: String,
        payload: CreateDocumentRequest,
        notifyStandalone: Boolean = false,
    ): DecaDocument {
        if (payload.canarias != null) ensureCanariasSupported(token, payload.companyId)
        val endpoint = if (payload.canarias == null) {
            "create_document.php"
        } else {
            "create_canarias_document.php"
        }
        // The endpoint depends on whether Canarias data is present, and notify_driver is added
        // only for standalone notices.
        val result = request(endpoint, "POST", token, payload.toJson().apply { if (notifyStandalone) put("notify_driver", true) })
        // A missing document object becomes invalid_response with status 500, telling the user to
        // check the history before retrying.
        val documentObject = result.optJSONObject("document") ?: throw DecaApiException(
            "invalid_response",
            "El servidor no devolvió el documento creado. Comprueba el historial antes de reintentar.",
            500,
        )
        val created = parseDocument(documentObject)
        if (payload.canarias != null) {
            val returned = documentObject.optJSONObject("canarias")
            // JSONObject.similar compares the returned Canarias object with the sent one by
            // content, so any dropped or changed field fails the create.
            if (returned == null || !returned.similar(payload.canarias.toJson())) {
                throw DecaApiException(
                    "canarias_unconfirmed",
                    "No se pudo confirmar que el documento incluye todos los datos de Canarias. Comprueba el PDF y el historial antes de reintentar.",
                    500,
                )
            }
        }

        // Si el documento creado no indica si lleva datos de Canarias, se relee con
        // canarias_capable. Si esa lectura falla, la creación ya está confirmada y se
        // devuelve el documento creado.
        if (created.canariasKnown) return created

        // The re-read keeps clientRegistrationStatus from the create reply. If the re-read throws,
        // runCatching returns the created document unchanged.
        return runCatching {
            canariasAwareDocument(token, payload.companyId, created.id)
                .copy(clientRegistrationStatus = created.clientRegistrationStatus)
        }.getOrDefault(created)
    }

    /**
     * Sends an empty JSON body; a reply that is not ok still throws through request.
     */
    fun logout(token: String) {
        request("logout.php", "POST", token, JSONObject())
    }

    /**
     * Produces a label such as "Windows PC · Windows 11 · amd64", built from os.name and os.arch.
     */
    private fun desktopDeviceLabel(): String =
        "Windows PC \u00b7 ${System.getProperty("os.name")} \u00b7 ${System.getProperty("os.arch")}"

    /**
     * search is trimmed and cut to 120 characters before encoding; the reply is capped at 8 MiB
     * and parsed for this company.
     */
    fun workshop(
        token: String,
        companyId: Long,
        search: String = "",
    ): WorkshopSnapshot {
        val encodedSearch = java.net.URLEncoder
            .encode(search.trim().take(120), Charsets.UTF_8.name())
        return parseWorkshopSnapshot(
            request(
                "workshop.php?company_id=$companyId&search=$encodedSearch",
                "GET",
                token,
                null,
                MAX_WORKSHOP_API_RESPONSE_BYTES,
            ),
            companyId,
        )
    }

    fun saveWorkshop(
        token: String,
        companyId: Long,
        pending: WorkshopPendingRequest,
    ): WorkshopAcknowledgement {
        // The pending request must belong to this positive company. Its body is sent as built, and
        // the acknowledgement is parsed for the same company.
        require(companyId > 0L && pending.companyId == companyId) {
            "El envío de taller pertenece a otra empresa. Abre de nuevo la ficha."
        }
        val result = request(
            "workshop.php",
            "POST",
            token,
            pending.body(),
            MAX_WORKSHOP_API_RESPONSE_BYTES,
        )
        return parseWorkshopAcknowledgement(result, companyId)
    }

    fun independentQuotes(
        token: String,
        companyId: Long,
        beforeId: Long? = null,
    ): JSONObject {
        // Pages quotes with quote_numbering=1, adding before_id only when positive. With a test
        // base, the request goes to that local URL through requestUrl; otherwise it goes through
        // request and BASE_URL.
        require(companyId > 0L)
        val suffix = beforeId?.takeIf { it > 0 }?.let { "&before_id=$it" }.orEmpty()
        val path = "company_quotes.php?company_id=$companyId&quote_numbering=1$suffix"
        return independentQuoteTestBase?.let {
            requestUrl("$it$path", "GET", token, null)
        } ?: request(path, "GET", token, null)
    }

    fun saveIndependentQuote(token: String, body: JSONObject): JSONObject {
        // Uses the same base selection as independentQuotes.
        return independentQuoteTestBase?.let {
            requestUrl(
                "${it}company_quotes.php?quote_numbering=1",
                "POST",
                token,
                body,
            )
        } ?: request("company_quotes.php?quote_numbering=1", "POST", token, body)
    }


    /** Accepts or replans a quote; the body carries the action, and the caller checks the reply. */
    fun acceptIndependentQuote(token: String, body: JSONObject): JSONObject =
        independentQuoteTestBase?.let { requestUrl("${it}company_quotes.php", "POST", token, body) }
            ?: request("company_quotes.php", "POST", token, body)

    /** The accepted quote linked to a service, or null when the service has none. */
    fun quoteForService(session: String, companyId: Long, serviceId: Long): JSONObject? {
        // session is passed as the token, and quoteForServiceResponse matches the reply to
        // serviceId.
        require(companyId > 0L)
        val path = "company_quotes.php?company_id=$companyId&service_id=$serviceId"
        val response = independentQuoteTestBase?.let { requestUrl("$it$path", "GET", session, null) }
            ?: request(path, "GET", session, null)
        return quoteForServiceResponse(response, serviceId)
    }

    /** The invoice draft the server builds from an accepted quote for one of its services. */
    fun quoteInvoiceDraft(session: String, companyId: Long, quoteId: Long, serviceId: Long): AcceptedQuoteInvoiceDraft {
        // Both company and quote ids must be positive; serviceId goes to acceptedQuoteInvoiceDraft
        // with the quote id unchecked here.
        require(companyId > 0L && quoteId > 0L)
        val path = "company_quotes.php?company_id=$companyId&quote_id=$quoteId&service_id=$serviceId&invoice_draft=1"
        val response = independentQuoteTestBase?.let { requestUrl("$it$path", "GET", session, null) }
            ?: request(path, "GET", session, null)
        return acceptedQuoteInvoiceDraft(response, quoteId, serviceId)
    }

    /** The company's collaborator directory (active records only). */
    fun companyCollaborators(token: String, companyId: Long): List<CompanyCollaborator> {
        // Needs a positive company; the reply is parsed for that company.
        require(companyId > 0L)
        return parseCompanyCollaborators(request("company_collaborators.php?company_id=$companyId", "GET", token, null), companyId)
    }

    /** Saves or archives one collaborator; the reply must echo the mutation's request id. */
    fun mutateCollaborator(token: String, pending: CollaboratorMutation): CompanyCollaborator =
        parseCollaboratorMutation(request("company_collaborators.php", "POST", token, pending.body()), pending)

    /** Who a service is transferred to, with the service revision a change must quote. */
    fun serviceCollaborator(token: String, companyId: Long, sourceId: Long): ServiceCollaboratorSnapshot {
        // Both ids must be positive; the snapshot is parsed against them.
        require(companyId > 0L && sourceId > 0L)
        val json = request("service_collaborator.php?company_id=$companyId&source_id=$sourceId", "GET", token, null)
        return parseServiceCollaboratorSnapshot(json, companyId, sourceId)
    }

    /** Assigns a service to a collaborator or releases it, checked against the pending request. */
    fun mutateServiceCollaborator(token: String, pending: ServiceCollaboratorMutation): ServiceCollaboratorSnapshot {
        val json = request("service_collaborator.php", "POST", token, pending.body())
        // The reply is parsed against the snapshot's company and source ids and against the
        // pending mutation itself.
        return parseServiceCollaboratorSnapshot(json, pending.snapshot.companyId, pending.snapshot.sourceId, pending)
    }

    /**
     * Standalone circuit sheets (contract standalone-circuit-v1) go through
     * standalone_circuit.php: whether the company may use them, one sheet's current snapshot, and
     * the create or revise request that StandaloneCircuitAttempt builds and checks.
     */
    fun standaloneCircuitAvailable(token: String, companyId: Long): Boolean {
        require(companyId > 0L)
        val json = request("standalone_circuit.php?action=available&company_id=$companyId", "GET", token, null)
        // True only when the reply names this company and available is a Boolean true.
        return json.optLong("company_id") == companyId && json.opt("available") == true
    }

    fun standaloneCircuitDetail(token: String, companyId: Long, documentId: Long): JSONObject {
        require(companyId > 0L && documentId > 0L)
        // Both ids must be positive; the detail reply is returned unparsed.
        return request("standalone_circuit.php?action=detail&company_id=$companyId&document_id=$documentId", "GET", token, null)
    }

    /**
     * Posts the caller-built body and returns the reply for the caller's own checks.
     */
    fun submitStandaloneCircuit(token: String, body: JSONObject): JSONObject =
        request("standalone_circuit.php", "POST", token, body)

    private fun parseSession(json: JSONObject, token: String?): SessionPayload {
        // A reply without an account is invalid_response with status 500; company entries that are
        // not objects are skipped.
        val account = json.optJSONObject("account") ?: throw DecaApiException("invalid_response", "Respuesta de sesión no válida.", 500)
        val companiesJson = json.optJSONArray("companies") ?: JSONArray()
        val companies = buildList {
            for (i in 0 until companiesJson.length()) companiesJson.optJSONObject(i)?.let { add(parseCompany(it)) }
        }
        return SessionPayload(token, parseAccount(account), companies)
    }

    /**
     * Relative-path form of requestUrl on BASE_URL, with redirects followed.
     */
    private fun request(
        path: String, method: String, token: String?, body: JSONObject?,
        responseLimitBytes: Int? = null
    ): JSONObject = requestUrl(
        url = BASE_URL + path,
        method = method,
        token = token,
        body = body,
        responseLimitBytes = responseLimitBytes
    )

    /**
     * The FiscalTestRuntime URL and server checks run before the connection opens. Redirects are
     * off when asked for, and always while the test runtime is on. The body is written only after
     * all headers are set, because HttpURLConnection fixes its headers once output starts.
     */
    private fun requestUrl(
        url: String, method: String, token: String?, body: JSONObject?,
        responseLimitBytes: Int? = null, followRedirects: Boolean = true
    ): JSONObject {
        FiscalTestRuntime.requireAllowedUrl(url)
        FiscalTestRuntime.verifyServer()
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = followRedirects &&
            !FiscalTestRuntime.enabled
        conn.requestMethod = method
        // Allows 15 s to connect and 35 s between reads.
        conn.connectTimeout = 15_000
        conn.readTimeout = 35_000
        conn.useCaches = false
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "RentaTec-Windows/${AppInfo.VERSION} (${AppInfo.BUILD})")
        // A null or blank token sends no header; this is how login, register, password reset and
        // the version check go out.
        if (!token.isNullOrBlank()) conn.setRequestProperty("X-DeCA-Token", token)
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            if (body != null) conn.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
            // Reading responseCode completes the exchange, and the response environment is checked
            // before the body is used.
            val code = conn.responseCode
            FiscalTestRuntime.requireResponseEnvironment(conn)
            // Error statuses come through errorStream, which may be null; boundedApiText then
            // returns empty text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = boundedApiText(stream, responseLimitBytes)
            val json = try {
                // Empty text becomes an empty object, which has no ok flag and so is rejected
                // below as server_error.
                if (raw.isBlank()) JSONObject() else JSONObject(raw)
            } catch (e: Throwable) {
                // Parse failures are explained by case: 404 means the endpoint is missing, text
                // starting with < is an HTML page, and anything else gets a generic message. Each
                // message carries the HTTP code.
                val msg = when {
                    code == 404 -> "Falta actualizar la API de DeCa Viajeros en el servidor (HTTP 404). La web puede seguir funcionando aunque el endpoint del programa de PC todavía no esté instalado."
                    raw.trimStart().startsWith("<") -> "El servidor respondió con una página web en lugar de JSON (HTTP $code). Hay que actualizar la API de DeCa Viajeros; no es un problema de la contraseña ni hace falta tocar la base de datos a ciegas."
                    else -> "La API de DeCa Viajeros devolvió una respuesta no válida (HTTP $code)."
                }
                throw DecaApiException("invalid_response", msg, code)
            }
            // Success needs both a 2xx code and ok true, so a 200 with ok false still throws,
            // carrying the server's code, message and optional web_url.
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                throw DecaApiException(
                    json.optString("code", "server_error"),
                    json.optString("message", "No se pudo completar la operación."),
                    code,
                    json.optString("web_url").takeIf { it.isNotBlank() },
                    isStructuredApiRejection(json, code),
                    // A structured rejection keeps its body, which some callers must still check.
                    json.takeIf { isStructuredApiRejection(json, code) },
                )
            }
            return json
        } finally {
            // Runs on success and on every exception, so no connection is left open.
            conn.disconnect()
        }
    }

    private fun fiscalSetupRequest(
        token: String?,
        path: String,
        method: String,
        body: JSONObject?
    ): JSONObject {
        return requestUrl(
            BASE_URL + path,
            method,
            token,
            body,
            responseLimitBytes = 128 * 1024,
            followRedirects = false
        )
    }

    private fun createCustomerInvoiceRequest(
        token: String?,
        path: String,
        method: String,
        body: JSONObject?
    ): JSONObject =
        request(path, method, token, body, responseLimitBytes = null)

    /**
     * Maps a desktop_ops.php service row with defaults: status PLANNED on unknown text, 08:00 and
     * 18:00 when the times are missing, type discrecional, driver state pending and 0.0 for
     * missing amounts. Client and place text is sanitized the same way desktopOpsClient sanitizes
     * it. Rows in occupancy_segments that are not objects are skipped, and occupancy_context is
     * kept as JSON text, empty when absent.
     */
    private fun desktopOpsService(o: JSONObject): PassengerService = PassengerService(
        id = o.optLong("id"), reference = o.optString("reference"),
        status = runCatching { PassengerServiceStatus.valueOf(o.optString("status", "PLANNED").uppercase()) }.getOrDefault(PassengerServiceStatus.PLANNED),
        date = o.optString("date"), startTime = o.optString("start_time", "08:00"), endTime = o.optString("end_time", "18:00"),
        clientId = o.optLong("client_id"), clientName = sanitizeDecaSingleLine(o.optString("client_name"), 180),
        clientTaxId = sanitizeDecaSingleLine(o.optString("client_tax_id"), 30).uppercase(),
        contactName = sanitizeDecaSingleLine(o.optString("contact_name"), 180),
        contactPhone = sanitizeDecaSingleLine(o.optString("contact_phone"), 60),
        origin = sanitizeDecaSingleLine(o.optString("origin"), 180), destination = sanitizeDecaSingleLine(o.optString("destination"), 180),
        passengers = o.optInt("passengers"),
        serviceType = o.optString("service_type", "discrecional"),
        details = o.optString("details"), intermediateStops = o.optString("intermediate_stops"),
        vehiclePlate = o.optString("vehicle_plate"), driverMembershipId = o.optLong("driver_membership_id"),
        driverName = o.optString("driver_name"), driverTaxId = o.optString("driver_tax_id"),
        teamDriving = o.databaseFlag("team_driving"),
        secondaryDriverMembershipId = o.optLong("secondary_driver_membership_id"),
        secondaryDriverName = o.optString("secondary_driver_name"), secondaryDriverTaxId = o.optString("secondary_driver_tax_id"),
        collectCash = o.databaseFlag("collect_cash"),
        loadingPlace = o.optString("loading_place"),
        loadingLatitude = o.optionalLoadingCoordinate("loading_latitude", 90.0),
        loadingLongitude = o.optionalLoadingCoordinate("loading_longitude", 180.0),
        salePrice = o.optDouble("sale_price", 0.0),
        estimatedKm = o.optDouble("estimated_km", 0.0),
        fuelCost = o.optDouble("fuel_cost", 0.0),
        tollCost = o.optDouble("toll_cost", 0.0),
        parkingCost = o.optDouble("parking_cost", 0.0),
        driverCost = o.optDouble("driver_cost", 0.0),
        otherCost = o.optDouble("other_cost", 0.0),
        notes = o.optString("notes"), tripGroupId = o.optLong("trip_group_id"),
        tripName = o.optString("trip_name"), tripDay = o.optInt("trip_day"),
        tripTotalDays = o.optInt("trip_total_days"), decaDocumentId = o.optLong("deca_document_id"),
        decaNeedsUpdate = o.databaseFlag("deca_needs_update"), decaGeneratedAt = o.optString("deca_generated_at"),
        driverState = o.optString("driver_state", "pending"), driverSeenAt = o.optString("driver_seen_at"),
        driverStartedAt = o.optString("driver_started_at"), driverFinishedAt = o.optString("driver_finished_at"),
        finalMileageKm = o.optInt("final_mileage_km"), createdAt = o.optString("created_at"), updatedAt = o.optString("updated_at"),
        officeFinished = o.databaseFlag("office_finished"),
        mobileRevision = o.optString("mobile_revision"),
        occupancyLegs = (o.optJSONArray("occupancy_segments") ?: JSONArray()).let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let { leg -> OccupancyLeg(leg.optString("start"), leg.optString("end")) } }
        },
        occupancyRevision = o.optString("occupancy_revision"),
        occupancyContext = o.optJSONObject("occupancy_context")?.toString().orEmpty(),
        occupancyValid = o.databaseFlag("occupancy_valid"),
        multiGroupId = o.optString("multi_group_id"), multiUnitNumber = o.optInt("multi_unit_number"),
        multiTotalUnits = o.optInt("multi_total_units"),
        isTransferredToCollaborator = o.databaseFlag("collaborator_transfer_active"),
        collaboratorName = o.optString("collaborator_name")
    )
}

/**
 * Same 8,388,608-byte value as MAX_WORKSHOP_API_RESPONSE_BYTES, but visible outside the class.
 */
const val WORKSHOP_MAX_RESPONSE_BYTES = 8 * 1024 * 1024

/**
 * Matches a 4xx reply with ok exactly false and a non-blank text code; requestUrl then keeps the
 * body in the exception. Example: 409 with ok false and code "conflict" counts, while a 500, or a
 * missing code, does not.
 */
fun isStructuredApiRejection(json: JSONObject, status: Int): Boolean =
    status in 400..499 &&
        json.opt("ok") == false &&
        (json.opt("code") as? String)?.isNotBlank() == true

/**
 * Returns "" for a null stream and closes the stream in every other case. With no limit it reads
 * every byte; with a limit it reads up to limit + 1 bytes, so an oversized body is detected
 * without reading all of it. Example: a 70,000-byte body against a 65,536 limit reads 65,537 bytes
 * and throws.
 */
fun boundedApiText(stream: InputStream?, maximumBytes: Int? = null): String {
    if (stream == null) return ""
    stream.use { input ->
        if (maximumBytes == null) return input.readBytes().toString(Charsets.UTF_8)
        // A limit of 0 or less fails with IllegalArgumentException before anything is read.
        require(maximumBytes > 0)
        val bytes = input.readNBytes(maximumBytes + 1)
        // Carries status 200, since the HTTP exchange itself completed and only the size is
        // rejected.
        if (bytes.size > maximumBytes) throw DecaApiException(
            "response_too_large",
            "La respuesta del servidor supera el tamaño permitido. Se conservan los datos anteriores.",
            200
        )
        return bytes.toString(Charsets.UTF_8)
    }
}

/**
 * Accepts the branding reply only if it names this company with work_order_branding_version 1 and
 * has has_logo as a real Boolean; false returns null.
 */
fun companyDocumentLogoFromResponse(response: JSONObject, companyId: Long): ByteArray? {
    require(companyId > 0)
    val responseCompanyId = response.optLong("company_id")
    val schemaVersion = response.optInt("work_order_branding_version")
    require(responseCompanyId == companyId && schemaVersion == 1) {
        "El servidor devolvió un logo incompatible o de otra empresa."
    }
    require(response.opt("has_logo") is Boolean) { "El servidor no confirmó el estado del logo de la empresa." }
    if (!response.getBoolean("has_logo")) return null

    // The image must be a data URL with this prefix. The length check runs before decoding, so an
    // oversized string is never decoded.
    val prefix = "data:image/png;base64,"
    val encodedImage = response.optString("image_data")
    val maximumPngBytes = 8 * 1024 * 1024
    // Largest Base64 length for 8 MiB: 4 × ((8,388,608 + 2) / 3) = 4 × 2,796,203 = 11,184,812
    // characters, padding included.
    val maximumEncodedLength = 4 * ((maximumPngBytes + 2) / 3)
    require(
        encodedImage.startsWith(prefix) &&
            encodedImage.length <= prefix.length + maximumEncodedLength
    ) { "El servidor devolvió un logo no válido o demasiado grande." }
    // A Base64 syntax error becomes IllegalArgumentException with a readable message and the
    // original cause attached.
    val image = try {
        Base64.getDecoder().decode(encodedImage.substring(prefix.length))
    } catch (exception: Throwable) {
        throw IllegalArgumentException("No se pudo leer la imagen del logo de la empresa.", exception)
    }
    // The decoded size must be between 33 bytes and 8 MiB, and the first eight bytes must match
    // the fixed signature.
    require(image.size in 33..maximumPngBytes && image.copyOfRange(0, 8).contentEquals(
        byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    )) { "El servidor no devolvió una imagen PNG válida para el logo." }
    // ByteBuffer reads big-endian ints by default. The ints at offsets 8 and 12 must equal the
    // fixed header constants, and the width and height follow at offsets 16 and 20.
    val header = ByteBuffer.wrap(image)
    require(
        header.getInt(8) == 0x0D &&
            header.getInt(12) == 0x49484452
    ) { "La cabecera de la imagen del logo no es válida." }
    val width = header.getInt(16)
    val height = header.getInt(20)
    // Width and height must each be 1 to 8192, and their product at most 16,000,000 pixels: 4000 ×
    // 4000 passes exactly, while 8192 × 8192 (67,108,864) fails.
    require(width in 1..8192 && height in 1..8192 && width.toLong() * height <= 16_000_000L) {
        "Las dimensiones del logo superan el tamaño admitido."
    }
    return image
}

/**
 * Garantiza que el resultado comprobado pertenece exactamente a la hoja
 * vinculada e incluye los datos de Canarias.
 */
fun parseCanariasAwareDocument(
    json: JSONObject,
    documentId: Long
): DecaDocument {
    // Every failure here uses canarias_check_unavailable with status 503, starting with a reply
    // whose canarias_supported flag is not true.
    if (!json.optBoolean("canarias_supported", false)) {
        throw DecaApiException(
            "canarias_check_unavailable",
            "Actualiza el servidor antes de rectificar automáticamente un servicio.",
            503
        )
    }
    val documents = json.optJSONArray("documents")
    // The array must hold exactly one object, and its id must equal the requested document id.
    val document = documents?.takeIf { it.length() == 1 }
        ?.optJSONObject(0)
        ?.takeIf { it.optLong("id") == documentId }
        ?: throw DecaApiException(
            "canarias_check_unavailable",
            "No se pudo comprobar la hoja vinculada. Actualiza el historial antes de rectificar.",
            503
        )
    val canarias = document.opt("canarias")
    // The canarias key must be present. Its value may be JSON null, meaning the sheet has no
    // Canarias data, or a non-empty object; an empty object, text or number is rejected.
    if (
        !document.has("canarias") ||
        (canarias != JSONObject.NULL && (canarias !is JSONObject || canarias.length() == 0))
    ) {
        throw DecaApiException(
            "canarias_check_unavailable",
            "La respuesta no incluye los datos de Canarias. Actualiza el servidor antes de rectificar.",
            503
        )
    }
    return parseDocument(document)
}

/**
 * Comprueba que el servidor confirmó el servicio sin identificador de hoja DeCA
 * y con los mismos datos de conductor, vehículo, precio y cobro.
 */
fun requireMultiWithoutDecaAcknowledgement(response: JSONObject, service: PassengerService) {
    val record = response.optJSONObject("record")
    // A missing record or revision gives empty text, which then fails the 64-hex match.
    val publicRevision = record?.optString("mobile_revision").orEmpty()
    // The revision must change, unless the service was already CONFIRMED, in which case the same
    // revision is also accepted. sale_price defaults to NaN, which equals nothing, so a missing
    // price fails; prices are compared as exact doubles.
    val confirmed = record != null &&
        response.optBoolean("ok") &&
        record.optLong("id") == service.id &&
        record.optString("status") == "confirmed" &&
        record.has("deca_document_id") &&
        record.optLong("deca_document_id") == 0L &&
        !record.databaseFlag("deca_needs_update") &&
        publicRevision.matches(Regex("^[a-f0-9]{64}$")) &&
        (
            publicRevision != service.mobileRevision ||
                service.status == PassengerServiceStatus.CONFIRMED
        ) &&
        record.optLong("driver_membership_id") == service.driverMembershipId &&
        record.optString("vehicle_plate").trim().equals(service.vehiclePlate.trim(), ignoreCase = true) &&
        record.optDouble("sale_price", Double.NaN) == service.salePrice &&
        record.has("collect_cash") &&
        record.databaseFlag("collect_cash") == service.collectCash

    require(confirmed) {
        "No se pudo verificar la confirmación del vehículo sin DeCA. Actualiza Servicios antes de repetir."
    }
}

/**
 * Reads a flag through transportBoolean from the util package.
 */
fun JSONObject.databaseFlag(key: String): Boolean = transportBoolean(key)

/**
 * Each of the five arrays must be present, and every row must be an object with a non-zero id
 * unique within its array. Ids must be positive except in incidents, where negatives pass.
 * driver_profiles are keyed by membership_id. Example: incident ids -3 and 5 pass, while service
 * ids 4 and 4 fail on the second.
 */
fun requireCompleteOperations(json: JSONObject) {
    listOf("services" to "id", "vehicles" to "id", "clients" to "id", "driver_profiles" to "membership_id", "incidents" to "id").forEach { (name, key) ->
        val rows = json.optJSONArray(name) ?: throw IllegalArgumentException("La base devolvió datos incompletos ($name). Recarga antes de guardar.")
        // LinkedHashSet.add returns false for a repeated id, which is how a duplicate fails the
        // require.
        val identifiers = LinkedHashSet<Long>()
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: throw IllegalArgumentException("Registro inválido en $name. No se guardarán datos parciales.")
            val identifier = row.optLong(key)
            require(identifier != 0L && (name == "incidents" || identifier > 0L) && identifiers.add(identifier)) {
                "Identificador inválido o duplicado en $name. Recarga antes de guardar."
            }
        }
    }
}

/**
 * Strict at the envelope and lenient per row: a wrong envelope throws invalid_fleet_response,
 * while a bad row is skipped.
 */
fun parseFleetLocations(json: JSONObject, expectedCompanyId: Long): FleetLocationSnapshot {
    // Thrown with status 200, since the reply arrived and only its content is rejected.
    fun invalid(): Nothing = throw DecaApiException(
        "invalid_fleet_response",
        "El servidor no devolvió una respuesta GPS compatible para esta empresa.",
        200
    )

    // Accepts a JSON number whose text is an integer, negatives included, or a text of ASCII
    // digits only. 12.0, "-5" and "1e3" all give null.
    fun JSONObject.long(key: String): Long? {
        val value = opt(key)
        return when (value) {
            is Number -> value.toString().toLongOrNull()
            is String -> if (value.matches(Regex("[0-9]+"))) value.toLongOrNull() else null
            else -> null
        }
    }

    // NaN and infinities give null, as do non-numeric values.
    fun JSONObject.number(key: String): Double? =
        (opt(key) as? Number)?.toDouble()?.takeIf { !it.isNaN() && !it.isInfinite() }

    // Only epoch milliseconds with exactly 13 digits (1,000,000,000,000 to 9,999,999,999,999) are
    // accepted; anything else gives null.
    fun JSONObject.instant(key: String): Instant? =
        long(key)?.takeIf { it in 1_000_000_000_000L..9_999_999_999_999L }?.let(Instant::ofEpochMilli)

    // Accepts ISO-8601 text of at most 40 characters ending in Z, parsed by Instant.parse; offsets
    // such as +01:00 give null.
    fun JSONObject.isoInstant(key: String): Instant? =
        (opt(key) as? String)
            ?.takeIf { it.length <= 40 && it.endsWith("Z") }
            ?.let { runCatching { Instant.parse(it) }.getOrNull() }

    // The envelope needs a positive expected company, ok as a Boolean true,
    // fleet_location_api_version 1 and the same company id.
    if (expectedCompanyId <= 0 || json.opt("ok") != true || json.long("fleet_location_api_version") != 1L ||
        json.long("company_id") != expectedCompanyId
    ) invalid()
    val serverTime = json.instant("server_time_ms") ?: invalid()
    val rows = json.optJSONArray("positions") ?: invalid()
    // More than 10,000 positions rejects the whole reply.
    if (rows.length() > 10_000) invalid()

    val positions = buildList {
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            // Both the service id and the driver membership id must be positive, or the row is
            // skipped.
            val serviceId = row.long("service_id")?.takeIf { it > 0 } ?: continue
            val membershipId = row.long("driver_membership_id")?.takeIf { it > 0 } ?: continue
            // The plate is trimmed and must be 1 to 30 characters, with no control characters
            // below space and no DEL.
            val plate = (row.opt("vehicle_plate") as? String)?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= 30 && it.all { char -> char >= ' ' && char != '\u007F' } }
                ?: continue
            // The driver name is optional: trimmed, cut to 180 characters, and empty when missing.
            val driverName = (row.opt("driver_name") as? String)?.trim()?.take(180).orEmpty()
            val latitude = row.number("latitude")?.takeIf { it in -90.0..90.0 } ?: continue
            val longitude = row.number("longitude")?.takeIf { it in -180.0..180.0 } ?: continue
            val capturedAt = row.instant("captured_at_ms") ?: continue
            val receivedAt = row.isoInstant("received_at") ?: continue
            // Times are checked against server time. captured_at_ms must equal the ISO captured_at
            // and lie at most 60 s ahead and at most 86,400 s behind. received_at may be at most
            // 60 s ahead and no more than 60 s before capture. Example: with the server at
            // 12:00:00Z and capture at 11:59:30Z, receipt at 11:59:20Z passes but 11:58:00Z is
            // skipped.
            if (capturedAt != row.isoInstant("captured_at") ||
                capturedAt.isAfter(serverTime.plusSeconds(60)) ||
                capturedAt.isBefore(serverTime.minusSeconds(86_400)) ||
                receivedAt.isAfter(serverTime.plusSeconds(60)) ||
                receivedAt.isBefore(capturedAt.minusSeconds(60))
            ) continue
            // source_id must also be positive; it becomes serviceSourceId.
            val assignmentId = row.long("source_id")?.takeIf { it > 0 } ?: continue
            // Optional readings out of range become null rather than dropping the row: accuracy
            // 0–250, heading 0–360, speed 0–100.
            add(
                FleetLocation(
                    serviceId = serviceId,
                    serviceSourceId = assignmentId,
                    driverMembershipId = membershipId,
                    driverName = driverName,
                    vehiclePlate = plate,
                    latitude = latitude,
                    longitude = longitude,
                    accuracy = row.number("accuracy")?.takeIf { it in 0.0..250.0 },
                    heading = row.number("heading")?.takeIf { it in 0.0..360.0 },
                    speed = row.number("speed")?.takeIf { it in 0.0..100.0 },
                    capturedAt = capturedAt,
                    receivedAt = receivedAt
                )
            )
        }
    }
    // The snapshot carries the expected company, the server's time and the rows that passed.
    return FleetLocationSnapshot(expectedCompanyId, serverTime, positions)
}
