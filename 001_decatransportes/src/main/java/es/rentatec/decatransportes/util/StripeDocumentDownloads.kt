/*
 * Lets only PDF downloads linked to Stripe hosts go ahead in the embedded browser, and publishes
 * Spanish status messages through a StateFlow. onBeforeDownload checks each item with
 * isStripePdfDownload, names the file with stripePdfFilename inside the download directory, and
 * records its id in accepted. onDownloadUpdated reports only on ids in that set and removes each
 * id once its download finishes, is canceled or fails. close sets a flag that both callbacks check
 * first, so later events leave the status as it is.
 */
package es.rentatec.decatransportes.util

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.cef.browser.CefBrowser
import org.cef.callback.CefBeforeDownloadCallback
import org.cef.callback.CefDownloadItem
import org.cef.callback.CefDownloadItemCallback
import org.cef.handler.CefDownloadHandlerAdapter
import java.net.URI
import java.nio.file.Files

/**
 * Handles Stripe PDF downloads in the embedded browser and reports their
 * status. Accepted downloads always ask the user where to save the file.
 */
class StripeDocumentDownloads(
    private val downloadDirectory: Path = defaultStripeDownloadDirectory(),
) : CefDownloadHandlerAdapter() {
    private val closed = AtomicBoolean(false)
    /**
     * Ids of the downloads this handler let go ahead; a concurrent key set, so adds, removes and
     * clear from different callers need no extra locking.
     */
    private val accepted = ConcurrentHashMap.newKeySet<Int>()
    /**
     * Starts as null, so there is no message until the first event; each callback replaces the
     * value, so only the latest message is kept.
     */
    private val mutableStatus = MutableStateFlow<StripeDownloadStatus?>(null)
    val status: StateFlow<StripeDownloadStatus?> = mutableStatus.asStateFlow()

    override fun onBeforeDownload(
        browser: CefBrowser,
        downloadItem: CefDownloadItem,
        suggestedName: String,
        callback: CefBeforeDownloadCallback,
    ) {
        // After close, or for an invalid item, the method returns without calling the callback and
        // without changing the status.
        if (closed.get() || !downloadItem.isValid) return
        if (!isStripePdfDownload(
                pageUrl = browser.url,
                downloadUrl = downloadItem.url,
                mimeType = downloadItem.mimeType,
                filename = suggestedName,
            )
        ) {
            mutableStatus.value = StripeDownloadStatus(
                text = "No se pudo descargar este documento PDF.",
                isError = true,
            )
            return
        }

        // For example, "Factura 12.pdf" stays "Factura 12.pdf"; the resolved path is only a
        // starting point, because Continue is asked to show the save dialog.
        val filename = stripePdfFilename(suggestedName)
        // The id is recorded before Continue, so that progress updates arriving afterwards pass
        // the check in onDownloadUpdated.
        accepted += downloadItem.id
        mutableStatus.value = StripeDownloadStatus(
            text = "Elige dónde guardar la factura o el recibo PDF.",
        )
        try {
            callback.Continue(downloadDirectory.resolve(filename).toString(), true)
        } catch (e: Exception) {
            // When Continue throws, the id is removed, so any later update for this item is
            // ignored.
            accepted -= downloadItem.id
            mutableStatus.value = StripeDownloadStatus(
                text = "No se pudo iniciar la descarga. Vuelve a pulsar Descargar.",
                isError = true,
            )
        }
    }

    override fun onDownloadUpdated(
        browser: CefBrowser,
        downloadItem: CefDownloadItem,
        callback: CefDownloadItemCallback,
    ) {
        if (closed.get() || !downloadItem.isValid || downloadItem.id !in accepted) return
        // Complete and canceled are tested before in progress; any other state is reported as an
        // error, and its id is released.
        mutableStatus.value = when {
            downloadItem.isComplete -> {
                accepted -= downloadItem.id
                // fullPath can be null or blank, and in that case the message leaves out the
                // location.
                val destination = downloadItem.fullPath.orEmpty()
                if (destination.isBlank()) {
                    StripeDownloadStatus(text = "Descarga completada.")
                } else {
                    StripeDownloadStatus(
                        text = "PDF guardado en $destination",
                    )
                }
            }
            downloadItem.isCanceled -> {
                accepted -= downloadItem.id
                StripeDownloadStatus(
                    text = "Descarga cancelada. Puedes volver a pulsar Descargar.",
                )
            }
            downloadItem.isInProgress -> {
                // A value outside 0..100, such as a negative one, gives the message without a
                // number.
                val percent = downloadItem.percentComplete
                StripeDownloadStatus(
                    text = if (percent in 0..100) "Descargando PDF… $percent %" else "Descargando PDF…",
                )
            }
            else -> {
                accepted -= downloadItem.id
                StripeDownloadStatus(
                    text = "La descarga no se completó. Vuelve a pulsar Descargar.",
                    isError = true,
                )
            }
        }
    }

    /**
     * Cannot be undone: nothing resets closed, and status keeps its last value.
     */
    fun close() {
        closed.set(true)
        accepted.clear()
    }
}

internal fun isStripePdfDownload(
    pageUrl: String?,
    downloadUrl: String?,
    mimeType: String?,
    filename: String?
): Boolean {
    // A malformed URL makes URI throw; runCatching turns that into a null scheme, which fails the
    // check below.
    val scheme = runCatching { URI(downloadUrl.orEmpty()).scheme?.lowercase() }.getOrNull()
    // For example, "application/pdf; charset=binary" becomes "application/pdf"; when the type is
    // null, only the .pdf filename can qualify the download.
    val mediaType = mimeType?.substringBefore(';')?.trim()
    val looksLikePdf = mediaType.equals("application/pdf", ignoreCase = true) ||
        filename?.trim()?.endsWith(".pdf", ignoreCase = true) == true
    return looksLikePdf && (scheme == "https" || scheme == "blob") &&
        (pageUrl.isStripeUrl() || downloadUrl.isStripeUrl())
}

/**
 * Matches the exact host or a dot-prefixed suffix, so "notstripe.com" fails while "pay.stripe.com"
 * passes; input that is not https, or that cannot be parsed, gives false.
 */
private fun String?.isStripeUrl(): Boolean = runCatching {
    val uri = URI(this.orEmpty().removePrefix("blob:"))
    val host = uri.host?.lowercase().orEmpty()
    uri.scheme.equals("https", ignoreCase = true) &&
        (host == "stripe.com" || host.endsWith(".stripe.com") ||
            host == "stripeusercontent.com" || host.endsWith(".stripeusercontent.com"))
}.getOrDefault(false)

internal fun stripePdfFilename(suggestedName: String?): String {
    // Device names that Windows does not allow as file names
    val reserved = setOf("CON", "PRN", "AUX", "NUL") +
        (1..9).map { "COM$it" } + (1..9).map { "LPT$it" }
    // For example, "a\\Factura:01.PDF" is cut to "Factura:01.PDF" and then becomes
    // "Factura_01.PDF".
    var name = suggestedName.orEmpty().substringAfterLast('/').substringAfterLast('\\')
        .replace(Regex("[\\x00-\\x1f\\x7f<>:\"/\\\\|?*]"), "_").trim().trimEnd('.', ' ')
    // The extension is dropped before the 120-character cut, so the limit applies to the base name
    // and ".pdf" is added back exactly once.
    if (name.endsWith(".pdf", ignoreCase = true)) name = name.dropLast(4)
    name = name.take(120).trim().trimEnd('.', ' ')
    // The text before the first dot is checked, so "nul.factura" falls back, and so does a name
    // left blank, such as one from "///".
    if (name.isBlank() || name.substringBefore('.').uppercase() in reserved) name = "Documento-Stripe"
    return "$name.pdf"
}

internal fun defaultStripeDownloadDirectory(): Path {
    val home = Path.of(System.getProperty("user.home"))
    val downloads = home.resolve("Downloads")
    // This is only the folder the save dialog starts in.
    return if (Files.isDirectory(downloads)) downloads else home
}
