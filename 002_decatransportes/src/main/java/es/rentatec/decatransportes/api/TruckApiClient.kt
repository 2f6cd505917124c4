/*
 * Client for a JSON-over-HTTPS backend covering registration and login, billing links, legal
 * acceptance, and managing drivers, vehicles, trailers and documents for a company. Every public
 * call builds either a JSONObject body or a query string and goes through request. That function
 * opens one HttpURLConnection, sends the token in two headers, and returns the parsed object only
 * when the status is 2xx and the body has ok set to true; otherwise it throws TruckApiException.
 * Session responses go to parseSession, and list responses go to jsonList with the matching model
 * parser. The client keeps no state between calls, so the caller must supply the token and company
 * id to each authenticated method.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.CreateTruckDocumentRequest
import es.rentatec.decatransportes.model.TruckActionResult
import es.rentatec.decatransportes.model.TruckDocument
import es.rentatec.decatransportes.model.TruckDriver
import es.rentatec.decatransportes.model.TruckSession
import es.rentatec.decatransportes.model.TruckTrailer
import es.rentatec.decatransportes.model.TruckVehicle
import es.rentatec.decatransportes.model.parseTruckAccount
import es.rentatec.decatransportes.model.parseTruckCompany
import es.rentatec.decatransportes.model.parseTruckDocument
import es.rentatec.decatransportes.model.parseTruckDriver
import es.rentatec.decatransportes.model.parseTruckTrailer
import es.rentatec.decatransportes.model.parseTruckVehicle
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each method blocks the calling thread for the whole network round trip, which can take up to the
 * connect and read timeouts set in request.
 */
class TruckApiClient {
    fun registerCompany(
        ownerName: String,
        companyName: String,
        taxId: String,
        email: String,
        password: String,
    ): TruckSession {
        val body = JSONObject().apply {
            put("owner_name", ownerName.trim())
            put("company_name", companyName.trim())
            // Only the tax id is upper-cased, so " b12345678 " is sent as "B12345678". Email is
            // trimmed but keeps its case, and the password is sent exactly as typed, spaces
            // included.
            put("tax_id", taxId.trim().uppercase())
            put("email", email.trim())
            put("password", password)
            // Registration always declares the legal terms accepted; there is no parameter to send
            // false.
            put("accept_legal", true)
            put("device_label", desktopDeviceLabel())
        }
        val json = request("register.php", "POST", null, body)
        // getString throws JSONException when the response lacks a token, and that exception
        // reaches the caller unwrapped rather than as TruckApiException.
        return parseSession(json, json.getString("token"))
    }

    fun createCheckoutUrl(token: String, companyId: Long, plan: String): String {
        val body = JSONObject().apply {
            put("action", "checkout")
            put("company_id", companyId)
            put("plan", plan)
        }
        val json = request("billing.php", "POST", token, body)
        // Only an https URL is accepted. A missing, blank or plain-http url field becomes
        // invalid_response with a status of 500 set here, not taken from the server.
        return json.optString("url").takeIf { it.startsWith("https://") }
            ?: throw TruckApiException("invalid_response", "El servidor no devolvió la página de pago.", 500)
    }

    fun createBillingPortalUrl(token: String, companyId: Long): String {
        val body = JSONObject().apply {
            put("action", "portal")
            put("company_id", companyId)
        }
        val json = request("billing.php", "POST", token, body)
        return json.optString("url").takeIf { it.startsWith("https://") }
            ?: throw TruckApiException("invalid_response", "El servidor no devolvió el portal de facturación.", 500)
    }

    fun syncSubscription(token: String, companyId: Long): String {
        val body = JSONObject().apply {
            put("action", "sync")
            put("company_id", companyId)
        }
        val json = request("billing.php", "POST", token, body)
        // Falls back to a fixed confirmation text when the server sends no message field.
        return json.optString("message", "Estado de la suscripción actualizado.")
    }

    fun login(email: String, password: String): TruckSession {
        val body = JSONObject().apply {
            put("email", email.trim())
            put("password", password)
            put("device_label", desktopDeviceLabel())
        }
        val json = request("login.php", "POST", null, body)
        return parseSession(json, json.getString("token"))
    }

    private fun desktopDeviceLabel(): String {
        val os = System.getProperty("os.name")
        val user = System.getProperty("user.name")
        return "Windows PC · $os · $user"
    }

    /**
     * Passes a null token to parseSession, so the returned session carries no token even though
     * one was used for the call.
     */
    fun me(token: String): TruckSession = parseSession(request("me.php", "GET", token, null), null)

    fun acceptLegal(token: String, companyId: Long): String {
        val body = JSONObject().apply {
            put("company_id", companyId)
            put("accept", true)
            put("client_platform", "windows")
        }
        return request("legal.php", "POST", token, body).optString("message", "Condiciones aceptadas.")
    }

    fun drivers(token: String, companyId: Long): List<TruckDriver> {
        // The numeric id goes through enc for uniformity; a Long's digits and minus sign come out
        // unchanged.
        val json = request("drivers.php?company_id=${enc(companyId.toString())}", "GET", token, null)
        return json.optJSONArray("drivers").jsonList { parseTruckDriver(it) }
    }

    fun addDriver(token: String, companyId: Long, name: String, email: String): TruckActionResult<TruckDriver> {
        val body = JSONObject().apply {
            put("action", "add")
            put("company_id", companyId)
            put("driver_name", name)
            put("driver_email", email)
        }
        return driverAction(token, body)
    }

    fun updateDriver(token: String, companyId: Long, id: Long, name: String): TruckActionResult<TruckDriver> {
        val body = JSONObject().apply {
            put("action", "update")
            put("company_id", companyId)
            put("membership_id", id)
            put("driver_name", name)
        }
        return driverAction(token, body)
    }

    fun setDriverActive(token: String, companyId: Long, id: Long, active: Boolean): TruckActionResult<TruckDriver> {
        val body = JSONObject().apply {
            // The boolean maps to the server's verbs: true sends "unblock" and false sends
            // "block". The vehicle and trailer variants use the same mapping.
            put("action", if (active) "unblock" else "block")
            put("company_id", companyId)
            put("membership_id", id)
        }
        return driverAction(token, body)
    }

    fun regenerateDriverInvite(token: String, companyId: Long, id: Long): TruckActionResult<TruckDriver> {
        val body = JSONObject().apply {
            put("action", "regenerate_invite")
            put("company_id", companyId)
            put("membership_id", id)
        }
        return driverAction(token, body)
    }

    /**
     * Shared by all four driver mutations. Only drivers get the extra invite_url, and a blank
     * value is turned into null so callers can test for presence.
     */
    private fun driverAction(token: String, body: JSONObject): TruckActionResult<TruckDriver> {
        val json = request("drivers.php", "POST", token, body)
        return TruckActionResult(
            json.optString("message", "Operación completada."),
            json.optJSONObject("driver")?.let(::parseTruckDriver),
            json.optString("invite_url").takeIf { it.isNotBlank() },
        )
    }

    fun vehicles(token: String, companyId: Long): List<TruckVehicle> {
        val json = request("vehicles.php?company_id=${enc(companyId.toString())}", "GET", token, null)
        return json.optJSONArray("vehicles").jsonList { parseTruckVehicle(it) }
    }

    fun addVehicle(token: String, companyId: Long, tractor: String, type: String, auth: String, notes: String): TruckActionResult<TruckVehicle> {
        val body = JSONObject().apply {
            put("action", "add")
            put("company_id", companyId)
            put("tractor_plate", tractor)
            put("vehicle_type", type)
            put("transport_authorization", auth)
            put("notes", notes)
        }
        return vehicleAction(token, body)
    }

    fun updateVehicle(token: String, companyId: Long, id: Long, tractor: String, type: String, auth: String, notes: String): TruckActionResult<TruckVehicle> {
        val body = JSONObject().apply {
            put("action", "update")
            put("company_id", companyId)
            put("vehicle_id", id)
            put("tractor_plate", tractor)
            put("vehicle_type", type)
            put("transport_authorization", auth)
            put("notes", notes)
        }
        return vehicleAction(token, body)
    }

    fun setVehicleActive(token: String, companyId: Long, id: Long, active: Boolean): TruckActionResult<TruckVehicle> {
        val body = JSONObject().apply {
            put("action", if (active) "unblock" else "block")
            put("company_id", companyId)
            put("vehicle_id", id)
        }
        return vehicleAction(token, body)
    }

    private fun vehicleAction(token: String, body: JSONObject): TruckActionResult<TruckVehicle> {
        val json = request("vehicles.php", "POST", token, body)
        // Unlike driverAction, this result has no invite link; the driver entity is null when the
        // server omits the vehicle object.
        return TruckActionResult(json.optString("message", "Operación completada."), json.optJSONObject("vehicle")?.let(::parseTruckVehicle))
    }

    fun trailers(token: String, companyId: Long): List<TruckTrailer> {
        val json = request("trailers.php?company_id=${enc(companyId.toString())}", "GET", token, null)
        return json.optJSONArray("trailers").jsonList { parseTruckTrailer(it) }
    }

    fun addTrailer(token: String, companyId: Long, plate: String, type: String, notes: String): TruckActionResult<TruckTrailer> {
        val body = JSONObject().apply {
            put("action", "add")
            put("company_id", companyId)
            put("trailer_plate", plate)
            put("trailer_type", type)
            put("notes", notes)
        }
        return trailerAction(token, body)
    }

    fun updateTrailer(token: String, companyId: Long, id: Long, plate: String, type: String, notes: String): TruckActionResult<TruckTrailer> {
        val body = JSONObject().apply {
            put("action", "update")
            put("company_id", companyId)
            put("trailer_id", id)
            put("trailer_plate", plate)
            put("trailer_type", type)
            put("notes", notes)
        }
        return trailerAction(token, body)
    }

    fun setTrailerActive(token: String, companyId: Long, id: Long, active: Boolean): TruckActionResult<TruckTrailer> {
        val body = JSONObject().apply {
            put("action", if (active) "unblock" else "block")
            put("company_id", companyId)
            put("trailer_id", id)
        }
        return trailerAction(token, body)
    }

    private fun trailerAction(token: String, body: JSONObject): TruckActionResult<TruckTrailer> {
        val json = request("trailers.php", "POST", token, body)
        return TruckActionResult(json.optString("message", "Operación completada."), json.optJSONObject("trailer")?.let(::parseTruckTrailer))
    }

    /**
     * Devuelve una página de DeCAs. El offset no baja de 0 y el límite se ajusta a 1..200;
     * si se indica un conductor válido (> 0) se filtra por él.
     */
    fun documentsPage(token: String, companyId: Long, offset: Int = 0, limit: Int = 100, driverId: Long? = null): List<TruckDocument> {
        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 200)
        // A driverId of null, 0 or any negative value adds no filter. A driverId of 42 appends
        // "&driver_membership_id=42".
        val driverFilter = driverId?.takeIf { it > 0L }?.let { "&driver_membership_id=${enc(it.toString())}" }.orEmpty()
        // Example: offset -5 and limit 500 become offset=0 and limit=200 in the query; limit 0
        // becomes 1.
        val json = request("documents.php?company_id=${enc(companyId.toString())}&limit=$safeLimit&offset=$safeOffset$driverFilter", "GET", token, null)
        return json.optJSONArray("documents").jsonList { parseTruckDocument(it) }
    }

    // Recorre todas las páginas hasta recibir una incompleta.
    fun documents(token: String, companyId: Long, driverId: Long? = null): List<TruckDocument> {
        // Each page is requested with the maximum size that documentsPage allows, so a larger
        // value here would be cut to 200 anyway.
        val all = mutableListOf<TruckDocument>()
        val pageSize = 200
        var offset = 0
        while (true) {
            val page = documentsPage(token, companyId, offset, pageSize, driverId)
            all += page
            // A short page ends the loop. For 450 documents the pages are 200, 200 and 50, which
            // takes three requests. For exactly 400 it takes a third request that returns 0 items.
            if (page.size < pageSize) break
            offset += page.size
        }
        return all
    }

    fun createDocument(token: String, payload: CreateTruckDocumentRequest): TruckDocument {
        // The request body comes entirely from the payload's toJson; nothing is trimmed or checked
        // here.
        val json = request("create_document.php", "POST", token, payload.toJson())
        // A successful response without a document object is treated as invalid_response with a
        // locally set status of 500.
        return json.optJSONObject("document")?.let(::parseTruckDocument)
            ?: throw TruckApiException("invalid_response", "El servidor no devolvió el DeCA generado.", 500)
    }

    fun logout(token: String) {
        // Sends an empty JSON object rather than no body, so this is a POST with a content type
        // and "{}". The response content is ignored once request has checked ok.
        request("logout.php", "POST", token, JSONObject())
    }

    private fun parseSession(json: JSONObject, token: String?): TruckSession {
        // An account object is required; companies may be absent, and then the session gets an
        // empty company list.
        val account = json.optJSONObject("account") ?: throw TruckApiException("invalid_response", "Respuesta de sesión no válida.", 500)
        return TruckSession(token, parseTruckAccount(account), json.optJSONArray("companies").jsonList { parseTruckCompany(it) })
    }

    private fun <T> JSONArray?.jsonList(parser: (JSONObject) -> T): List<T> {
        // A missing array yields an empty list instead of an error.
        val array = this ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                // Entries that are not objects are skipped silently: [{...}, 5, {...}] produces
                // two items.
                val item = array.optJSONObject(index) ?: continue
                add(parser(item))
            }
        }
    }

    /**
     * URLEncoder form encoding in UTF-8, used only for query-string values.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    private fun request(path: String, method: String, token: String?, body: JSONObject?): JSONObject {
        // The path may already contain a query string; it is appended directly to BASE_URL.
        val connection = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Timeouts are in milliseconds: 15 s to connect and 40 s to read.
            connectTimeout = 15_000
            readTimeout = 40_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "RentaTec-Windows/1")
            // A blank or null token sends no auth headers, which is how register and login call
            // this function. Otherwise the same token goes in both headers.
            if (!token.isNullOrBlank()) {
                setRequestProperty("X-DeCATruck-Token", token)
                setRequestProperty("Authorization", "Bearer $token")
            }
            // doOutput must be set before the output stream is opened, or writing the body fails.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                // Writing the body sends the request. Network IOExceptions here or from
                // responseCode propagate as they are, not as TruckApiException.
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
            }
            val code = connection.responseCode
            // Non-2xx bodies are read from errorStream, which can be null; both null and empty
            // become an empty string.
            val raw = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            // A blank body parses to an empty object, which then fails the ok check below with
            // code server_error. Text that is not a JSON object, including a top-level array, ends
            // up in getOrElse.
            val json = runCatching { if (raw.isBlank()) JSONObject() else JSONObject(raw) }
                .getOrElse {
                    // The exception is thrown from getOrElse, outside runCatching, so it is not
                    // swallowed. The 404 case comes first, so an HTML 404 page gets the 404
                    // message.
                    val detail = when {
                        code == 404 -> "Falta actualizar la API de DeCa Mercancías en el servidor (HTTP 404). La web puede seguir funcionando aunque el endpoint del programa de PC todavía no esté instalado."
                        // A body starting with "<" after leading whitespace is treated as an HTML
                        // page rather than JSON.
                        raw.trimStart().startsWith("<") -> "El servidor respondió con una página web en lugar de JSON (HTTP $code). Hay que actualizar la API de DeCa Mercancías; no es un problema de la contraseña ni hace falta tocar la base de datos a ciegas."
                        else -> "La API de DeCa Mercancías devolvió una respuesta no válida (HTTP $code)."
                    }
                    throw TruckApiException("invalid_response", detail, code)
                }
            // Both conditions must hold: a 200 with ok false still throws, using the server's code
            // and message or the defaults.
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                throw TruckApiException(
                    json.optString("code", "server_error"),
                    json.optString("message", "No se pudo completar la operación."),
                    code,
                )
            }
            return json
        } finally {
            // The connection is disconnected on every path, including parse and server errors.
            connection.disconnect()
        }
    }

    /**
     * Fixed endpoints and public page links. BASE_URL must end with a slash because request
     * concatenates relative paths onto it.
     */
    companion object {
        const val BASE_URL = "https://transport-portal.example/decatruck/api/"
        const val TERMS_URL = "https://transport-portal.example/terms.html"
        const val PRIVACY_URL = "https://transport-portal.example/privacy_policy.html"
        const val SUPPORT_WHATSAPP_URL = "https://wa.me/34600000000?text=Hola%2C%20necesito%20ayuda%20con%20DeCATruck%20Mercanc%C3%ADas%20de%20RentaTec."
        const val COMPANY_REGISTRATION_URL = "https://wa.me/34600000000?text=Hola%2C%20necesito%20informaci%C3%B3n%20para%20registrar%20mi%20empresa%20en%20DeCATruck%20Mercanc%C3%ADas%20de%20RentaTec."
    }
}
