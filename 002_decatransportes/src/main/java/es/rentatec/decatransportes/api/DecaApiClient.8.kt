package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.IncidentStatus
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.RemoteIncident
import es.rentatec.decatransportes.model.WorkshopAcknowledgement
import es.rentatec.decatransportes.model.WorkshopSnapshot
import es.rentatec.decatransportes.model.parseDocument
import es.rentatec.decatransportes.model.parseRemoteIncident
import es.rentatec.decatransportes.util.FiscalTestRuntime
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the DeCA server endpoints. Failures come back as DecaApiException with a code, a user
 * message in Spanish and an HTTP-style status. When independentQuoteTestBase is set, only the
 * independent-quote calls go to that base.
 */
class DecaApiClient(
    private val independentQuoteTestBase: String? = null,
) {
    companion object {
        /**
         * These are getters, so FiscalTestRuntime is read again on every access rather than once
         * when the class loads.
         */
        val BASE_URL: String get() = FiscalTestRuntime.apiBase
        val ROOT_API_URL: String get() = FiscalTestRuntime.rootApiBase
        val WEB_URL: String get() = FiscalTestRuntime.webBase
        /**
         * 8 * 1024 * 1024 = 8,388,608 bytes. This limit is passed only for workshop requests.
         */
        private const val MAX_WORKSHOP_API_RESPONSE_BYTES = 8 * 1024 * 1024
    }

    fun incidents(
        token: String,
        companyId: Long,
        limit: Int = 250,
    ): List<RemoteIncident> {
        val encodedCompany = java.net.URLEncoder.encode(companyId.toString(), Charsets.UTF_8.name())
        // The limit is clamped to 1..500, so 0 becomes 1 and 1000 becomes 500.
        val safeLimit = limit.coerceIn(1, 500)
        val result = request(
            "incidents.php?company_id=$encodedCompany&limit=$safeLimit",
            "GET",
            token,
            null,
        )
        // A missing "incidents" array gives an empty list. Entries that are not JSON objects are
        // skipped.
        val array = result.optJSONArray("incidents") ?: JSONArray()
        return List(array.length()) { index ->
            array.optJSONObject(index)?.let(::parseRemoteIncident)
        }.filterNotNull()
    }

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
                // can_continue is left out of the body when it is null, rather than sent as a null
                // value.
                incident.canContinue?.let { put("can_continue", it) }
            }
            .put(
                "status",
                when (incident.status) {
                    // This is the wire spelling of each status. The when is exhaustive, so adding
                    // a status will not compile until it is mapped here.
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
        // The default text is used when the server returns no message.
        return result.optString("message", "Incidencia eliminada.")
    }

    fun documentsPage(
        token: String,
        companyId: Long,
        offset: Int = 0,
        limit: Int = 100,
        driverMembershipId: Long? = null,
    ): List<DecaDocument> {
        val encodedCompany = java.net.URLEncoder.encode(companyId.toString(), Charsets.UTF_8.name())
        val safeOffset = offset.coerceAtLeast(0)
        // The page size is clamped to 1..200. documents() asks for exactly the maximum.
        val safeLimit = limit.coerceIn(1, 200)
        // The driver filter is added only for a positive id. A null, zero or negative id lists
        // every driver.
        val driverFilter = driverMembershipId?.takeIf { it > 0L }?.let {
            "&driver_membership_id=" + java.net.URLEncoder.encode(it.toString(), Charsets.UTF_8.name())
        }.orEmpty()
        val base = "documents.php?company_id=$encodedCompany&limit=$safeLimit&offset=$safeOffset$driverFilter"
        // The query is tried first with canarias_capable. Only a 503 retries without it; any other
        // error propagates.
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

    fun documents(
        token: String,
        companyId: Long,
        driverMembershipId: Long? = null,
    ): List<DecaDocument> {
        val result = mutableListOf<DecaDocument>()
        var offset = 0
        val pageSize = 200
        // Paging stops at the first page shorter than 200. An empty first page ends the loop after
        // one request.
        do {
            val page = documentsPage(token, companyId, offset, pageSize, driverMembershipId)
            result += page
            offset += page.size
        } while (page.size >= pageSize)
        // distinctBy keeps the first document seen for each id.
        return result.distinctBy { it.id }
    }

    fun canariasAwareDocument(token: String, companyId: Long, documentId: Long): DecaDocument {
        // Non-positive ids throw IllegalArgumentException before any request is made.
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
        val confirmed = canariasAwareDocument(token, companyId, documentId)
        // Any Canarias data blocks automatic revision with a 409.
        if (confirmed.canarias != null) {
            throw DecaApiException(
                "canarias_web_revision_required",
                "Esta hoja de Canarias debe rectificarse desde el formulario de Hoja DeCA, completando sus datos.",
                409,
            )
        }
    }

    fun ensureCanariasSupported(token: String, companyId: Long) {
        val encodedCompany = java.net.URLEncoder.encode(companyId.toString(), Charsets.UTF_8.name())
        val result = request(
            "documents.php?company_id=$encodedCompany&limit=1&offset=0&canarias_capable=1",
            "GET",
            token,
            null,
        )
        // A response without canarias_supported counts as unsupported.
        if (!result.optBoolean("canarias_supported", false)) {
            throw DecaApiException(
                "canarias_unsupported",
                "El servidor todav\u00eda no admite los datos de Canarias. Actualiza el servidor antes de generar la hoja.",
                503,
            )
        }
    }

    fun createDocument(
        token: String,
        payload: CreateDocumentRequest,
    ): DecaDocument {
        // Server support is checked before creating, so an unsupported server never receives a
        // Canarias document.
        if (payload.canarias != null) ensureCanariasSupported(token, payload.companyId)
        val endpoint = if (payload.canarias == null) {
            "create_document.php"
        } else {
            "create_canarias_document.php"
        }
        val result = request(endpoint, "POST", token, payload.toJson())
        val documentObject = result.optJSONObject("document") ?: throw DecaApiException(
            "invalid_response",
            "El servidor no devolvió el documento creado. Comprueba el historial antes de reintentar.",
            500,
        )
        val created = parseDocument(documentObject)
        if (payload.canarias != null) {
            val returned = documentObject.optJSONObject("canarias")
            // similar() compares JSON content regardless of key order. When this check fails, the
            // document may already exist on the server, which is why the message asks to check the
            // history before retrying.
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

        // Any failure of the re-read is swallowed and the created document is returned. The
        // clientRegistrationStatus from the creation response replaces the one from the re-read.
        return runCatching {
            canariasAwareDocument(token, payload.companyId, created.id)
                .copy(clientRegistrationStatus = created.clientRegistrationStatus)
        }.getOrDefault(created)
    }

    fun logout(token: String) {
        request("logout.php", "POST", token, JSONObject())
    }

    private fun desktopDeviceLabel(): String =
        "Windows PC \u00b7 ${System.getProperty("os.name")} \u00b7 ${System.getProperty("os.arch")}"

    fun workshop(
        token: String,
        companyId: Long,
        search: String = "",
    ): WorkshopSnapshot {
        // The search is trimmed and cut to 120 characters before URL encoding.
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
        // A pending request from another company, or a non-positive id, is rejected before
        // anything is sent.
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
        require(companyId > 0L)
        // before_id is added only for a positive id, so null or 0 fetches the first page.
        val suffix = beforeId?.takeIf { it > 0 }?.let { "&before_id=$it" }.orEmpty()
        val path = "company_quotes.php?company_id=$companyId&quote_numbering=1$suffix"
        // The path is appended straight to the test base, so that base must end with its own
        // separator.
        return independentQuoteTestBase?.let {
            requestUrl("$it$path", "GET", token, null)
        } ?: request(path, "GET", token, null)
    }

    fun saveIndependentQuote(token: String, body: JSONObject): JSONObject {
        return independentQuoteTestBase?.let {
            requestUrl(
                "${it}company_quotes.php?quote_numbering=1",
                "POST",
                token,
                body,
            )
        } ?: request("company_quotes.php?quote_numbering=1", "POST", token, body)
    }

}
