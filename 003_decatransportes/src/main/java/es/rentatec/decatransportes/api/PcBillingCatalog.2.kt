package es.rentatec.decatransportes.api

import java.net.URI

/**
 * Returns true only for the Apple or Google store subscription pages. Billing portal links give
 * false; other hosts throw.
 */
fun externalSubscriptionManagement(url: String): Boolean {
    val uri = URI(url)
    require(
        uri.scheme == "https" &&
            uri.userInfo == null &&
            (uri.port == -1 || uri.port == 443)
    ) { "Enlace de gestión no válido." }
    val external = when {
        uri.host == "billing.stripe.com" -> false
        uri.host == "apps.apple.com" && uri.path == "/account/subscriptions" -> true
        uri.host == "play.google.com" && uri.path == "/store/account/subscriptions" -> true
        else -> error("No se pudo identificar el proveedor de la suscripción.")
    }
    return external
}
