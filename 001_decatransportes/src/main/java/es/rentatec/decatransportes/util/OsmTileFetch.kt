/*
 * Fetches one OpenStreetMap PNG tile, serving it from a disk cache while its stored deadline has
 * not passed and otherwise revalidating or downloading it over HTTP. Each tile key is handled
 * under one mutex from a fixed pool in OsmTileStore, and network work holds a shared slot that is
 * acquired before the request and released after it. Failures set a back-off time in failureUntil,
 * during which no request is made. In that case the cached copy is returned unless its cache
 * directives forbid offline reuse. A successful response rewrites the tile and its metadata, or
 * deletes both on no-store.
 */
package es.rentatec.decatransportes.util

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

private suspend fun fetchOsmTile(zoom: Int, y: Int, rawX: Int): ByteArray? {
    // Only zooms 3 through 17 are served; any other zoom returns null without touching the cache
    // or the network.
    if (zoom !in 3 until 18) return null
    val tiles = 1 shl zoom
    if (y !in 0 until tiles) return null
    // Wraps x into 0 until tiles, so rawX -1 at zoom 3 (8 tiles) gives ((-1 % 8) + 8) % 8 = 7; an
    // out-of-range y is rejected, not wrapped.
    val x = ((rawX % tiles) + tiles) % tiles
    val key = "${zoom}_${x}_${y}"
    // Masking the sign bit keeps the index non-negative; different keys may share a lock, which
    // only serializes them.
    val lock = OsmTileStore.tileLocks[(key.hashCode() and Int.MAX_VALUE) % OsmTileStore.tileLocks.size]
    return lock.withLock {
        val file = File(OsmTileStore.cacheDir, "$key.png")
        val metaFile = File(OsmTileStore.cacheDir, "$key.properties")
        val now = System.currentTimeMillis()
        val stale = OsmTileStore.readCachedTile(file)
        val metadata = when {
            stale != null -> OsmTileStore.readMetadata(metaFile)
            else -> OsmTileStore.CacheMetadata()
        }
        // Cached tiles marked no-cache, must-revalidate or no-store are not used as the fallback
        // when the network fails or is backing off.
        val staleIsRevocableWithoutNetwork = OsmTileStore.hasDirective(metadata.cacheControl, "no-cache") ||
            OsmTileStore.hasDirective(metadata.cacheControl, "must-revalidate") ||
            OsmTileStore.hasDirective(metadata.cacheControl, "no-store")
        val fallback = stale.takeUnless { staleIsRevocableWithoutNetwork }
        // A fresh cache hit returns before the back-off check and before any network slot is
        // taken.
        if (stale != null && metadata.deadlineMs > now) return@withLock stale
        if ((OsmTileStore.failureUntil[key] ?: 0L) > now) return@withLock fallback
        OsmTileStore.networkSlots.acquire()
        try {
            val url = URL("https://tile.openstreetmap.org/$zoom/$x/$y.png")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 6000
            connection.readTimeout = 8000
            connection.instanceFollowRedirects = false
            connection.useCaches = true
            connection.setRequestProperty(
                "User-Agent",
                "TransitFleet-Windows/1.9.38 (+https://transitfleet.example; fleet-map)"
            )
            connection.setRequestProperty("Accept", "image/png")
            // Conditional headers are sent only when a cached tile exists, so that a 304 has a
            // body to refer to.
            stale?.let {
                metadata.etag?.let { etag -> connection.setRequestProperty("If-None-Match", etag) }
                metadata.lastModified?.let { modified ->
                    connection.setRequestProperty("If-Modified-Since", modified)
                }
            }
            try {
                val status = connection.responseCode
                val receivedAt = System.currentTimeMillis()
                when {
                    // A 304 with no cached tile falls through to the non-200 branch and counts as
                    // a failure.
                    status == HttpURLConnection.HTTP_NOT_MODIFIED && stale != null -> {
                        val responseMetadata = OsmTileStore.responseMetadata(connection, receivedAt, metadata)
                        // Cache write errors are swallowed, so a disk problem still returns the
                        // tile.
                        runCatching {
                            if (OsmTileStore.hasDirective(responseMetadata.cacheControl, "no-store")) {
                                file.delete()
                                metaFile.delete()
                            } else {
                                OsmTileStore.writeMetadata(metaFile, responseMetadata)
                                file.setLastModified(receivedAt)
                            }
                        }
                        OsmTileStore.failureUntil.remove(key)
                        stale
                    }
                    status != HttpURLConnection.HTTP_OK -> {
                        OsmTileStore.recordFailure(key, receivedAt, connection)
                        fallback
                    }
                    // Rejects an oversized declared length or a non-PNG content type before
                    // reading; an unknown length (-1) is left to the size check after reading.
                    connection.contentLengthLong > 1048576L ||
                        !(connection.contentType ?: "").startsWith("image/png", ignoreCase = true) -> {
                        OsmTileStore.recordFailure(key, receivedAt)
                        fallback
                    }
                    else -> {
                        // Read one byte past the limit to detect oversized tiles
                        val bytes = connection.inputStream.use {
                            it.readNBytes(1048577)
                        }
                        // A 1048577-byte read means the body passed the limit; fewer than 8 bytes
                        // cannot hold the PNG signature.
                        if (bytes.size !in 8..1048576 || !OsmTileStore.isPng(bytes)) {
                            OsmTileStore.recordFailure(key, receivedAt)
                            fallback
                        } else {
                            val responseMetadata = OsmTileStore.responseMetadata(
                                connection,
                                receivedAt,
                                OsmTileStore.CacheMetadata()
                            )
                            runCatching {
                                if (OsmTileStore.hasDirective(responseMetadata.cacheControl, "no-store")) {
                                    file.delete()
                                    metaFile.delete()
                                } else {
                                    // The tile is written first; if the metadata write fails, its
                                    // file is removed and the error is rethrown into runCatching.
                                    OsmTileStore.atomicWrite(file, bytes)
                                    try {
                                        OsmTileStore.writeMetadata(metaFile, responseMetadata)
                                    } catch (cause: Exception) {
                                        metaFile.delete()
                                        throw cause
                                    }
                                    OsmTileStore.pruneCache()
                                }
                            }
                            OsmTileStore.failureUntil.remove(key)
                            bytes
                        }
                    }
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so that it is not recorded as a tile failure.
                throw cause
            } catch (_: Exception) {
                // Any other error, such as a timeout, records a failure and returns the fallback.
                OsmTileStore.recordFailure(key, System.currentTimeMillis())
                fallback
            } finally {
                connection.disconnect()
            }
        } finally {
            OsmTileStore.networkSlots.release()
        }
    }
}
