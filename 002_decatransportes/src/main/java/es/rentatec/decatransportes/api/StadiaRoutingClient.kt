/*
 * Turns two free-text addresses into a road distance and travel time. Each address is geocoded
 * with the Stadia Maps search endpoint, and the two points are then posted to its routing endpoint
 * with bus costing. route checks for an API key first, geocodes origin then destination, and
 * requests the outbound leg plus, if asked, a reverse leg. All HTTP goes through request, which
 * turns non-2xx responses and unparsable bodies into StadiaException. The key is searched for in
 * this order: environment variable, JVM property, the APPDATA key file, then the home-directory
 * key file.
 */
package es.rentatec.decatransportes.api

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

object StadiaRoutingClient {

    class StadiaException(message: String) : Exception(message)

    data class RoundTrip(
        val outbound: Leg,
        val inbound: Leg?,
    ) {
        /**
         * A one-way trip has a null inbound leg that adds 0, so an outbound leg of 12.5 km alone
         * gives 12.5.
         */
        val totalKm: Double get() = outbound.km + (inbound?.km ?: 0.0)
        val totalSeconds: Long get() = outbound.seconds + (inbound?.seconds ?: 0)
    }

    data class Leg(val km: Double, val seconds: Long)

    data class Point(val lat: Double, val lon: Double)

    val isConfigured: Boolean
        get() = apiKey().isNotBlank()

    /**
     * Follows the same order as apiKey, but a key file is named whenever it exists, even if it is
     * blank. When nothing is found, the hint points at the APPDATA file as the place to create it.
     */
    fun keyLocationHint(): String =
        when {
            System.getenv("STADIA_API_KEY").orEmpty().isNotBlank() -> "variable STADIA_API_KEY"
            System.getProperty("rentatec.stadiaApiKey").orEmpty().isNotBlank() -> "propiedad JVM"
            appDataKeyFile().isFile -> appDataKeyFile().absolutePath
            homeKeyFile().isFile -> homeKeyFile().absolutePath
            else -> appDataKeyFile().absolutePath
        }

    fun route(origin: String, destination: String, includeReturn: Boolean): RoundTrip {
        // The key is read again on every call, so a key file written while the program runs is
        // used by the next route.
        val apiKey = apiKey()
        if (apiKey.isBlank()) {
            throw StadiaException(
                "Falta configurar la API Key de Stadia Maps. Guárdala en ${keyLocationHint()} y reinicia RentaTec."
            )
        }

        // Origin is geocoded first, so a blank or unknown origin fails before any request is made
        // for the destination.
        val from = geocode(origin, apiKey)
        val to = geocode(destination, apiKey)
        val outbound = leg(from, to, apiKey)
        // The return leg is its own request from destination to origin, so its distance and time
        // can differ from the outbound leg.
        val inbound = if (includeReturn) leg(to, from, apiKey) else null
        return RoundTrip(outbound, inbound)
    }

    private fun geocode(address: String, apiKey: String): Point {
        if (address.isBlank()) throw StadiaException("Indica origen y destino antes de calcular la ruta.")
        // The query uses size=1 and reads only features[0], so the service's single best match is
        // used without choosing among several.
        val text = URLEncoder.encode(address.trim(), StandardCharsets.UTF_8)
        val url = URL(
            "https://api.stadiamaps.com/geocoding/v1/search" +
                "?text=$text&size=1&api_key=${URLEncoder.encode(apiKey, StandardCharsets.UTF_8)}"
        )
        val json = request(url, method = "GET", body = null)
        val features = json.optJSONArray("features")
        if (features == null || features.length() == 0) {
            throw StadiaException("No se ha encontrado la dirección: $address")
        }

        val first = features.optJSONObject(0)
            ?: throw StadiaException("No se ha podido interpretar la dirección: $address")
        val coordinates = first.optJSONObject("geometry")?.optJSONArray("coordinates")
            ?: throw StadiaException("Stadia no devolvió coordenadas para: $address")
        if (coordinates.length() < 2) throw StadiaException("Coordenadas incompletas para: $address")
        // GeoJSON coordinates are ordered [lon, lat]
        return Point(lat = coordinates.optDouble(1), lon = coordinates.optDouble(0))
    }

    private fun leg(origin: Point, destination: Point, apiKey: String): Leg {
        val payload = JSONObject().apply {
            put("locations", JSONArray().apply {
                put(JSONObject().apply {
                    put("lat", origin.lat)
                    put("lon", origin.lon)
                    put("type", "break")
                })
                put(JSONObject().apply {
                    put("lat", destination.lat)
                    put("lon", destination.lon)
                    put("type", "break")
                })
            })
            put("costing", "bus")
            put("units", "kilometers")
            put("language", "es-ES")
        }

        val url = URL(
            "https://api.stadiamaps.com/route/v1" +
                "?api_key=${URLEncoder.encode(apiKey, StandardCharsets.UTF_8)}"
        )
        val summary = request(url, method = "POST", body = payload.toString())
            .optJSONObject("trip")
            ?.optJSONObject("summary")
            ?: throw StadiaException("Stadia no devolvió el resumen de la ruta.")

        // A missing length becomes NaN and is rejected below. A missing time becomes -1, which is
        // clamped to 0, so the leg reports zero seconds instead of failing.
        val km = summary.optDouble("length", Double.NaN)
        val seconds = summary.optLong("time", -1)
        if (!km.isFinite() || km <= 0.0) throw StadiaException("Stadia devolvió una distancia no válida.")
        return Leg(km = km, seconds = seconds.coerceAtLeast(0))
    }

    private fun request(url: URL, method: String, body: String?): JSONObject {
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Timeouts are in milliseconds: 10 s to connect and 20 s to read.
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/json")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            if (body != null) {
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }

            val status = connection.responseCode
            // If errorStream is null, the payload becomes empty and the fallback text is used. For
            // example, a 401 with no body gives "Error de Stadia Maps (401).".
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val payload = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                val message = runCatching { JSONObject(payload).optString("message") }.getOrNull().orEmpty()
                throw StadiaException(message.ifBlank { "Error de Stadia Maps ($status)." })
            }
            // A 2xx body that is not a JSON object is reported as StadiaException, not as the
            // parser's own exception.
            return runCatching { JSONObject(payload) }
                .getOrElse { throw StadiaException("Respuesta inválida de Stadia Maps.") }
        } finally {
            // Runs both after success and after any exception thrown above.
            connection.disconnect()
        }
    }

    private fun apiKey(): String {
        // Values are trimmed, and a blank value falls through to the next source.
        System.getenv("STADIA_API_KEY").orEmpty().trim().takeIf { it.isNotBlank() }?.let { return it }
        System.getProperty("rentatec.stadiaApiKey").orEmpty().trim().takeIf { it.isNotBlank() }?.let { return it }

        return listOf(appDataKeyFile(), homeKeyFile())
            .firstNotNullOfOrNull { file ->
                runCatching {
                    // A file that cannot be read is skipped in favour of the next one. If no
                    // source yields a key, the result is an empty string, which isConfigured
                    // reports as not configured.
                    if (file.isFile) file.readText(Charsets.UTF_8).trim().takeIf { it.isNotBlank() } else null
                }.getOrNull()
            }
            .orEmpty()
    }

    private fun appDataKeyFile(): File {
        // Without APPDATA, the path is built from user.home plus AppData/Roaming, so the file name
        // and location have the same shape on every system.
        val appData = System.getenv("APPDATA").orEmpty().ifBlank {
            File(System.getProperty("user.home"), "AppData/Roaming").absolutePath
        }
        return File(File(appData, "RentaTec"), "stadia_api_key.txt")
    }

    private fun homeKeyFile(): File =
        File(File(System.getProperty("user.home"), ".rentatec"), "stadia_api_key.txt")
}
