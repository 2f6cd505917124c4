/*
 * Fetches a small JSON document that picks the app's seasonal icon and publishes the result as
 * Compose state, so readers recompose when it changes. refreshIfDue skips headless runs and runs
 * where a system property disables it, and limits attempts to one per interval. It then fetches on
 * the IO dispatcher. fetchSelection checks the status and size before handing the body to
 * parseSeasonalSelection for validation. Any failure yields null and keeps the previous selection.
 */
package es.rentatec.decatransportes.util

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.GraphicsEnvironment
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object SeasonalBranding {
    private const val ENDPOINT = "https://seasonal.example/api/mobile_app_icon.json"
    private const val MAX_BYTES = 8 * 1024
    const val REFRESH_INTERVAL_MS = 5 * 60 * 1_000L

    /**
     * Starts at the original icon with revision 0 until a fetch succeeds, and only refreshIfDue
     * assigns it.
     */
    var selection by mutableStateOf(SeasonalSelection(SeasonalIcon.ORIGINAL, revision = 0))
        private set

    /**
     * Turns true after the first successful fetch and nothing here sets it back.
     */
    var hasVerifiedSelection by mutableStateOf(false)
        private set

    private val refreshMutex = Mutex()
    /**
     * Zero means no attempt yet, so the first call that reaches the lock always fetches.
     */
    private var lastAttemptNanos = 0L

    suspend fun refreshIfDue() {
        if (GraphicsEnvironment.isHeadless()) return
        // A missing property counts as enabled, and any value other than exactly "true" disables
        // fetching.
        if (System.getProperty("rentatec.seasonalBranding.networkEnabled", "true") != "true") return
        refreshMutex.withLock {
            val now = System.nanoTime()
            // 300,000 ms becomes 300,000,000,000 ns here, and the mutex stops concurrent callers
            // from both passing this check.
            if (lastAttemptNanos != 0L && now - lastAttemptNanos < REFRESH_INTERVAL_MS * 1_000_000) return

            // Failed network attempts are remembered too, so they also wait for the next interval.
            lastAttemptNanos = now
            val received = withContext(Dispatchers.IO) { fetchSelection() }
            if (received != null) {
                selection = received
                hasVerifiedSelection = true
            }
        }
    }

    /**
     * Returns null on any exception, non-200 status or oversized body, because runCatching absorbs
     * the exceptions that require throws.
     */
    private fun fetchSelection(): SeasonalSelection? = runCatching {
        val connection = (URI(ENDPOINT).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 2_000
            readTimeout = 2_000
            // Redirects are not followed, so a 3xx answer fails the status check.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            require(connection.responseCode == 200)
            // An undeclared length reports -1 and passes here, but the read below still caps it.
            require(connection.contentLengthLong <= MAX_BYTES)
            // Read one byte beyond the allowance so bodies without a declared length cannot bypass the size limit.
            val bytes = connection.inputStream.use { it.readNBytes(MAX_BYTES + 1) }
            require(bytes.size <= MAX_BYTES)
            parseSeasonalSelection(String(bytes, Charsets.UTF_8))
        } finally {
            connection.disconnect()
        }
    }.getOrNull()
}

/** Strictly validates the versioned document and ignores unknown visual identifiers. */
internal fun parseSeasonalSelection(body: String): SeasonalSelection? = runCatching {
    val json = JSONObject(body)
    // opt returns the stored type, so a quoted "1" is rejected.
    require(json.opt("schema") is Int && json.optInt("schema", -1) == 1)
    val revision = json.opt("revision")
    require(revision is Int || revision is Long)
    val revisionValue = (revision as Number).toLong()
    require(revisionValue >= 0)
    // An absent or unknown icon makes the whole function return null instead of falling back to a
    // default.
    val icon = when (json.optString("icon")) {
        "original" -> SeasonalIcon.ORIGINAL
        "halloween" -> SeasonalIcon.HALLOWEEN
        "christmas" -> SeasonalIcon.CHRISTMAS
        else -> return null
    }
    SeasonalSelection(icon, revisionValue)
}.getOrNull()
