/*
 * Manages one process-wide embedded browser runtime and exposes its state as Compose-observable
 * properties for the UI. prepare() claims the start under a lock and then runs KCEF initialization
 * on an IO coroutine. KCEF callbacks update the progress, success, failure and restart-required
 * state under the same lock. A failure writes a technical log and clears started, so retry() can
 * call prepare() again. dispose() tears the runtime down only after a successful initialization.
 */
package es.rentatec.decatransportes.util

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.datlag.kcef.KCEF
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object SecureBrowserRuntime {
    var initialized by mutableStateOf(false)
        private set
    var initializing by mutableStateOf(false)
        private set
    var progress by mutableFloatStateOf(0f)
        private set
    var restartRequired by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    private val lock = Any()
    private val runtimeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Unlike initializing, this stays true after success or a restart request. Only fail, retry
     * and dispose reset it, and that is what lets prepare start again.
     */
    private var started = false

    /**
     * If LOCALAPPDATA is not set, the user's home directory is used instead. The result of mkdirs
     * is not checked.
     */
    private val baseDir: File by lazy {
        val localAppData = System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home")
        File(localAppData, "RentaTec/browser").apply {
            mkdirs()
        }
    }

    fun prepare() {
        synchronized(lock) {
            // If any of the four flags is set, the call does nothing. Repeated calls while
            // running, after success or after a restart request therefore never launch a second
            // initialization.
            if (initialized || initializing || started || restartRequired) return
            started = true
            initializing = true
            progress = 0f
            error = null
        }

        // The launch happens outside the synchronized block, so the lock is not held during the
        // long KCEF download and install.
        runtimeScope.launch {
            initializeInternal()
        }
    }

    fun retry() {
        synchronized(lock) {
            // A retry is only accepted from the idle or failed state. Clearing started lets the
            // guard in prepare pass.
            if (initialized || initializing || restartRequired) return
            started = false
            error = null
            progress = 0f
        }
        prepare()
    }

    private suspend fun initializeInternal() {
        try {
            KCEF.init(
                builder = {
                    installDir(File(baseDir, "kcef-bundle"))
                    progress {
                        // Reported values are clamped to 0..100, so 120 becomes 100 and -5 becomes
                        // 0.
                        onDownloading { value ->
                            this@SecureBrowserRuntime.progress = value.coerceIn(0f, 100f)
                        }
                        onInitialized {
                            synchronized(lock) {
                                initialized = true
                                initializing = false
                                started = true
                                error = null
                                this@SecureBrowserRuntime.progress = 100f
                            }
                        }
                    }
                    download {
                        github {
                            release("jbr-release-17.0.12b1207.37")
                        }
                    }
                    settings {
                        cachePath = File(baseDir, "cache").absolutePath
                    }
                },
                onError = { throwable ->
                    fail(throwable, "No se pudo iniciar el componente de navegación integrado.")
                },
                onRestartRequired = {
                    // The runtime stays blocked until the application is restarted
                    synchronized(lock) {
                        // KCEF asks for a restart after a failed download too; with no install.lock
                        // nothing was installed, so the download error stays shown and retry works.
                        if (!File(baseDir, "kcef-bundle/install.lock").exists()) return@synchronized
                        // Nothing in this object clears restartRequired. After this point, prepare
                        // and retry both return early for the rest of the process.
                        restartRequired = true
                        initializing = false
                        started = true
                    }
                }
            )
        } catch (t: Throwable) {
            // Exceptions thrown by the init call itself take the same path as the onError
            // callback.
            fail(t, "No se pudo iniciar el componente de navegación integrado.")
        }
    }

    /**
     * The log file is written before the lock is taken, so file I/O never runs while holding it.
     */
    private fun fail(t: Throwable?, userMessage: String) {
        writeTechnicalLog(t)
        synchronized(lock) {
            error = "$userMessage Puedes pulsar Reintentar."
            initializing = false
            started = false
        }
    }

    private fun writeTechnicalLog(t: Throwable?) {
        // runCatching swallows any logging failure, so fail still updates the state even when the
        // log cannot be written.
        runCatching {
            // Logs go in a sibling of the browser folder, under RentaTec/logs.
            val logsDir = File(baseDir.parentFile ?: baseDir, "logs").apply { mkdirs() }
            val logFile = File(logsDir, "secure-browser.log")
            val stamp = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            val detail = buildString {
                appendLine("$stamp | ${t?.javaClass?.name ?: "unknown"} | ${t?.message ?: "sin mensaje"}")
                // Only the first 20 stack frames are kept, which limits how much each entry adds
                // to the log.
                t?.stackTrace?.take(20)?.forEach { frame -> appendLine("    at $frame") }
            }
            logFile.appendText(detail)
        }
    }

    fun dispose() {
        // Does nothing unless initialization has completed. Errors from disposeBlocking are
        // swallowed, and the state is reset either way.
        if (!initialized) return
        runCatching {
            KCEF.disposeBlocking()
        }
        synchronized(lock) {
            initialized = false
            initializing = false
            started = false
            progress = 0f
        }
    }
}
