package es.rentatec.decatransportes.util

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

internal fun isStripePdfDownload(
    pageUrl: String?,
    downloadUrl: String?,
    mimeType: String?,
    filename: String?
): Boolean {
    // A malformed download URL yields a null scheme, so the result is false rather than an
    // exception.
    val scheme = runCatching { URI(downloadUrl.orEmpty()).scheme?.lowercase() }.getOrNull()
    val mediaType = mimeType?.substringBefore(';')?.trim()
    val looksLikePdf = mediaType.equals("application/pdf", ignoreCase = true) ||
        filename?.trim()?.endsWith(".pdf", ignoreCase = true) == true
    // The MIME type or the file name must indicate a PDF. The scheme must be https or blob, and
    // either URL must be on a Stripe host.
    return looksLikePdf && (scheme == "https" || scheme == "blob") &&
        (pageUrl.isStripeUrl() || downloadUrl.isStripeUrl())
}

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
    var name = suggestedName.orEmpty().substringAfterLast('/').substringAfterLast('\\')
        .replace(Regex("[\\x00-\\x1f\\x7f<>:\"/\\\\|?*]"), "_").trim().trimEnd('.', ' ')
    // Drop the extension before truncating, so "factura.PDF" becomes "factura.pdf" with exactly
    // one suffix.
    if (name.endsWith(".pdf", ignoreCase = true)) name = name.dropLast(4)
    name = name.take(120).trim().trimEnd('.', ' ')
    // The check uses the part before the first dot, so "con.x" falls back too.
    if (name.isBlank() || name.substringBefore('.').uppercase() in reserved) name = "Documento-Stripe"
    return "$name.pdf"
}

internal fun defaultStripeDownloadDirectory(): Path {
    val home = Path.of(System.getProperty("user.home"))
    val downloads = home.resolve("Downloads")
    // Use the home directory when there is no Downloads folder.
    return if (Files.isDirectory(downloads)) downloads else home
}
