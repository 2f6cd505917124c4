/*
 * Turns coordinates into a street address over HTTP, one request at a time. A single mutex
 * serializes every call and guards the shared cache and rate-limit timestamp. A fresh cached
 * result returns at once; otherwise the call waits for the next allowed slot, fetches at most 64
 * KiB of JSON and caches the parsed result.
 */
package es.rentatec.decatransportes.ui

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object FleetStreetLookup {
    private val mutex = Mutex()

    private data class Cached(val text: String?, val until: Long)

    private val cache = LinkedHashMap<String, Cached>()

    // Earliest time the next reverse-geocoding request may be sent.
    private var nextRequest = 0L

    suspend fun address(latitude: Double, longitude: Double): String? = withContext(Dispatchers.IO) { mutex.withLock {
        // Six-decimal rounding forms the key, so 40.4168001 and 40.4168004 share one entry;
        // Locale.ROOT keeps a dot as the decimal separator.
        val key = "%.6f,%.6f".format(Locale.ROOT, latitude, longitude)
        val now = System.currentTimeMillis()
        cache[key]?.let { if (it.until > now) return@withLock it.text }
        // Waits only for what remains of the 1.2 s spacing; a past timestamp gives zero.
        delay((nextRequest - now).coerceAtLeast(0))
        ensureActive()
        val endpoint = System.getProperty("rentatec.photon.url")
            ?: System.getenv("RENTATEC_PHOTON_URL")
            ?: "https://photon.komoot.io/reverse"
        val base = URI(endpoint)
        // The endpoint must be https with a host and no query, fragment or user info, since
        // parameters are appended after '?'.
        require(base.scheme == "https" && base.host != null && base.rawQuery == null && base.rawFragment == null && base.userInfo == null)
        val url = URL("$endpoint?lat=$latitude&lon=$longitude&limit=5&radius=0.25")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000
            readTimeout = 7000
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", "es")
            setRequestProperty("User-Agent", "FleetClient-Windows/1.9.29 (+https://fleet-client.example; manual-address)")
        }
        try {
            // Set before the status check, so failed responses also count toward the spacing.
            nextRequest = System.currentTimeMillis() + 1200
            check(connection.responseCode == HttpURLConnection.HTTP_OK)
            check(connection.contentLengthLong <= 64L * 1024L)
            check(connection.contentType.orEmpty().contains("json", ignoreCase = true))
            // Read one byte past the limit to detect oversized bodies.
            val bytes = connection.inputStream.use { stream -> stream.readNBytes(64 * 1024 + 1) }
            check(bytes.size <= 64 * 1024)
            ensureActive()
            fleetAddressFromPhoton(String(bytes), latitude, longitude).also {
                // Failed lookups are retried after a minute, found addresses are kept for a day.
                cache[key] = Cached(it, System.currentTimeMillis() + if (it == null) 60_000L else 86_400_000L)
                // Insertion order means the earliest-inserted keys are dropped first once more
                // than 512 entries exist.
                while (cache.size > 512) cache.remove(cache.keys.first())
            }
        } finally {
            connection.disconnect()
        }
    } }
}
