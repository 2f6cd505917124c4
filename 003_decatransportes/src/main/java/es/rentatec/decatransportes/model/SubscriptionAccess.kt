/*
 * Decides which screens and actions a company may use, from the company JSON. parse falls back to
 * legacy when none of the newer fields exist. Otherwise an unknown tier, a version other than 1 or
 * missing capabilities denies every capability, and paid actions also need an active subscription.
 * allows maps screen names onto the resulting flags.
 */
package es.rentatec.decatransportes.model

import org.json.JSONObject

data class SubscriptionAccess(
    val tier: String,
    val documentsRead: Boolean,
    val documentsCreate: Boolean,
    val driversManage: Boolean,
    val documentResourcesManage: Boolean,
    val erp: Boolean,
    val version: Int = 1
) {
    /**
     * Any screen name not listed here requires erp.
     */
    fun allows(screen: String): Boolean = when (screen) {
        "new", "drivers", "help", "support" -> when (screen) {
            "new" -> documentsCreate
            "help", "support" -> true
            else -> driversManage
        }
        "documents" -> documentsRead
        "company" -> true
        else -> erp
    }

    companion object {
        /**
         * Reading is always allowed; only active owners may manage drivers and document resources.
         */
        fun legacy(active: Boolean, owner: Boolean) = SubscriptionAccess(
            tier = if (active) "full" else "none",
            documentsRead = true,
            documentsCreate = active,
            driversManage = active && owner,
            documentResourcesManage = active && owner,
            erp = active,
            version = 0
        )

        fun parse(company: JSONObject): SubscriptionAccess {
            // Only a boolean true counts, so the string "true" is treated as inactive.
            val active = company.opt("subscription_active") == true
            val owner = company.optString("role") == "owner"
            // Any one of these three keys switches to the newer format.
            if (!company.has("subscription_tier") && !company.has("access_version") && !company.has("capabilities")) {
                return legacy(active, owner)
            }
            val tier = company.optString("subscription_tier")
            val version = company.optInt("access_version", -1)
            val caps = company.optJSONObject("capabilities")
            // For example, tier "full" with access_version 2 is not known, so tier becomes
            // "unknown", every flag is false and version stays 2.
            val known = tier in setOf("full", "deca_only", "none") && version == 1 && caps != null
            val paid = active && tier in setOf("full", "deca_only")
            // A capability counts only when its value is boolean true.
            fun allowed(name: String) = known && caps?.opt(name) == true
            return SubscriptionAccess(
                tier = if (known) tier else "unknown",
                documentsRead = allowed("documents_read"),
                documentsCreate = paid && allowed("documents_create") && (tier != "deca_only" || owner),
                driversManage = paid && owner && allowed("drivers_manage"),
                documentResourcesManage = paid && owner && allowed("document_resources_manage"),
                erp = paid && tier == "full" && allowed("erp"),
                version = version
            )
        }
    }
}
