package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.model.parseAccount
import es.rentatec.decatransportes.model.parseCompany
import es.rentatec.decatransportes.model.sanitizeDecaSingleLine
import es.rentatec.decatransportes.util.FiscalTestRuntime
import es.rentatec.decatransportes.util.OccupancyLeg
import es.rentatec.decatransportes.util.optionalLoadingCoordinate
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

@Suppress("unused")
class DecaApiClient {
    companion object {
        /**
         * These are getters, so each call reads the current FiscalTestRuntime values rather than a
         * copy taken once.
         */
        val BASE_URL: String     get() = FiscalTestRuntime.apiBase
        val ROOT_API_URL: String get() = FiscalTestRuntime.rootApiBase
        val WEB_URL: String      get() = FiscalTestRuntime.webBase
    }

    private fun parseSession(json: JSONObject, token: String): SessionPayload {
        // A missing "account" is treated as a bad response. The 500 status is set here and does
        // not come from the server.
        val account = json.optJSONObject("account") ?: throw DecaApiException("invalid_response", "Respuesta de sesión no válida.", 500)
        // A missing "companies" gives an empty list, and entries that are not objects are skipped.
        val companiesJson = json.optJSONArray("companies") ?: JSONArray()
        val companies = buildList {
            for (i in 0 until companiesJson.length()) companiesJson.optJSONObject(i)?.let { add(parseCompany(it)) }
        }
        return SessionPayload(token, parseAccount(account), companies)
    }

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

    private fun requestUrl(
        url: String, method: String, token: String?, body: JSONObject?,
        responseLimitBytes: Int? = null, followRedirects: Boolean = true
    ): JSONObject {
        FiscalTestRuntime.requireAllowedUrl(url)
        FiscalTestRuntime.verifyServer()
        val conn = URL(url).openConnection() as HttpURLConnection
        // Redirects are never followed while FiscalTestRuntime is enabled, whatever the caller
        // asks for.
        conn.instanceFollowRedirects = followRedirects &&
            !FiscalTestRuntime.enabled
        conn.requestMethod = method
        conn.connectTimeout = 15_000
        conn.readTimeout = 35_000
        conn.useCaches = false
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "RentaTec-Windows/1.9.29 (216)")
        // A blank token sends no X-DeCA-Token header at all.
        if (!token.isNullOrBlank()) conn.setRequestProperty("X-DeCA-Token", token)
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            // The body is written before responseCode is read, because reading the code sends the
            // request.
            if (body != null) conn.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
            val code = conn.responseCode
            // The response environment is checked before any of the body is read.
            FiscalTestRuntime.requireResponseEnvironment(conn)
            // Non-2xx replies are read from errorStream so the server's JSON error body can still
            // be parsed.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = boundedApiText(stream, responseLimitBytes)
            val json = try {
                // A blank body becomes an empty object rather than a parse error. It is then
                // rejected below because "ok" is absent.
                if (raw.isBlank()) JSONObject() else JSONObject(raw)
            } catch (e: Throwable) {
                val msg = when {
                    code == 404 -> "Falta actualizar la API de DeCa Viajeros en el servidor (HTTP 404). La web puede seguir funcionando aunque el endpoint del programa de PC todavía no esté instalado."
                    raw.trimStart().startsWith("<") -> "El servidor respondió con una página web en lugar de JSON (HTTP $code). Hay que actualizar la API de DeCa Viajeros; no es un problema de la contraseña ni hace falta tocar la base de datos a ciegas."
                    else -> "La API de DeCa Viajeros devolvió una respuesta no válida (HTTP $code)."
                }
                throw DecaApiException("invalid_response", msg, code)
            }
            // A 2xx reply is accepted only when it also carries "ok": true, so an empty body or
            // one without "ok" raises an error. Error fields fall back to "server_error" and a
            // generic message when the server sends none.
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                throw DecaApiException(
                    json.optString("code", "server_error"),
                    json.optString("message", "No se pudo completar la operación."),
                    code,
                    json.optString("web_url").takeIf { it.isNotBlank() },
                    isStructuredApiRejection(json, code)
                )
            }
            return json
        } finally {
            // Runs on every exit, including parse and API errors.
            conn.disconnect()
        }
    }

    private fun fiscalSetupRequest(
        token: String?,
        path: String,
        method: String,
        body: JSONObject?
    ): JSONObject {
        // Fiscal setup never follows redirects, and its response is capped at 128 * 1024 = 131072
        // bytes.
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
     * A missing or unknown status becomes PLANNED. Missing numeric ids read as 0, and missing
     * optDouble costs read as NaN.
     */
    private fun desktopOpsService(o: JSONObject): PassengerService = PassengerService(
        id = o.optLong("id"), reference = o.optString("reference"),
        status = runCatching { PassengerServiceStatus.valueOf(o.optString("status", "PLANNED").uppercase()) }.getOrDefault(PassengerServiceStatus.PLANNED),
        date = o.optString("date"), timeFrom = o.optString("start_time", "08:00"), timeTo = o.optString("end_time", "18:00"),
        clientId = o.optLong("client_id"), clientName = sanitizeDecaSingleLine(o.optString("client_name"), 180),
        clientTaxId = sanitizeDecaSingleLine(o.optString("client_tax_id"), 30).uppercase(),
        contactName = sanitizeDecaSingleLine(o.optString("contact_name"), 180),
        contactPhone = sanitizeDecaSingleLine(o.optString("contact_phone"), 60),
        origin = sanitizeDecaSingleLine(o.optString("origin"), 180), destination = sanitizeDecaSingleLine(o.optString("destination"), 180),
        passengers = o.optInt("passengers"),
        serviceType = o.optString("service_type", "discrecional"),
        details = o.optString("details"), intermediateStops = o.optString("intermediate_stops"),
        vehiclePlate = o.optString("vehicle_plate"), driverMemberId = o.optLong("driver_membership_id"),
        driverName = o.optString("driver_name"), driverTaxId = o.optString("driver_tax_id"),
        teamDriving = databaseFlag(o, "team_driving"),
        secondaryDriverMemberId = o.optLong("secondary_driver_membership_id"),
        secondaryDriverName = o.optString("secondary_driver_name"), secondaryDriverTaxId = o.optString("secondary_driver_tax_id"),
        collectCash = databaseFlag(o, "collect_cash"),
        loadingPlace = o.optString("loading_place"),
        loadingLatitude = optionalLoadingCoordinate(o, "loading_latitude", 90.0),
        loadingLongitude = optionalLoadingCoordinate(o, "loading_longitude", 180.0),
        price = o.optDouble("sale_price"),
        estimatedKm = o.optDouble("estimated_km"),
        fuelCost = o.optDouble("fuel_cost"),
        tollCost = o.optDouble("toll_cost"),
        parkingCost = o.optDouble("parking_cost"),
        driverCost = o.optDouble("driver_cost"),
        otherCost = o.optDouble("other_cost"),
        notes = o.optString("notes"), tripGroupId = o.optLong("trip_group_id"),
        tripName = o.optString("trip_name"), tripDayNumber = o.optInt("trip_day"),
        tripTotalDays = o.optInt("trip_total_days"), decaId = o.optLong("deca_document_id"),
        decaUpToDate = databaseFlag(o, "deca_needs_update"), decaGeneratedAt = o.optString("deca_generated_at"),
        driverState = o.optString("driver_state", "pending"), driverSeenAt = o.optString("driver_seen_at"),
        driverStartedAt = o.optString("driver_started_at"), driverFinishedAt = o.optString("driver_finished_at"),
        finalMileageKm = o.optInt("final_mileage_km"), createdAt = o.optString("created_at"), updatedAt = o.optString("updated_at"),
        fulfilled = databaseFlag(o, "office_finished"),
        remoteRevision = o.optString("mobile_revision"),
        occupancySegments = (o.optJSONArray("occupancy_segments") ?: JSONArray()).let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let { leg -> OccupancyLeg(leg.optString("start"), leg.optString("end")) } }
        },
        occupancyRevision = o.optString("occupancy_revision"),
        occupancyContext = o.optJSONObject("occupancy_context")?.toString().orEmpty(),
        occupancyValid = databaseFlag(o, "occupancy_valid"),
        multiGroupId = o.optString("multi_group_id"), multiGroupIndex = o.optInt("multi_unit_number"),
        multiGroupTotal = o.optInt("multi_total_units")
    )

}
