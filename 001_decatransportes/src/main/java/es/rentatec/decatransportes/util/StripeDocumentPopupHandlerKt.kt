/*
 * Decides whether a popup counts as a Stripe document. Both URLs must pass secureUri, the opener
 * must be one of four Stripe hosts, and the target must be an invoice or receipt path.
 */
@file:JvmName("StripeDocumentPopupHandlerKt")

package es.rentatec.decatransportes.util

import java.net.URI

internal fun isStripeDocumentPopup(openerUrl: String?, targetUrl: String?): Boolean {
    val opener = secureUri(openerUrl) ?: return false
    val target = secureUri(targetUrl) ?: return false
    val openerHosts = setOf(
        "billing.stripe.com",
        "checkout.stripe.com",
        "invoice.stripe.com",
        "pay.stripe.com"
    )
    if (opener.host.lowercase() !in openerHosts) return false

    // The length checks require text after the prefix. For example, "/i/" is 3 characters, so
    // "/i/" alone fails while "/i/x" passes; "/receipts/" is 10.
    val path = target.rawPath.orEmpty()
    return when (target.host.lowercase()) {
        "invoice.stripe.com" -> path.startsWith("/i/") && path.length > 3
        "pay.stripe.com" -> path.startsWith("/receipts/") && path.length > 10
        else -> false
    }
}

/**
 * Returns null for null or unparsable input, non-https schemes, missing hosts, user info, or
 * explicit ports other than 443. A port of -1 means none was given.
 */
private fun secureUri(value: String?): URI? {
    val uri = runCatching { URI(value.orEmpty()) }.getOrNull() ?: return null
    return uri.takeIf {
        it.scheme.equals("https", ignoreCase = true) &&
            it.host != null && it.userInfo == null && it.port in setOf(-1, 443)
    }
}
