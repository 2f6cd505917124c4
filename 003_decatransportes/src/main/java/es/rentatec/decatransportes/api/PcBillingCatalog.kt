/*
 * Turns subscription catalog JSON into a PcBillingCatalog and checks subscription-management
 * links. Only four known plan ids are accepted, and each plan's tier, period and euro currency
 * must agree with its id. Buying is allowed only when the server reports can_purchase and the
 * current subscription is inactive. externalSubscriptionManagement sorts a management URL by host
 * and path and throws on anything unknown.
 */
package es.rentatec.decatransportes.api

import java.math.BigDecimal
import java.util.Locale
import org.json.JSONObject
import java.net.URI

data class PcBillingCatalog(
    val plans: List<PcBillingPlan>,
    val canPurchase: Boolean,
    val provider: String,
) {
    /**
     * singleOrNull returns null when no plan matches, and parse already rejects duplicate ids.
     */
    fun plan(id: String): PcBillingPlan? = plans.singleOrNull { it.id == id }

    fun canBuy(id: String): Boolean = canPurchase && plan(id)?.available == true

    companion object {
        fun parse(json: JSONObject): PcBillingCatalog {
            // opt must return the Boolean true itself, so a string or number for ok is rejected.
            require(json.opt("ok") == true && json.opt("can_purchase") is Boolean) {
                "No se pudo confirmar el catálogo de suscripciones."
            }
            val array = json.getJSONArray("plans")
            val plans = (0 until array.length()).map {
                val item = array.getJSONObject(it)
                val id = item.getString("plan")
                // For example, deca_yearly needs tier deca_only and period P1Y, while monthly
                // needs full and P1M, and the currency is compared without regard to case.
                require(id in setOf(
                    "monthly",
                    "yearly",
                    "deca_monthly",
                    "deca_yearly",
                ) &&
                    item.getString("tier") == (if (id.startsWith("deca_")) "deca_only" else "full") &&
                    item.getString("period") == (if (id.endsWith("yearly")) "P1Y" else "P1M") &&
                    item.getString("currency").lowercase(Locale.ROOT) == "eur" &&
                    item.opt("available") is Boolean
                )
                // getLong alone would coerce strings and truncate decimals, so the checks below
                // require a JSON number whose exact value equals the long, rejecting 1299.5 or
                // "1299".
                val cents = item.getLong("amount_cents")
                require(cents in 1..10_000_000 &&
                    item.opt("amount_cents") is Number &&
                    BigDecimal(item.get("amount_cents").toString()) == BigDecimal.valueOf(cents))
                PcBillingPlan(id, item.getString("tier"), cents, item.getBoolean("available"))
            }
            require(plans.map(PcBillingPlan::id).distinct().size == plans.size)
            val subscription = json.getJSONObject("subscription")
            require(subscription.opt("active") is Boolean)
            // A missing provider becomes an empty string.
            return PcBillingCatalog(
                plans,
                json.getBoolean("can_purchase") && !subscription.getBoolean("active"),
                subscription.optString("provider"),
            )
        }
    }
}

fun externalSubscriptionManagement(url: String): Boolean {
    val uri = URI(url)
    // A port of -1 means the URL names no explicit port.
    require(
        uri.scheme == "https" &&
            uri.userInfo == null &&
            (uri.port == -1 || uri.port == 443)
    ) { "Enlace de gestión no válido." }
    // Host and path must match exactly, so a subdomain or a trailing slash ends in the error
    // branch; Stripe links return false and the two store pages return true.
    val external = when {
        uri.host == "billing.stripe.com" -> false
        uri.host == "apps.apple.com" && uri.path == "/account/subscriptions" -> true
        uri.host == "play.google.com" && uri.path == "/store/account/subscriptions" -> true
        else -> error("No se pudo identificar el proveedor de la suscripción.")
    }
    return external
}
