/*
 * Talks to the vehicle marketplace's JSON API through HttpURLConnection. Each public call builds a
 * path and fields, passes them to request (JSON) or multipart (photo upload), and both end in
 * send. send checks the HTTP code and the reply's "ok" flag and turns failures into
 * MarketplaceException. Replies are mapped into MarketplaceSession, MarketplacePage and
 * MarketplaceListing values, and photo downloads go through their own connection in photo. Calls
 * that are not GET and not login count as changes, and a change whose reply was lost or unreadable
 * is flagged mutationUncertain. Nothing is kept between calls besides baseUrl.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.MARKETPLACE_MAX_PHOTO_BYTES
import es.rentatec.decatransportes.model.MarketplaceDraft
import es.rentatec.decatransportes.model.MarketplaceFilters
import es.rentatec.decatransportes.model.MarketplaceListing
import es.rentatec.decatransportes.model.MarketplacePage
import es.rentatec.decatransportes.model.MarketplacePhoto
import es.rentatec.decatransportes.model.MarketplaceSession
import es.rentatec.decatransportes.model.marketplacePrice
import es.rentatec.decatransportes.model.safeMarketplacePhotoUrl
import es.rentatec.decatransportes.model.validateMarketplaceWebp
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Default VehicleMarketplaceGateway: the vehicle marketplace API on marketplace.example over https
 * (JSON replies with "ok"; listings are created with a multipart upload of their photos).
 */
class VehicleMarketplaceClient(
    private val baseUrl: String = "https://marketplace.example/api/ventas/"
) : VehicleMarketplaceGateway {

    /**
     * Login sends no session, and its path starts with "login", so it never counts as a change;
     * only the "user" object and a non-blank token are required, and other missing fields fall
     * back to 0 or empty text.
     */
    override fun login(email: String, password: String): MarketplaceSession {
        val json = request("login.php", "POST", null, JSONObject().put("email", email).put("password", password))
        val user = json.optJSONObject("user") ?: throw MarketplaceException("El mercado no devolvió la cuenta.")
        val token = json.optString("token")
        if (token.isBlank()) throw MarketplaceException("El mercado no devolvió la sesión.")
        return MarketplaceSession(
            userId = user.optLong("id"), name = user.optString("name"), email = user.optString("email"),
            token = token, companyId = user.optLong("company_id"), product = user.optString("product"),
            accountId = user.optLong("account_id"), phone = user.optString("phone")
        )
    }

    override fun list(filters: MarketplaceFilters, page: Int): MarketplacePage {
        // Blank filters are dropped and values are URL-encoded, with the page raised to at least
        // 1. For example, query " van " with page 0 and other filters blank gives "q=van&page=1".
        val query = listOf("q" to filters.query.trim(), "type" to filters.type, "province" to filters.province,
            "fuel" to filters.fuel, "page" to page.coerceAtLeast(1).toString())
            .filter { it.second.isNotBlank() }
            .joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, Charsets.UTF_8)}" }
        val json = request("listings.php?$query", "GET", null, null)
        // The page number in the reply wins, and the requested one is used only when "page" is
        // absent; a missing has_more reads as false.
        return MarketplacePage(listings(json.optJSONArray("items")), json.optInt("page", page), json.optBoolean("has_more"))
    }

    override fun mine(session: MarketplaceSession): List<MarketplaceListing> =
        listings(request("mine.php", "GET", session, null).optJSONArray("items"))

    override fun create(session: MarketplaceSession, draft: MarketplaceDraft, photos: List<MarketplacePhoto>): Long {
        val id = multipart("listings.php", session, draftJson(draft), photos).optLong("id")
        // send has already accepted the reply here, so a missing or non-positive id may still mean
        // the listing exists, and it is reported as uncertain.
        if (id <= 0) throw MarketplaceException("El mercado no confirmó el número del anuncio.", mutationUncertain = true)
        return id
    }

    /**
     * With photos, replace_photos is added to the same fields object; an empty, non-null list
     * still takes the multipart path.
     */
    override fun update(session: MarketplaceSession, id: Long, draft: MarketplaceDraft, replacementPhotos: List<MarketplacePhoto>?) {
        val fields = draftJson(draft).put("id", id)
        // Without replacement photos the listing keeps the ones it has.
        if (replacementPhotos == null) request("update.php", "POST", session, fields)
        else multipart("update.php", session, fields.put("replace_photos", true), replacementPhotos)
    }

    override fun delete(session: MarketplaceSession, id: Long) {
        request("delete.php", "POST", session, JSONObject().put("id", id))
    }

    override fun photo(url: String): ByteArray {
        val safe = safeMarketplacePhotoUrl(url) ?: throw MarketplaceException("Dirección de foto no válida.")
        val conn = URL(safe).openConnection() as HttpURLConnection
        // Redirects are not followed, so only the address that passed safeMarketplacePhotoUrl is
        // fetched, and any code other than 200 fails.
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 15_000
        conn.readTimeout = 35_000
        try {
            if (conn.responseCode != 200) throw MarketplaceException("No se pudo descargar la foto (HTTP ${conn.responseCode}).")
            // Reading one byte past the limit shows an oversize photo without reading the rest:
            // with a limit of N, getting N+1 bytes means too large.
            val bytes = conn.inputStream.use { it.readNBytes(MARKETPLACE_MAX_PHOTO_BYTES + 1) }
            if (bytes.isEmpty() || bytes.size > MARKETPLACE_MAX_PHOTO_BYTES) throw MarketplaceException("La foto no tiene un tamaño válido.")
            if (safe.lowercase().endsWith(".webp")) {
                // Only addresses ending in ".webp" are checked by validateMarketplaceWebp, and its
                // failure message is passed on to the user when it has one.
                runCatching { validateMarketplaceWebp(bytes) }.onFailure { throw MarketplaceException(it.message ?: "Imagen WebP no válida.") }
            }
            return bytes
        } catch (e: IOException) {
            throw MarketplaceException("No se pudo descargar la foto. Revisa la conexión.")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Text fields are trimmed. The price goes out as marketplacePrice's plain-string value when
     * that returns one, otherwise as the trimmed text as typed.
     */
    private fun draftJson(draft: MarketplaceDraft): JSONObject = JSONObject()
        .put("type", draft.type).put("title", draft.title.trim())
        .put("price", marketplacePrice(draft.price)?.toPlainString() ?: draft.price.trim())
        .put("brand", draft.brand.trim()).put("model", draft.model.trim()).put("year", draft.year.trim())
        .put("kilometres", draft.kilometres.trim()).put("fuel", draft.fuel.trim())
        .put("transmission", draft.transmission.trim()).put("province", draft.province.trim())
        .put("town", draft.town.trim()).put("description", draft.description.trim())
        .put("seller_name", draft.sellerName.trim()).put("phone", draft.phone.trim())
        .put("whatsapp", draft.whatsapp.trim()).put("email", draft.email.trim())
        .put("allow_calls", draft.allowCalls).put("allow_whatsapp", draft.allowWhatsapp)
        .put("allow_email", draft.allowEmail)

    private fun listings(items: JSONArray?): List<MarketplaceListing> = buildList {
        // A null array gives an empty list, and entries that are not objects are skipped.
        for (i in 0 until (items?.length() ?: 0)) items!!.optJSONObject(i)?.let { add(listing(it)) }
    }

    private fun listing(o: JSONObject): MarketplaceListing {
        val photos = o.optJSONArray("photos") ?: JSONArray()
        // Absent fields get defaults: type "bus", calls and WhatsApp allowed, email not allowed,
        // ids 0.
        return MarketplaceListing(
            id = o.optLong("id"), userId = o.optLong("user_id"), type = o.optString("type", "bus"),
            title = o.optString("title"), price = o.optString("price"), brand = o.optString("brand"),
            model = o.optString("model"), year = o.optString("year"), kilometres = o.optString("kilometres"),
            fuel = o.optString("fuel"), transmission = o.optString("transmission"),
            province = o.optString("province"), town = o.optString("town"),
            description = o.optString("description"), sellerName = o.optString("seller_name"),
            phone = o.optString("phone"), whatsapp = o.optString("whatsapp"), email = o.optString("email"),
            allowCalls = o.optBoolean("allow_calls", true), allowWhatsapp = o.optBoolean("allow_whatsapp", true),
            allowEmail = o.optBoolean("allow_email"),
            // Only photo addresses on the marketplace's upload folder are kept.
            photos = (0 until photos.length()).mapNotNull { safeMarketplacePhotoUrl(photos.optString(it)) },
            createdAt = o.optString("created_at"), ownerCompanyId = o.optLong("owner_company_id"),
            ownerProduct = o.optString("owner_product")
        )
    }

    private fun multipart(path: String, session: MarketplaceSession, fields: JSONObject, photos: List<MarketplacePhoto>): JSONObject {
        // The boundary is built from a random UUID without dashes, so it changes on every upload.
        val boundary = "----RentaTec" + UUID.randomUUID().toString().replace("-", "")
        val body = ByteArrayOutputStream()
        fun part(header: String, content: ByteArray) {
            body.write("--$boundary\r\n$header\r\n\r\n".toByteArray(Charsets.UTF_8))
            body.write(content)
            body.write("\r\n".toByteArray(Charsets.UTF_8))
        }
        // The listing JSON always comes first as part "listing". Photos follow as "photos[]" named
        // foto-1, foto-2 and so on, always with a ".jpg" filename, while the Content-Type comes
        // from photo.mime.
        part("Content-Disposition: form-data; name=\"listing\"\r\nContent-Type: application/json; charset=utf-8",
            fields.toString().toByteArray(Charsets.UTF_8))
        photos.forEachIndexed { index, photo ->
            part("Content-Disposition: form-data; name=\"photos[]\"; filename=\"foto-${index + 1}.jpg\"\r\nContent-Type: ${photo.mime}", photo.bytes)
        }
        // The closing delimiter ends with "--" after the boundary; without it the form is
        // incomplete.
        body.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        return send(path, "POST", session, "multipart/form-data; boundary=$boundary", body.toByteArray())
    }

    private fun request(path: String, method: String, session: MarketplaceSession?, body: JSONObject?): JSONObject =
        send(path, method, session, if (body != null) "application/json; charset=utf-8" else null,
            body?.toString()?.toByteArray(Charsets.UTF_8))

    private fun send(path: String, method: String, session: MarketplaceSession?, contentType: String?, body: ByteArray?): JSONObject {
        // This single rule decides whether lost or unreadable replies can be reported as
        // uncertain.
        val mutation = method != "GET" && !path.startsWith("login")
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.requestMethod = method
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        conn.useCaches = false
        conn.setRequestProperty("Accept", "application/json")
        session?.let { conn.setRequestProperty("Authorization", "Bearer ${it.token}") }
        // sent turns true only after the body is written, or at once when there is none. An
        // IOException while writing a change's body is therefore reported as a plain connection
        // failure.
        var sent = false
        try {
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", contentType)
                conn.outputStream.use { it.write(body) }
            }
            sent = true
            val code = conn.responseCode
            // Success codes read the input stream and others the error stream, capped at 8 MiB by
            // boundedApiText.
            val raw = boundedApiText(if (code in 200..299) conn.inputStream else conn.errorStream, 8 * 1024 * 1024)
            // A blank reply becomes an empty object, which then fails the "ok" check below.
            val json = runCatching { if (raw.isBlank()) JSONObject() else JSONObject(raw) }.getOrElse {
                // A change already sent may have been stored even though the reply is unreadable.
                throw MarketplaceException("El mercado devolvió una respuesta no válida (HTTP $code).", mutation && code in 200..299)
            }
            // A readable reply that is not 2xx or lacks "ok": true fails with the server's message
            // and is not marked uncertain.
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                throw MarketplaceException(json.optString("message").ifBlank { "No se pudo completar la operación (HTTP $code)." })
            }
            return json
        } catch (e: IOException) {
            // Once the request has left, a lost reply leaves the change unknown.
            throw MarketplaceException(
                if (mutation && sent) "Se perdió la respuesta del mercado. Comprueba Mis anuncios antes de repetir." else "No se pudo conectar con el mercado. Revisa la conexión.",
                mutationUncertain = mutation && sent
            )
        } finally {
            // The connection is disconnected on every path, including the exceptions thrown above.
            conn.disconnect()
        }
    }
}
