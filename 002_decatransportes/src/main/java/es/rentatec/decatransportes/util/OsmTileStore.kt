/*
 * Serves map tiles from a local disk cache and fetches them from the OpenStreetMap tile server
 * only when needed. A caller's tile request normalizes the coordinates and locks the tile's
 * stripe. If the stored deadline has not passed, it returns the disk copy; otherwise, unless the
 * tile is cooling down after a failure, it does a plain or conditional GET. New bodies are
 * checked, then written atomically beside a properties file whose deadline comes from
 * expiryFromHeaders. Failures set a per-tile cooldown and return the stale copy only when the
 * stored Cache-Control allows it, and each successful write prunes the directory.
 */
package es.rentatec.decatransportes.util

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileFilter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Persistent OpenStreetMap raster tile cache for Windows.
 *
 * - It avoids asking OpenStreetMap for tiles that are already stored locally.
 * - Freshness follows the response headers, with a fallback lifetime only when
 *   they give none.
 * - The computed check deadline is stored in a metadata file next to each tile.
 * - Conditional HTTP revalidation uses ETag and Last-Modified when the provider
 *   offers those validators.
 * - Temporary failures have a bounded cooldown, so the map does not retry every
 *   rendering pass while preserving Retry-After when present.
 * - Network requests are limited to a few at a time and bounded in time and size.
 */
object OsmTileStore {
    /**
     * Upper bound on stored tiles kept by pruneCache; twice this value also caps the cooldown map.
     */
    private const val MAX_TILES = 1_200
    private const val MAX_TILE_BYTES = 1_048_576
    private const val MAX_METADATA_BYTES = 8 * 1024
    private const val FALLBACK_CACHE_MS = 7L * 24L * 60L * 60L * 1000L

    /**
     * At most four HTTP requests run at once across all tiles; callers beyond that suspend until a
     * permit frees.
     */
    private val networkSlots = Semaphore(4)
    /**
     * Striped locks: the same key always maps to the same mutex, so one tile is never fetched or
     * written twice at once, while unrelated keys may share a stripe.
     */
    private val tileLocks = Array(32) { Mutex() }
    private val pruneLock = Any()
    /**
     * Tile key to the epoch millisecond before which no new request is made for that tile.
     */
    private val failureUntil = ConcurrentHashMap<String, Long>()
    /**
     * Resolved and created on first use; it falls back to the JVM temp directory when the
     * environment variable is absent.
     */
    private val cacheDir: File by lazy {
        val base = System.getenv("LOCALAPPDATA") ?: System.getProperty("java.io.tmpdir")
        File(base, "RentaTec/maps/osm-v2").also { it.mkdirs() }
    }
    /**
     * Matches only finished tile files, so sidecar .properties and leftover .part files are
     * neither counted nor pruned as tiles.
     */
    private val tileFilePattern = Regex("[0-9]+_[0-9]+_[0-9]+\\.png")

    suspend fun tile(zoom: Int, rawX: Int, y: Int): ByteArray? = withContext(Dispatchers.IO) {
        // Zoom levels outside 3..17 and rows outside the grid return null without touching disk or
        // network.
        if (zoom !in 3..17) return@withContext null
        val max = 1 shl zoom
        if (y !in 0 until max) return@withContext null
        // Wraps the column into 0 until max, so negative or overflowing columns map onto the world
        // again; for zoom 3, rawX -1 gives ((-1 % 8) + 8) % 8 = 7.
        val x = ((rawX % max) + max) % max
        val key = "${zoom}_${x}_$y"
        // Masking the sign bit keeps the index non-negative even when the hash code is negative.
        tileLocks[(key.hashCode() and Int.MAX_VALUE) % tileLocks.size].withLock {
            val file = File(cacheDir, "$key.png")
            val metadataFile = File(cacheDir, "$key.properties")
            val now = System.currentTimeMillis()
            val cached = readCachedTile(file)
            val metadata = if (cached != null) readMetadata(metadataFile) else CacheMetadata()
            // Taken from the stored metadata: if the cached response said no-cache,
            // must-revalidate or no-store, failure paths return null instead of the stale tile.
            val providerAllowsPrivateFallback = !metadata.cacheControl.hasDirective("no-cache") &&
                !metadata.cacheControl.hasDirective("must-revalidate") &&
                !metadata.cacheControl.hasDirective("no-store")
            val fallback = cached.takeIf { providerAllowsPrivateFallback }
            // Fresh hit: no network and no cooldown check.
            if (cached != null && metadata.deadlineMs > now) return@withContext cached

            val nextAllowedAt = failureUntil[key] ?: 0L
            if (nextAllowedAt > now) return@withContext fallback

            networkSlots.withPermit {
                val connection = (URL("https://tile.openstreetmap.org/$zoom/$x/$y.png")
                    .openConnection() as HttpURLConnection)
                connection.apply {
                    connectTimeout = 6_000
                    readTimeout = 8_000
                    // Redirects are not followed, so any 3xx reply falls into the non-200 failure
                    // path below.
                    instanceFollowRedirects = false
                    useCaches = true
                    setRequestProperty(
                        "User-Agent",
                        "RentaTec-Windows/1.9.29 (+https://fleetmap.example; fleet-map)"
                    )
                    setRequestProperty("Accept", "image/png")
                    // Validators are sent only when a usable tile exists, because a 304 without a
                    // local body could not be served.
                    if (cached != null) {
                        metadata.etag?.let { setRequestProperty("If-None-Match", it) }
                        metadata.lastModified?.let { setRequestProperty("If-Modified-Since", it) }
                    }
                }
                try {
                    val code = connection.responseCode
                    val responseAt = System.currentTimeMillis()
                    // A 304 counts only with a cached body; without one it reaches the non-200
                    // branch and is recorded as a failure.
                    if (code == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) {
                        // The old metadata is passed in so validators and cache headers missing
                        // from the 304 keep their stored values.
                        val fresh = responseMetadata(connection, responseAt, metadata)
                        runCatching {
                            if (fresh.cacheControl.hasDirective("no-store")) {
                                file.delete()
                                metadataFile.delete()
                            } else {
                                writeMetadata(metadataFile, fresh)
                                // Touching the file time makes pruneCache treat a revalidated tile
                                // as recently used.
                                file.setLastModified(responseAt)
                            }
                        }
                        failureUntil.remove(key)
                        return@withContext cached
                    }
                    if (code != HttpURLConnection.HTTP_OK) {
                        recordFailure(key, responseAt, connection)
                        return@withContext fallback
                    }
                    // An unknown length reports -1 and passes here; the bounded read below still
                    // enforces the limit.
                    if (connection.contentLengthLong > MAX_TILE_BYTES) {
                        recordFailure(key, responseAt)
                        return@withContext fallback
                    }
                    val contentType = connection.contentType.orEmpty()
                    if (!contentType.startsWith("image/png", ignoreCase = true)) {
                        recordFailure(key, responseAt)
                        return@withContext fallback
                    }
                    // One byte over the limit is read so that oversized bodies can be detected.
                    val data = connection.inputStream.use { it.readNBytes(MAX_TILE_BYTES + 1) }
                    // A body of MAX_TILE_BYTES + 1 bytes means the real one was larger, so it is
                    // rejected with too-short or non-PNG bodies.
                    if (data.size !in 8..MAX_TILE_BYTES || !isPng(data)) {
                        recordFailure(key, responseAt)
                        return@withContext fallback
                    }
                    // Starts from empty metadata so a new body never inherits validators belonging
                    // to the previous one.
                    val fresh = responseMetadata(connection, responseAt, CacheMetadata())
                    runCatching {
                        if (fresh.cacheControl.hasDirective("no-store")) {
                            file.delete()
                            metadataFile.delete()
                        } else {
                            // The tile is replaced before its metadata. If the metadata write
                            // fails, its file is removed, so the next read yields deadline 0 and
                            // triggers a fresh fetch instead of pairing the new tile with old
                            // validators.
                            atomicWrite(file, data)
                            try {
                                writeMetadata(metadataFile, fresh)
                            } catch (error: Exception) {
                                metadataFile.delete()
                                throw error
                            }
                            pruneCache()
                        }
                    }
                    failureUntil.remove(key)
                    data
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    recordFailure(key, System.currentTimeMillis())
                    fallback
                } finally {
                    connection.disconnect()
                }
            }
        }
    }

    private fun responseMetadata(
        connection: HttpURLConnection,
        now: Long,
        previous: CacheMetadata
    ): CacheMetadata {
        // Missing headers keep the previous value, and a long Cache-Control is cut to 2,048
        // characters before it is stored.
        val cacheControl = connection.getHeaderField("Cache-Control")
            ?.take(2_048)
            ?: previous.cacheControl
        val expiresMs = connection.getHeaderFieldDate("Expires", -1L)
            .takeIf { it >= 0L }
            ?: previous.expiresMs
        val deadlineMs = expiryFromHeaders(
            cacheControl = cacheControl,
            expiresAt = expiresMs,
            responseDate = connection.getHeaderFieldDate("Date", -1L).takeIf { it >= 0L },
            ageSeconds = connection.getHeaderField("Age")
                ?.trim()?.toLongOrNull()?.coerceAtLeast(0L),
            now = now
        )
        return CacheMetadata(
            deadlineMs = deadlineMs,
            cacheControl = cacheControl,
            expiresMs = expiresMs,
            etag = cleanValidator(connection.getHeaderField("ETag"), 1_024) ?: previous.etag,
            lastModified = cleanValidator(connection.getHeaderField("Last-Modified"), 128)
                ?: previous.lastModified
        )
    }

    /**
     * Returns the epoch millisecond until which the stored copy may be served without asking the
     * server. Example: max-age=3600, Date 100 s before now, Age 30 gives corrected age max(100000,
     * 30000) = 100000 ms, so the deadline is now + 3500000.
     */
    internal fun expiryFromHeaders(
        cacheControl: String?,
        expiresAt: Long?,
        responseDate: Long?,
        ageSeconds: Long?,
        now: Long
    ): Long {
        // A deadline equal to now is never greater than the current time on a later call, so the
        // next request always revalidates.
        if (cacheControl.hasDirective("no-cache") || cacheControl.hasDirective("no-store")) {
            return now
        }
        // The directive must be a whole comma-separated item, so s-maxage does not match; a quoted
        // number is accepted.
        val maxAge = Regex(
            "(?:^|,)\\s*max-age\\s*=\\s*\"?([0-9]+)\"?\\s*(?:,|$)",
            RegexOption.IGNORE_CASE
        ).find(cacheControl.orEmpty())?.groupValues?.get(1)?.toLongOrNull()
        val serverDate = responseDate ?: now
        val upstreamAge = positiveDifference(now, serverDate)
        val correctedAge = maxOf(upstreamAge, secondsToMillis(ageSeconds ?: 0L))
        val lifetime = when {
            maxAge != null -> secondsToMillis(maxAge)
            // Without max-age, lifetime is Expires minus the server Date, never negative; for
            // Expires 600 s after Date it is 600000 ms.
            expiresAt != null -> positiveDifference(expiresAt, serverDate)
            else -> FALLBACK_CACHE_MS
        }
        // An age past the lifetime yields zero remaining, so the tile is already stale.
        val remainingLifetime = (lifetime - minOf(lifetime, correctedAge)).coerceAtLeast(0L)
        return safeAdd(now, remainingLifetime)
    }

    /**
     * Case-insensitive match on the name before any '='; a null header has no directives.
     */
    private fun String?.hasDirective(name: String): Boolean =
        orEmpty().split(',').any { it.trim().substringBefore('=').trim().equals(name, true) }

    private fun cleanValidator(value: String?, maxLength: Int): String? =
        value?.takeIf {
            // Values with CR or LF are dropped because they are echoed back as request headers and
            // stored as properties.
            it.isNotBlank() && it.length <= maxLength && '\r' !in it && '\n' !in it
        }

    /**
     * Negative seconds become 0, and large values are clamped so the multiplication cannot
     * overflow.
     */
    private fun secondsToMillis(seconds: Long): Long =
        seconds.coerceIn(0L, Long.MAX_VALUE / 1_000L) * 1_000L

    private fun positiveDifference(later: Long, earlier: Long): Long =
        try {
            Math.subtractExact(later, earlier).coerceAtLeast(0L)
        } catch (e: ArithmeticException) {
            // Saturates instead of throwing: an overflowing positive gap becomes Long.MAX_VALUE, a
            // negative one 0.
            if (later > earlier) Long.MAX_VALUE else 0L
        }

    private fun safeAdd(left: Long, right: Long): Long =
        try {
            Math.addExact(left, right)
        } catch (e: ArithmeticException) {
            Long.MAX_VALUE
        }

    /**
     * Compares the first eight bytes with the PNG file signature.
     */
    private fun isPng(data: ByteArray): Boolean =
        data.size >= 8 &&
            data[0] == 0x89.toByte() && data[1] == 0x50.toByte() &&
            data[2] == 0x4E.toByte() && data[3] == 0x47.toByte() &&
            data[4] == 0x0D.toByte() && data[5] == 0x0A.toByte() &&
            data[6] == 0x1A.toByte() && data[7] == 0x0A.toByte()

    private fun readCachedTile(file: File): ByteArray? = runCatching {
        // Files outside the accepted size range or failing the signature check count as absent, as
        // does any I/O error.
        if (!file.isFile || file.length() !in 8L..MAX_TILE_BYTES.toLong()) return null
        file.readBytes().takeIf(::isPng)
    }.getOrNull()

    private fun readMetadata(file: File): CacheMetadata = runCatching {
        // Missing, empty or oversized metadata yields defaults, whose deadline 0 forces a network
        // check.
        if (!file.isFile || file.length() !in 1L..MAX_METADATA_BYTES.toLong()) return CacheMetadata()
        val properties = Properties()
        file.inputStream().use { properties.load(it) }
        CacheMetadata(
            deadlineMs = properties.getProperty("deadline_ms")?.toLongOrNull() ?: 0L,
            cacheControl = properties.getProperty("cache_control")?.take(2_048),
            expiresMs = properties.getProperty("expires_ms")?.toLongOrNull(),
            etag = cleanValidator(properties.getProperty("etag"), 1_024),
            lastModified = cleanValidator(properties.getProperty("last_modified"), 128)
        )
    }.getOrDefault(CacheMetadata())

    /**
     * Property keys must match those read by readMetadata; absent optional fields are left out
     * rather than written empty.
     */
    private fun writeMetadata(file: File, metadata: CacheMetadata) {
        val properties = Properties().apply {
            setProperty("deadline_ms", metadata.deadlineMs.toString())
            metadata.cacheControl?.let { setProperty("cache_control", it) }
            metadata.expiresMs?.let { setProperty("expires_ms", it.toString()) }
            metadata.etag?.let { setProperty("etag", it) }
            metadata.lastModified?.let { setProperty("last_modified", it) }
        }
        val content = ByteArrayOutputStream().use { output ->
            properties.store(output, "OSM tile HTTP cache metadata")
            output.toByteArray()
        }
        atomicWrite(file, content)
    }

    private fun atomicWrite(target: File, data: ByteArray) {
        cacheDir.mkdirs()
        // The temporary file sits in the same directory so the move can be an atomic rename onto
        // the target.
        val temporary = Files.createTempFile(
            cacheDir.toPath(),
            "${target.nameWithoutExtension}-",
            ".part"
        )
        try {
            Files.write(temporary, data)
            try {
                Files.move(
                    temporary,
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(
                    temporary,
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
            }
        } finally {
            // After a successful move the temporary path no longer exists, so this only cleans up
            // after a failed write or move.
            Files.deleteIfExists(temporary)
        }
    }

    /**
     * Sets a cooldown of at least 60 s for the key. With Retry-After of 120 it is now + 120000; a
     * value of 5 is raised to 60000, and hints are capped at one day.
     */
    private fun recordFailure(
        key: String,
        now: Long,
        connection: HttpURLConnection? = null
    ) {
        val retryAfterSeconds = connection?.getHeaderField("Retry-After")?.trim()?.toLongOrNull()
        val retryAfterDate = connection?.getHeaderFieldDate("Retry-After", -1L)
            ?.takeIf { it >= 0L }
        val suggestedMs = when {
            retryAfterSeconds != null -> secondsToMillis(retryAfterSeconds.coerceAtMost(86_400L))
            retryAfterDate != null -> positiveDifference(retryAfterDate, now)
                .coerceAtMost(24 * 60 * 60 * 1_000L)
            else -> 60_000L
        }
        failureUntil[key] = safeAdd(now, maxOf(60_000L, suggestedMs))
        // Past 2,400 entries, expired cooldowns are dropped first, then the entries ending soonest
        // until the map is back at the cap.
        if (failureUntil.size > MAX_TILES * 2) {
            failureUntil.entries.removeIf { it.value < now }
            val excess = failureUntil.size - MAX_TILES * 2
            failureUntil.entries
                .sortedBy { it.value }
                .take(excess.coerceAtLeast(0))
                .forEach { failureUntil.remove(it.key, it.value) }
        }
    }

    /**
     * Guarded by a JVM monitor because tiles on different lock stripes can write and prune
     * concurrently. It deletes the oldest files by modification time, with their sidecars, until
     * at most MAX_TILES remain, then drops expired cooldowns.
     */
    private fun pruneCache(): Boolean = synchronized(pruneLock) {
        val tiles = cacheDir.listFiles(FileFilter { file ->
            file.isFile && tileFilePattern.matches(file.name)
        }).orEmpty()
        tiles.sortedBy { it.lastModified() }
            .take((tiles.size - MAX_TILES).coerceAtLeast(0))
            .forEach { old ->
                old.delete()
                File(cacheDir, "${old.nameWithoutExtension}.properties").delete()
            }
        val now = System.currentTimeMillis()
        failureUntil.entries.removeIf { it.value < now }
    }

    /**
     * All defaults describe an unknown response: deadline 0 is always in the past and no
     * validators are sent.
     */
    private data class CacheMetadata(
        val deadlineMs: Long = 0L,
        val cacheControl: String? = null,
        val expiresMs: Long? = null,
        val etag: String? = null,
        val lastModified: String? = null
    )
}
