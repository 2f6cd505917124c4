package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.DesktopReleaseInfo
import es.rentatec.decatransportes.model.SupportConversation
import es.rentatec.decatransportes.model.SupportMessage
import es.rentatec.decatransportes.util.AllowanceReportCosts
import es.rentatec.decatransportes.util.FiscalTestRuntime
import es.rentatec.decatransportes.util.SessionStore
import kotlin.comparisons.compareBy
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

class DecaApiClient(private val independentQuoteTestBase: String? = null) {
    init {
        require(independentQuoteTestBase == null || Regex("""http://127\.0\.0\.1:[0-9]{1,5}/deca/api/""").matches(independentQuoteTestBase)) { "La URL de prueba debe ser local." }
    }

    companion object {
        val BASE_URL: String
            get() = FiscalTestRuntime.apiBase
        val ROOT_API_URL: String
            get() = FiscalTestRuntime.rootApiBase
        val WEB_URL: String
            get() = FiscalTestRuntime.webBase
        const val COMPANY_REGISTRATION_URL = "https://wa.me/34600000000?text=Hola%2C%20necesito%20informaci%C3%B3n%20para%20registrarme%20en%20DeCA%2C%20la%20nueva%20Hoja%20de%20Ruta%20Digital."
        const val ADD_COMPANY_WHATSAPP_URL = "whatsapp://send?phone=34600000000&text=Hola%2C%20necesito%20a%C3%B1adir%20una%20nueva%20empresa%20a%20mi%20cuenta%20DeCA%2E"
    }



    internal fun clientBillingDetails(token: String, companyId: Long, clientId: Long): ClientBillingDetailsSnapshot {
        // Zero or negative ids mean the client is not saved yet, so no request is made.
        require(companyId > 0L && clientId > 0L) { "Guarda el cliente antes de completar su ficha fiscal." }
        // Responses are capped at 65536 bytes (64 KiB). The allowance, circuit document and cost
        // calls use 4194304 bytes (4 MiB).
        val json = request("client_billing_details.php?company_id=$companyId&client_id=$clientId", "GET", token, null, responseLimitBytes = 65536)
        return parseClientBillingDetails(json, companyId, clientId)
    }

    internal fun saveClientBillingDetails(token: String, current: ClientBillingDetailsSnapshot, details: ClientBillingDetails): ClientBillingDetailsSnapshot {
        // A validation message aborts with IllegalStateException before any request is made.
        clientBillingDetailsError(details)?.let { error(it) }
        val normalized = details.normalized()
        val body = JSONObject()
            .put("company_id", current.companyId)
            .put("client_id", current.clientId)
            .put("expected_revision", current.revision)
            .put("expected_client_tax_id", current.clientTaxId)
            .put("details", normalized.json())
        val saved = parseClientBillingDetails(request("client_billing_details.php", "POST", token, body, responseLimitBytes = 65536), current.companyId, current.clientId)
        // The echo must carry a non-blank revision, the same tax id, exactly the normalized
        // details sent, and no identity change. Otherwise it throws IllegalArgumentException
        // rather than report a save that was not confirmed.
        require(saved.revision.isNotBlank() && saved.clientTaxId == current.clientTaxId && saved.details == normalized && !saved.identityChanged) { "El servidor no confirmó la ficha enviada. Consulta de nuevo antes de reintentar." }
        return saved
    }

    fun allowanceCosts(token: String, companyId: Long): AllowanceReportCosts {
        val json = request("allowance_costs.php?company_id=$companyId", "GET", token, null, responseLimitBytes = 4194304)
        return AllowanceReportCosts.parse(json, companyId)
    }

    /**
     * Driver service paging is added only for a positive driverId. Otherwise offset is ignored.
     */
    fun allowances(token: String, companyId: Long, month: String, driverId: Long? = null, offset: Int = 0): JSONObject = request(
        "allowances_v2.php?company_id=$companyId&month=${java.net.URLEncoder.encode(month, Charsets.UTF_8.name())}" +
            if (driverId != null && driverId > 0L) "&driver_services_for=$driverId&driver_services_offset=$offset" else "",
        "GET",
        token,
        null,
    )

    fun allowancesHistory(token: String, companyId: Long, month: String, entryId: Long): JSONObject = request(
        "allowances_v2.php?company_id=$companyId&month=${java.net.URLEncoder.encode(month, Charsets.UTF_8.name())}&history_entry_id=$entryId",
        "GET",
        token,
        null,
    )

    fun updateAllowances(token: String, companyId: Long, payload: JSONObject): JSONObject = request(
        "allowances_v2.php",
        "POST",
        token,
        JSONObject(payload.toString()).put("company_id", companyId),
    )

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

    fun confirmCircuitDocument(token: String, pending: PendingCircuitDocument): CircuitDocumentAcknowledgement =
        parseCircuitDocumentAcknowledgement(
            request("circuit_document.php", "POST", token, pending.body(), responseLimitBytes = 4194304),
            pending,
        )

    fun circuitReservations(token: String, companyId: Long): CircuitReservationSnapshot {
        val collector = CircuitOccupancyPageCollector(companyId)
        var after = 0L
        // This reads at most 201 pages of 250 groups, about 50,250 groups in all. The cursor
        // starts at 0, and after 201 pages that all yield a next cursor, it throws instead of
        // returning a partial snapshot.
        repeat(201) {
            val path = "circuit_occupancy.php?company_id=$companyId&limit=250&after_group_id=$after"
            val response = request(path, "GET", token, null)
            // A non-null result from accept is the next after_group_id. Null means the last page
            // was read, and the collected snapshot is returned.
            collector.accept(response)?.let { after = it } ?: return collector.snapshot()
        }
        error("La consulta de disponibilidad no terminó. Reintenta antes de asignar.")
    }

    fun circuitReservation(token: String, companyId: Long, groupId: Long): CircuitReservationDetail =
        parseCircuitReservationDetail(
            request("circuit_reservations.php?company_id=$companyId&trip_group_id=$groupId", "GET", token, null),
            companyId,
            groupId,
        )

    fun saveCircuitReservation(token: String, detail: CircuitReservationDetail, segments: List<CircuitReservationSegment>): CircuitReservationDetail {
        require(detail.companyId > 0L && detail.groupId > 0L) { "Empresa o circuito no válido." }
        val body = JSONObject()
            .put("company_id", detail.companyId)
            .put("trip_group_id", detail.groupId)
            .put("expected_revision", detail.reservation?.revision ?: "")
            .put("circuit_revision", detail.circuitRevision)
            .put("segments", reservationSegmentJson(segments))
        val result = request("circuit_reservations.php", "POST", token, body)
        val confirmedReservation = result.optJSONObject("reservation") ?: error("El servidor no confirmó la reserva. Vuelve a consultar antes de reintentar.")
        // The copy leaves result untouched. It replaces the top-level circuit_revision with the
        // reservation's own (empty if absent), so the check below compares the revision the
        // reservation was saved against.
        val normalizedResult = JSONObject(result.toString()).put("circuit_revision", confirmedReservation.optString("circuit_revision"))
        val saved = parseCircuitReservationDetail(normalizedResult, detail.companyId, detail.groupId)
        val savedReservation = saved.reservation ?: throw IllegalArgumentException("El servidor no confirmó la reserva.")
        // The server's segments must equal the submitted ones sorted by sequence, then
        // firstStopId, lastStopId and direction. The circuit revision must be unchanged. The
        // reservation revision must differ from the one sent, which shows a new write took place.
        // Any mismatch throws IllegalArgumentException.
        require(savedReservation.segments == segments.sortedWith(compareBy(CircuitReservationSegment::sequence, { it.firstStopId }, { it.lastStopId }, { it.direction })) && savedReservation.circuitRevision == detail.circuitRevision && savedReservation.revision != detail.reservation?.revision) { "El servidor devolvió una reserva distinta. Recarga antes de continuar." }
        return saved
    }

    fun desktopVersion(): DesktopReleaseInfo {
        // In the fiscal test runtime no request is made and no release is reported.
        if (FiscalTestRuntime.enabled) return DesktopReleaseInfo(false)
        val installId = java.net.URLEncoder.encode(SessionStore.installationId(), Charsets.UTF_8.name())
        // Build 216 and version 1.9.29 are also sent by desktopHeartbeat and sendSupportMessage.
        val json = request("desktop_version.php?build=216&version=${java.net.URLEncoder.encode("1.9.29", Charsets.UTF_8.name())}&install_id=$installId", "GET", null, null)
        // A missing or false published flag, or a missing release object, means no update.
        if (!json.optBoolean("published", false)) return DesktopReleaseInfo(false)
        val release = json.optJSONObject("release") ?: return DesktopReleaseInfo(false)
        return DesktopReleaseInfo(
            published = true,
            versionName = release.optString("version"),
            buildNumber = release.optInt("build"),
            minBuild = release.optInt("min_build"),
            downloadUrl = release.optString("download_url"),
            sha256 = release.optString("sha256"),
            notes = release.optString("notes"),
            forced = release.optBoolean("force_update"),
            updateAvailable = release.optBoolean("update_available"),
            updateRequired = release.optBoolean("update_required"),
        )
    }

    fun desktopHeartbeat(token: String, companyId: Long): DesktopReleaseInfo? {
        // Null is returned both in the test runtime and when the response has no release object.
        if (FiscalTestRuntime.enabled) return null
        val json = request("desktop_heartbeat.php", "POST", token, JSONObject().apply {
            put("company_id", companyId)
            put("install_id", SessionStore.installationId())
            put("app_version", "1.9.29")
            put("build_number", 216)
            // When the system property is absent, os.name falls back to "Windows" and os.version
            // to an empty string.
            put("os_name", System.getProperty("os.name", "Windows"))
            put("os_version", System.getProperty("os.version", ""))
            put("device_label", desktopDeviceLabel())
        })
        val release = json.optJSONObject("release") ?: return null
        return DesktopReleaseInfo(
            published = true,
            versionName = release.optString("version"),
            buildNumber = release.optInt("build"),
            minBuild = release.optInt("min_build"),
            downloadUrl = release.optString("download_url"),
            sha256 = release.optString("sha256"),
            notes = release.optString("notes"),
            forced = release.optBoolean("force_update"),
            updateAvailable = release.optBoolean("update_available"),
            updateRequired = release.optBoolean("update_required"),
        )
    }

    fun supportConversation(token: String, companyId: Long): SupportConversation {
        val json = request("support.php?company_id=$companyId", "GET", token, null)
        // Without a ticket object, the id is 0 and the code and status are empty. Without a
        // messages array, the list is empty.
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
                            senderRole = item.optString("role"),
                            senderName = item.optString("name"),
                            body = item.optString("body"),
                            createdAt = item.optString("created_at"),
                        )
                    )
                }
            },
        )
    }

    fun sendSupportMessage(token: String, companyId: Long, message: String): SupportConversation {
        val json = request("support.php", "POST", token, JSONObject().apply {
            put("company_id", companyId)
            // The message is trimmed before sending. A message that is blank after trimming is
            // still sent.
            put("message", message.trim())
            put("app_version", "1.9.29")
            put("build_number", 216)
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
                            senderRole = item.optString("role"),
                            senderName = item.optString("name"),
                            body = item.optString("body"),
                            createdAt = item.optString("created_at"),
                        )
                    )
                }
            },
        )
    }

    fun requestPasswordReset(email: String): String {
        val json = request(
            path = "password_reset_request.php",
            method = "POST",
            token = null,
            body = JSONObject().put("email", email.trim()),
        )
        // If the server gives no message, the same neutral text is shown whether or not the
        // address has an account.
        return json.optString(
            "message",
            "Si el correo corresponde a una cuenta, recibirás un enlace para cambiar la contraseña.",
        )
    }

}
