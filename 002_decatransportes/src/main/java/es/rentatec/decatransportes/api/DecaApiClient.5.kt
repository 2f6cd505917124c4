package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.FiscalTestRuntime
import es.rentatec.decatransportes.util.VehicleTaskPlanning
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.json.JSONObject

class DecaApiClient {

    fun serviceWorkOrder(token: String, companyId: Long, sourceId: Long): ByteArray {
        require(companyId > 0 && sourceId > 0)
        val connection = URL(BASE_URL + "service_work_order.php?company_id=$companyId&source_id=$sourceId").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        // A 3xx reply is not followed; it falls into the non-2xx branch below and ends as a
        // DecaApiException.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/pdf")
        connection.setRequestProperty("X-DeCA-Token", token)
        connection.setRequestProperty("User-Agent", "RentaTec-Windows/1.9.29 (216)")
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                // An error body that is not JSON, or exceeds 64 KiB, leaves payload null, so the
                // generic code and message are used.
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

    fun serviceBranding(token: String, companyId: Long): JSONObject {
        require(companyId > 0)
        return request("service_branding.php?company_id=$companyId", "GET", token, null, responseLimitBytes = 12 * 1024 * 1024)
    }

    fun companyDocumentLogo(token: String, companyId: Long): ByteArray? =
        companyDocumentLogoFromResponse(serviceBranding(token, companyId), companyId)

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

    suspend fun schoolRead(token: String, companyId: Long, action: String = "list", routeId: Long = 0L, from: String = "", to: String = ""): JSONObject {
        require(action in setOf("list", "occurrences"))
        val result = request("school_routes.php?company_id=$companyId&action=$action&route_id=$routeId&from=$from&to=$to", "GET", token, null)
        require(result.optBoolean("ok") && result.optLong("company_id") == companyId) { "No se pudo comprobar la respuesta de Rutas Escolares para esta empresa." }
        return result
    }

    suspend fun schoolHolidayRegions(token: String, companyId: Long): JSONObject {
        val result = request("school_holidays.php?action=regions&company_id=$companyId", "GET", token, null)
        require(result.optBoolean("ok") && result.optLong("company_id") == companyId) { "No se pudo comprobar el catálogo de festivos de esta empresa." }
        return result
    }

    suspend fun schoolHolidays(token: String, companyId: Long, from: String, to: String, region: String): JSONObject {
        // Only the yyyy-mm-dd shape is checked, so a value such as 2024-13-45 still passes.
        require(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(from) && Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(to))
        require(Regex("ES-[A-Z0-9-]{1,20}").matches(region))
        val result = request("school_holidays.php?company_id=$companyId&from=$from&to=$to&region=$region", "GET", token, null)
        // The echoed range and region must match the request exactly, so a reply for a different
        // calendar is rejected.
        require(result.optBoolean("ok") && result.optLong("company_id") == companyId && result.optString("from") == from && result.optString("to") == to && result.optString("region") == region) { "No se pudo comprobar el calendario solicitado." }
        return result
    }

    suspend fun planningMutation(token: String, companyId: Long, endpoint: String, body: JSONObject): JSONObject {
        require(endpoint in setOf("school_routes.php", "service_multi.php", "vehicle_tasks.php"))
        // Every mutation must name the same company and carry a non-blank request_key.
        require(body.optLong("company_id") == companyId && body.optString("request_key").isNotBlank()) { "Failed requirement." }
        if (endpoint == "vehicle_tasks.php" && body.optString("action") == "delete") {
            // Deleting a vehicle task needs a positive source_id and a 64-character lowercase hex
            // revision.
            require(body.optLong("source_id") > 0 && Regex("[a-f0-9]{64}").matches(body.optString("expected_revision"))) { "Actualiza el encargo cancelado antes de eliminarlo." }
        }
        val result = request(endpoint, "POST", token, body)
        require(result.optBoolean("ok") && result.optLong("company_id") == companyId) { "No se pudo verificar la operación. Conserva la misma solicitud y actualiza." }
        if (endpoint == "school_routes.php" && body.optString("action") == "delete_route") {
            require(body.optLong("route_id") > 0 && result.optLong("deleted_route_id") == body.optLong("route_id") &&
                listOf("cancelled_count", "preserved_count").all { field -> val value = result.opt(field); value is Int && value >= 0 || value is Long && value >= 0 }) { "No se pudo verificar qué ruta se eliminó. Conserva la operación pendiente y compruébala de nuevo." }
        }
        if (endpoint == "vehicle_tasks.php") {
            if (body.optString("action") == "delete") {
                // Deletes are checked by their own acknowledgement and return early, skipping the
                // record checks below.
                VehicleTaskPlanning.requireDeleteAcknowledgement(result, companyId, body.getLong("source_id"))
                return result
            }
            val record = result.optJSONObject("record")
            // The record must be an open vehicle task: end_time exactly "", a non-blank string
            // revision, and deca_document_id "0".
            require(record != null && record.optLong("id") > 0 && record.optString("service_type") == "vehicle_task" &&
                record.opt("end_time") == "" && record.opt("mobile_revision") is String && record.optString("mobile_revision").isNotBlank() &&
                record.optString("deca_document_id") == "0") { "No se pudo verificar el encargo. Conserva la operación pendiente y compruébala de nuevo." }
            // Any action other than create or cancel is still posted above, then always fails
            // verification here.
            when (body.optString("action")) {
                "create" -> {
                    val requested = body.optJSONObject("record")
                    require(requested != null && record.optString("status") == "confirmed" && requested.optLong("driver_membership_id") > 0) { "No se pudo verificar la asignación del encargo. Conserva la operación pendiente y compruébala de nuevo." }
                    // The server returns driver_membership_id as text, so it is parsed before
                    // comparing. Plates are compared after normalizedPlate. Each requested field
                    // must be non-blank and match the record after trimming, e.g. " 08:00" is
                    // accepted when the record holds "08:00".
                    require(record.optString("driver_membership_id").toLongOrNull() == requested.optLong("driver_membership_id") &&
                        normalizedPlate(requested.optString("vehicle_plate")).isNotEmpty() &&
                        normalizedPlate(record.optString("vehicle_plate")) == normalizedPlate(requested.optString("vehicle_plate")) &&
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

    fun ensureMultiVehiclePricing(token: String, companyId: Long) {
        val capabilities = request("service_multi.php?company_id=$companyId", "GET", token, null)
        // A missing multi_service_version reads as 0, so an older server is rejected.
        require(capabilities.optBoolean("ok") && capabilities.optLong("company_id") == companyId && capabilities.optInt("multi_service_version") >= 2) {
            "Instala la actualización del servidor para guardar precios y cobros independientes por vehículo. No se ha creado el grupo."
        }
    }

    fun confirmMultiWithoutDeca(token: String, companyId: Long, service: PassengerService) {
        // Only services not yet linked to a DeCA document can be confirmed this way.
        require(companyId > 0 && service.id > 0 && service.decaDocumentId <= 0L)
        require(service.mobileRevision.matches(Regex("^[a-f0-9]{64}$")))
        val response = request("mobile_confirm_without_deca.php", "POST", token, JSONObject()
            .put("company_id", companyId).put("source_id", service.id)
            .put("expected_revision", service.mobileRevision))
        requireMultiWithoutDecaAcknowledgement(response, service)
    }

    companion object {
        /**
         * A getter rather than a stored value, so each request reads the current FiscalTestRuntime
         * base.
         */
        val BASE_URL: String get() = FiscalTestRuntime.apiBase
        val ROOT_API_URL: String get() = FiscalTestRuntime.rootApiBase
        val WEB_URL: String get() = FiscalTestRuntime.webBase
    }
}
