/*
 * Wraps a JSON-over-HTTP API for account registration and login, billing, and managing a company's
 * drivers, vehicles, trailers and documents. Every public method builds a JSONObject body or a
 * query string and passes it through the single private request helper. That helper opens the
 * connection, attaches the token headers, reads the reply and throws TruckApiException unless the
 * status is 2xx and the body carries ok=true. Login and registration return a TruckSession whose
 * token later calls must pass back, and company-scoped calls also need a companyId. The add,
 * update and block calls for drivers, vehicles and trailers each funnel through one action helper
 * per endpoint.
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
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Has no fields and keeps nothing between calls; each call gets its token, and where needed its
 * companyId, as arguments.
 */
class TruckApiClient {
    fun registerCompany(
        ownerName: String,
        companyName: String,
        taxId: String,
        email: String,
        password: String
    ): TruckSession {
        // Text fields are trimmed and the tax id is upper-cased with Locale.ROOT, so casing does
        // not depend on the machine's locale (for example Turkish dotted i). The password is sent
        // exactly as typed, and accept_legal is always true.
        val response = request("register.php", "POST", null, JSONObject().apply {
            put("owner_name", ownerName.trim())
            put("company_name", companyName.trim())
            put("tax_id", taxId.trim().uppercase(Locale.ROOT))
            put("email", email.trim())
            put("password", password)
            put("accept_legal", true)
            put("device_label", desktopDeviceLabel())
        })
        // getString throws JSONException when the reply has no token, so a registration reply
        // without one fails before any session is built.
        return parseSession(response, response.getString("token"))
    }

    /**
     * The reply to the status action is handed whole to PcBillingCatalog.parse.
     */
    fun billingCatalog(token: String, companyId: Long): PcBillingCatalog = PcBillingCatalog.parse(
        request("billing.php", "POST", token, JSONObject().put("action", "status").put("company_id", companyId))
    )

    fun createCheckoutUrl(token: String, companyId: Long, plan: String): String {
        val response = request("billing.php", "POST", token, JSONObject().apply {
            put("action", "checkout")
            put("company_id", companyId)
            put("plan", plan)
        })
        return response.optString("url").takeIf { it.startsWith("https://") }
            ?: throw TruckApiException("invalid_response", "El servidor no devolvió la página de pago.", 500)
    }

    fun createBillingPortalUrl(token: String, companyId: Long): String {
        val response = request("billing.php", "POST", token, JSONObject().apply {
            put("action", "portal")
            put("company_id", companyId)
        })
        val url = response.optString("url").takeIf { it.startsWith("https://") }
            ?: throw TruckApiException("invalid_response", "El servidor no devolvió el portal de facturación.", 500)
        // Runs only after the https check, so it never receives an empty or non-https url.
        externalSubscriptionManagement(url)
        return url
    }

    fun syncSubscription(token: String, companyId: Long): String {
        val response = request("billing.php", "POST", token, JSONObject().apply {
            put("action", "sync")
            put("company_id", companyId)
        })
        // The server's message is returned when present; the fixed text is only the fallback.
        return response.optString("message", "Estado de la suscripción actualizado.")
    }

    fun login(email: String, password: String): TruckSession {
        val response = request("login.php", "POST", null, JSONObject().apply {
            put("email", email.trim())
            put("password", password)
            put("device_label", desktopDeviceLabel())
        })
        return parseSession(response, response.getString("token"))
    }

    /**
     * Built from the JVM's os.name and user.name properties; an unset property prints as null
     * inside the template.
     */
    private fun desktopDeviceLabel(): String =
        "Windows PC · ${System.getProperty("os.name")} · ${System.getProperty("user.name")}"

    /**
     * Passes null as the fallback token, so the session returned here carries account and
     * companies but no token.
     */
    fun me(token: String): TruckSession = parseSession(request("me.php", "GET", token, null), null)

    fun acceptLegal(token: String, companyId: Long): String {
        val response = request("legal.php", "POST", token, JSONObject().apply {
            put("company_id", companyId)
            put("accept", true)
            put("client_platform", "windows")
        })
        return response.optString("message", "Condiciones aceptadas.")
    }

    /**
     * companyId goes in the query string; a reply without a drivers array yields an empty list
     * through jsonList.
     */
    fun drivers(token: String, companyId: Long): List<TruckDriver> =
        request("drivers.php?company_id=${enc(companyId.toString())}", "GET", token, null)
            .optJSONArray("drivers").jsonList { parseTruckDriver(it) }

    fun addDriver(token: String, companyId: Long, name: String, email: String): TruckActionResult<TruckDriver> =
        driverAction(token, JSONObject().apply {
            put("action", "add")
            put("company_id", companyId)
            put("driver_name", name)
            put("driver_email", email)
        })

    fun updateDriver(token: String, companyId: Long, id: Long, name: String): TruckActionResult<TruckDriver> =
        driverAction(token, JSONObject().apply {
            put("action", "update")
            put("company_id", companyId)
            put("membership_id", id)
            put("driver_name", name)
        })

    fun setDriverActive(token: String, companyId: Long, id: Long, active: Boolean): TruckActionResult<TruckDriver> =
        driverAction(token, JSONObject().apply {
            // active=true maps to unblock and false to block; vehicles and trailers use the same
            // mapping.
            put("action", if (active) "unblock" else "block")
            put("company_id", companyId)
            put("membership_id", id)
        })

    fun regenerateDriverInvite(token: String, companyId: Long, id: Long): TruckActionResult<TruckDriver> =
        driverAction(token, JSONObject().apply {
            put("action", "regenerate_invite")
            put("company_id", companyId)
            put("membership_id", id)
        })

    /**
     * Shared by the four driver mutations. The message falls back to a generic text, and item is
     * null when the reply has no driver object. inviteUrl is kept only when non-blank, so an empty
     * string never reaches the caller.
     */
    private fun driverAction(token: String, body: JSONObject): TruckActionResult<TruckDriver> {
        val response = request("drivers.php", "POST", token, body)
        return TruckActionResult(
            message = response.optString("message", "Operación completada."),
            item = response.optJSONObject("driver")?.let { parseTruckDriver(it) },
            inviteUrl = response.optString("invite_url").takeIf { it.isNotBlank() }
        )
    }

    fun vehicles(token: String, companyId: Long): List<TruckVehicle> =
        request("vehicles.php?company_id=${enc(companyId.toString())}", "GET", token, null)
            .optJSONArray("vehicles").jsonList { parseTruckVehicle(it) }

    fun addVehicle(token: String, companyId: Long, tractor: String, type: String, auth: String, notes: String): TruckActionResult<TruckVehicle> =
        vehicleAction(token, JSONObject().apply {
            put("action", "add")
            put("company_id", companyId)
            put("tractor_plate", tractor)
            put("vehicle_type", type)
            put("transport_authorization", auth)
            put("notes", notes)
        })

    fun updateVehicle(token: String, companyId: Long, id: Long, tractor: String, type: String, auth: String, notes: String): TruckActionResult<TruckVehicle> =
        vehicleAction(token, JSONObject().apply {
            put("action", "update")
            put("company_id", companyId)
            put("vehicle_id", id)
            put("tractor_plate", tractor)
            put("vehicle_type", type)
            put("transport_authorization", auth)
            put("notes", notes)
        })

    fun setVehicleActive(token: String, companyId: Long, id: Long, active: Boolean): TruckActionResult<TruckVehicle> =
        vehicleAction(token, JSONObject().apply {
            put("action", if (active) "unblock" else "block")
            put("company_id", companyId)
            put("vehicle_id", id)
        })

    /**
     * Same shape as driverAction, except that no invite URL is read from vehicle replies.
     */
    private fun vehicleAction(token: String, body: JSONObject): TruckActionResult<TruckVehicle> {
        val response = request("vehicles.php", "POST", token, body)
        return TruckActionResult(
            message = response.optString("message", "Operación completada."),
            item = response.optJSONObject("vehicle")?.let { parseTruckVehicle(it) }
        )
    }

    fun trailers(token: String, companyId: Long): List<TruckTrailer> =
        request("trailers.php?company_id=${enc(companyId.toString())}", "GET", token, null)
            .optJSONArray("trailers").jsonList { parseTruckTrailer(it) }

    fun addTrailer(token: String, companyId: Long, plate: String, type: String, notes: String): TruckActionResult<TruckTrailer> =
        trailerAction(token, JSONObject().apply {
            put("action", "add")
            put("company_id", companyId)
            put("trailer_plate", plate)
            put("trailer_type", type)
            put("notes", notes)
        })

    fun updateTrailer(token: String, companyId: Long, id: Long, plate: String, type: String, notes: String): TruckActionResult<TruckTrailer> =
        trailerAction(token, JSONObject().apply {
            put("action", "update")
            put("company_id", companyId)
            put("trailer_id", id)
            put("trailer_plate", plate)
            put("trailer_type", type)
            put("notes", notes)
        })

    fun setTrailerActive(token: String, companyId: Long, id: Long, active: Boolean): TruckActionResult<TruckTrailer> =
        trailerAction(token, JSONObject().apply {
            put("action", if (active) "unblock" else "block")
            put("company_id", companyId)
            put("trailer_id", id)
        })

    /**
     * Same shape as vehicleAction, reading a trailer object from trailers.php instead.
     */
    private fun trailerAction(token: String, body: JSONObject): TruckActionResult<TruckTrailer> {
        val response = request("trailers.php", "POST", token, body)
        return TruckActionResult(
            message = response.optString("message", "Operación completada."),
            item = response.optJSONObject("trailer")?.let { parseTruckTrailer(it) }
        )
    }


    fun documentsPage(
        token: String,
        companyId: Long,
        offset: Int = 0,
        limit: Int = 100,
        driverId: Long? = null
    ): List<TruckDocument> {
        // Clamps the paging inputs: offset -5 becomes 0, limit 0 becomes 1 and limit 500 becomes
        // 200. The query therefore never asks for more than 200 rows.
        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 200)
        // A null, zero or negative driverId adds no filter; driverId 7 appends
        // &driver_membership_id=7.
        val driverFilter = driverId?.takeIf { it > 0 }?.let { "&driver_membership_id=${enc(it.toString())}" }.orEmpty()
        return request(
            "documents.php?company_id=${enc(companyId.toString())}&limit=$safeLimit&offset=$safeOffset$driverFilter",
            "GET",
            token,
            null
        )
            .optJSONArray("documents").jsonList { parseTruckDocument(it) }
    }

    /**
     * Keeps fetching 200-row pages until one comes back short. With 450 documents the offsets are
     * 0, 200 and 400, and the pages hold 200, 200 and 50 rows, so the third page ends the loop.
     * With exactly 400 documents, a fourth request returns 0 rows and ends it.
     */
    fun documents(token: String, companyId: Long, driverId: Long? = null): List<TruckDocument> {
        val pageSize = 200
        val documents = ArrayList<TruckDocument>()
        var offset = 0
        while (true) {
            val page = documentsPage(token, companyId, offset, pageSize, driverId)
            documents += page
            if (page.size < pageSize) return documents
            offset += page.size
        }
    }

    /**
     * A reply without a document object becomes an invalid_response error rather than a null
     * result.
     */
    fun createDocument(token: String, payload: CreateTruckDocumentRequest): TruckDocument =
        request("create_document.php", "POST", token, payload.toJson()).optJSONObject("document")
            ?.let { parseTruckDocument(it) }
            ?: throw TruckApiException("invalid_response", "El servidor no devolvió el DeCA generado.", 500)

    /**
     * The plate is trimmed and upper-cased with Locale.ROOT before sending. A reply missing the
     * vehicle object makes getJSONObject throw JSONException, not TruckApiException.
     */
    fun addDocumentVehicle(token: String, companyId: Long, plate: String, type: String, authorization: String): TruckVehicle {
        val response = request("document_resources.php", "POST", token, JSONObject().apply {
            put("company_id", companyId)
            put("kind", "vehicle")
            put("plate", plate.trim().uppercase(Locale.ROOT))
            put("vehicle_type", type.trim())
            put("transport_authorization", authorization.trim())
        })
        return parseTruckVehicle(response.getJSONObject("vehicle"))
    }

    /**
     * Same plate normalisation as addDocumentVehicle, but only the plate is sent, with kind
     * trailer.
     */
    fun addDocumentTrailer(token: String, companyId: Long, plate: String): TruckTrailer {
        val response = request("document_resources.php", "POST", token, JSONObject().apply {
            put("company_id", companyId)
            put("kind", "trailer")
            put("plate", plate.trim().uppercase(Locale.ROOT))
        })
        return parseTruckTrailer(response.getJSONObject("trailer"))
    }

    fun logout(token: String) {
        // Sends an empty JSON object so the call goes out as a POST with a body. The reply is
        // discarded, but a failed logout still throws from request.
        request("logout.php", "POST", token, JSONObject())
    }

    /**
     * The account object is required. The companies array may be missing, in which case the
     * session gets an empty list.
     */
    private fun parseSession(json: JSONObject, fallbackToken: String?): TruckSession {
        val account = json.optJSONObject("account")
            ?: throw TruckApiException("invalid_response", "Respuesta de sesión no válida.", 500)
        return TruckSession(
            token = fallbackToken,
            account = parseTruckAccount(account),
            companies = json.optJSONArray("companies").jsonList { parseTruckCompany(it) }
        )
    }

    /**
     * A null array gives an empty list. Entries that are not JSON objects are skipped, so the
     * result can be shorter than array.length().
     */
    private fun <T> JSONArray?.jsonList(transform: (JSONObject) -> T): List<T> =
        buildList {
            val array = this@jsonList ?: return@buildList
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { add(transform(it)) }
            }
        }

    /**
     * URL-encodes in UTF-8 for query-string values; here only numeric ids pass through it.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    private fun request(path: String, method: String, token: String?, body: JSONObject?): JSONObject {
        // The full URL comes from vultorApiRoute, given BASE_URL, the endpoint path including any
        // query string, and the fixed argument mercancias.
        val connection = (URL(vultorApiRoute(BASE_URL, path, "mercancias")).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Waits up to 15 seconds to connect and 40 seconds on each read.
            connectTimeout = 15_000
            readTimeout = 40_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "TruckClient-Windows/1")
            // A null or blank token sends no auth headers. Otherwise the token goes in both the
            // custom header and a Bearer Authorization header.
            if (!token.isNullOrBlank()) {
                setRequestProperty("X-DeCATruck-Token", token)
                setRequestProperty("Authorization", "Bearer $token")
            }
            // doOutput must be set before the output stream is opened below. GET calls pass a null
            // body and never open it.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        return try {
            body?.let { payload ->
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(payload.toString()) }
            }
            // Reading responseCode completes the exchange. Non-2xx replies are read from
            // errorStream, which can be null, and a null stream ends up as an empty string.
            val status = connection.responseCode
            val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            // A blank body parses as an empty object, which then fails the ok check below. Only
            // non-blank text that is not valid JSON reaches getOrElse.
            val json = runCatching { if (raw.isBlank()) JSONObject() else JSONObject(raw) }
                .getOrElse {
                    // Picks the error text in order: HTTP 404 first, then a body starting with <
                    // (an HTML page), otherwise a generic message naming the status.
                    val message = when {
                        status == 404 -> "Falta actualizar la API de DeCa Mercancías en el servidor (HTTP 404). La web puede seguir funcionando aunque el endpoint del programa de PC todavía no esté instalado."
                        raw.trimStart().startsWith("<") -> "El servidor respondió con una página web en lugar de JSON (HTTP $status). Hay que actualizar la API de DeCa Mercancías; no es un problema de la contraseña ni hace falta tocar la base de datos a ciegas."
                        else -> "La API de DeCa Mercancías devolvió una respuesta no válida (HTTP $status)."
                    }
                    throw TruckApiException(
                        code = "invalid_response",
                        message = message,
                        status = status
                    )
                }
            // Success needs both a 2xx status and ok=true in the body. A 200 reply without ok, or
            // an empty 200, still throws, using the body's code and message or the server_error
            // defaults.
            if (status !in 200..299 || !json.optBoolean("ok", false)) {
                throw TruckApiException(
                    json.optString("code", "server_error"),
                    json.optString("message", "No se pudo completar la operación."),
                    status
                )
            }
            json
        } finally {
            // Runs after a successful return and after every thrown error alike.
            connection.disconnect()
        }
    }

    companion object {
        /**
         * Root that request resolves every endpoint path against, through vultorApiRoute.
         */
        const val BASE_URL = "https://transport.example/decatruck/api/"
        const val COMPANY_REGISTRATION_URL =
            "https://wa.me/34600000000?text=Hola%2C%20necesito%20informaci%C3%B3n%20para%20registrar%20mi%20empresa%20en%20DeCATruck%20Mercanc%C3%ADas%20de%20Ejemplo."
        const val SUPPORT_WHATSAPP_URL =
            "https://wa.me/34600000000?text=Hola%2C%20necesito%20ayuda%20con%20DeCATruck%20Mercanc%C3%ADas%20de%20Ejemplo."
        const val TERMS_URL = "https://transport.example/terms.html"
        const val PRIVACY_URL = "https://transport.example/privacy_policy.html"
    }
}
