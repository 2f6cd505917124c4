package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.DriverActionResult
import es.rentatec.decatransportes.model.PassengerBillingData
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.model.parseDriver
import java.net.URLEncoder
import java.util.Base64
import kotlin.text.Charsets
import kotlin.text.Regex
import org.json.JSONArray
import org.json.JSONObject

class DecaApiClient {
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
                // The tax ID is trimmed and upper-cased, so "b12345678 " is sent as "B12345678".
                // The password is sent exactly as typed, never trimmed.
                put("tax_id", taxId.trim().uppercase())
                put("email", email.trim())
                put("password", password)
                put("accept_terms", true)
                put("device_label", desktopDeviceLabel())
            }
        )
        // getString throws if the response has no "token", so a registration without a session
        // token fails here.
        return parseSession(data, data.getString("token"))
    }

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
        // If the server sends no "message", this default text is returned.
        return body.optString("message", "Estado de la suscripción actualizado.")
    }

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
        // The token is read from the response body only on login and register; here null is passed
        // in its place.
        return parseSession(request("me.php", method = "GET", token = token, body = null), token = null)
    }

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

    fun drivers(token: String, companyId: Long): List<DriverAccess> {
        // A Long's text is only digits and an optional minus sign, so encoding leaves it
        // unchanged: 42 stays "42".
        val query = URLEncoder.encode(companyId.toString(), Charsets.UTF_8.name())
        val body = request("drivers.php?company_id=$query", method = "GET", token = token, body = null)
        // A missing "drivers" array yields an empty list. Entries that are not JSON objects are
        // skipped rather than failing the whole list.
        val array = body.optJSONArray("drivers") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let { add(it.parseDriver()) }
            }
        }
    }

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
            // The capability check runs before any update is posted, so when it fails nothing is
            // sent: the new name and DNI are dropped along with the e-mail.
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
            // Leaving driver_email out when unchanged means the update posts only name and DNI for
            // the e-mail field's owner, so the stored address is not resent.
            if (emailChanged) put("driver_email", email)
        })
    }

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

    private fun driverAction(token: String, body: JSONObject): DriverActionResult {
        val json = request("drivers.php", method = "POST", token = token, body = body)
        return DriverActionResult(
            message = json.optString("message", "Operación completada."),
            inviteUrl = json.optString("invite_url").takeIf(String::isNotBlank),
            driver = json.optJSONObject("driver")?.parseDriver()
        )
    }

    fun fiscalSetup(token: String, companyId: Long, issuerTaxId: String): FiscalSetupAccess {
        // A blank token fails with IllegalArgumentException before any request. The lambda
        // captures the token for every later fiscal call.
        require(token.isNotBlank()) { "Inicia sesión antes de configurar la facturación." }
        return fiscalSetupAccess(companyId, issuerTaxId) { path, method, body ->
            request(path, method, token, body)
        }
    }

    fun invoiceData(token: String, companyId: Long): PassengerBillingData {
        val query = URLEncoder.encode(companyId.toString(), Charsets.UTF_8.name())
        val body = request("billing_company.php?company_id=$query", method = "GET", token = token, body = null)
        return parseBillingData(body, companyId)
    }

    internal fun faceStatus(
        token: String,
        companyId: Long,
        invoiceId: Long
    ): FaceGuardStatus {
        // The 2,800,000-byte limit is larger than the other face calls' 64,000 and exceeds the
        // Base64 size of the largest response faceRecordResponse accepts.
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
        // Only 64 lowercase hex characters pass (32 bytes, the length of a SHA-256 digest).
        // Uppercase hex or a "0x" prefix is rejected, because matches() tests the whole string.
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
        // org.json's getBoolean also accepts the strings "true" and "false", so this check insists
        // on a real JSON boolean before reading it.
        require(body.opt("claimed") is Boolean) { "No se pudo confirmar el inicio del envío." }
        return body.getBoolean("claimed")
    }

    internal fun faceRecordResponse(
        token: String, companyId: Long, invoiceId: Long,
        signedHash: String, capability: String, response: ByteArray
    ) {
        require(Regex("[0-9a-f]{64}").matches(signedHash))
        require(Regex("[0-9a-f]{64}").matches(capability))
        // The upper bound is 2,000,000 raw bytes, which becomes 2,666,668 Base64 characters in the
        // body. An empty response is rejected.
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
        // Both conditions must hold: "recorded" must be the boolean true (a string "true" fails),
        // and the server's digest must match the local digest of the same bytes.
        val confirmed = body.opt("recorded") == true &&
            body.optString("response_sha256") == FaceGuardContracts.hash(response)
        require(confirmed) {
            "No se pudo confirmar el guardado de la respuesta. No reenvíes la factura."
        }
    }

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
        // Recovery also requires evidence_unverified to be true. No capability is sent here,
        // unlike faceRecordResponse.
        val confirmed = body.opt("recorded") == true && body.opt("evidence_unverified") == true &&
            body.optString("response_sha256") == FaceGuardContracts.hash(response)
        require(confirmed) { "No se pudo confirmar la recuperación. No reenvíes la factura." }
    }

}
