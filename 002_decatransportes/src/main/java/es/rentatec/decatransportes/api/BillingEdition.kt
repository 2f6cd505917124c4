/*
 * Turns the server's per-company billing-edition reply into an immutable record and decides
 * whether an invoice may be issued. parse accepts a reply only when its company ids match and its
 * product, component, system and release fields fit one of two profiles, legacy or VERI*FACTU. Any
 * failed check or JSON error collapses into unavailable(), which can never issue. canIssueFor then
 * checks the stored state again against the caller's company, tax id and capability, and
 * explanation maps the reason code to a Spanish message for the user.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.util.FiscalServerCompatibility
import es.rentatec.decatransportes.util.FiscalTaxIdentity
import es.rentatec.decatransportes.util.VerifactuRelease
import org.json.JSONObject

/** Fiscal edition reported by the server for one company. */
class BillingEdition private constructor(
    val companyId: Long,
    val adoptionState: String,
    val canIssue: Boolean,
    val reasonCode: String,
    val testingOnly: Boolean?,
    val legacy: Boolean = false,
    val issuerTaxId: String = "",
) {
    /**
     * False when the company differs or issuing is off. A legacy edition needs its stored tax id
     * to match the given one. The other path needs the release to be available, and testingOnly
     * must equal whether the capability's environment is "preproduction". With a null capability
     * that comparison is false, so testingOnly must be false; a null testingOnly never equals a
     * Boolean and always fails here.
     */
    fun canIssueFor(
        companyId: Long,
        issuerTaxId: String,
        capability: VerifactuCapability?,
    ): Boolean {
        if (this.companyId != companyId || !canIssue) return false
        return if (legacy) {
            adoptionState == "not_adopted" &&
                reasonCode == "legacy_not_migrated" &&
                FiscalTaxIdentity.same(this.issuerTaxId, issuerTaxId)
        } else {
            adoptionState == "adopted" &&
                reasonCode == "ready" &&
                VerifactuRelease.available(capability, companyId, issuerTaxId) &&
                testingOnly == (capability?.environment == "preproduction")
        }
    }

    /**
     * Codes not listed, including "edition_unconfirmed" from unavailable(), fall through to the
     * generic message.
     */
    val explanation: String
        get() = when (reasonCode) {
            "exclusive_onboarding_required" ->
                "Puedes activar VERI*FACTU con el certificado de tu empresa desde VERI*FACTU."
            "adoption_release_mismatch", "installation_mismatch" ->
                "La instalación o versión fiscal no coincide con la incorporación de esta empresa. Actualiza el estado fiscal antes de emitir."
            "authorization_missing" ->
                "Falta una autorización fiscal válida para esta empresa. Revisa o renueva el certificado desde VERI*FACTU."
            "fiscal_schema_required" -> "El servidor necesita completar la actualización fiscal antes de emitir."
            "issuer_mismatch", "authorization_identity_mismatch" -> "La identidad fiscal configurada no coincide con esta empresa. Revisa el NIF y el certificado de tu empresa."
            "ready" -> "La empresa está incorporada a la edición VERI*FACTU. La aceptación se consulta en cada factura."
            "legacy_not_migrated" -> "VERI*FACTU no está activado para esta empresa."
            else -> "El servidor no confirma la edición VERI*FACTU y el permiso de emisión. Actualiza el estado fiscal antes de emitir."
        }

    companion object {
        const val ENDPOINT = "billing_company.php"

        /**
         * Company id 0 with canIssue false, so canIssueFor rejects it for any company.
         */
        fun unavailable() = BillingEdition(0, "unknown", false, "edition_unconfirmed", null)

        /**
         * runCatching catches every require failure and every missing key from getJSONObject or
         * getString, so a malformed reply yields unavailable() instead of throwing.
         */
        internal fun parse(response: JSONObject, companyId: Long): BillingEdition = runCatching {
            // Needs a JSON boolean true; the string "true" fails, as does a non-positive
            // companyId.
            require(response.opt("ok") == true && companyId > 0)
            // The top-level id is optional but must match if present; the row's id below is
            // mandatory, since a null never equals companyId.
            if (response.has("company_id")) require(parseExactCompany(response) == companyId)
            val row = response.getJSONObject("billing_edition")
            require(parseExactCompany(row) == companyId)
            // The profile is chosen by fiscal_product alone. The legacy branch also needs a valid
            // tax id and a top-level verifactu_enabled of exactly false, so a missing key fails.
            val legacy = row.opt("fiscal_product") == "rentatec-legacy"
            val issuerTaxId = row.optString("issuer_tax_id", "")
            if (legacy) {
                require(
                    row.opt("component") == "rentatec-legacy" &&
                        row.opt("system_id") == "PB" &&
                        row.opt("server_release") == "legacy" &&
                        FiscalServerCompatibility.supports(row) &&
                        FiscalTaxIdentity.canonical(issuerTaxId) != null &&
                        response.opt("verifactu_enabled") == false,
                )
            } else {
                require(
                    row.opt("fiscal_product") == "rentatec-fiscal-verifactu" &&
                        row.opt("component") == "rentatec-fiscal-verifactu" &&
                        FiscalServerCompatibility.supports(row) &&
                        row.opt("system_id") == "PV" &&
                        row.opt("server_release") == "20261110.vf-only",
                )
            }
            // Both permissions must be JSON true in either profile.
            require(row.opt("can_read_history") == true && row.opt("can_manage_payments") == true)
            val state = row.getString("adoption_state")
            require(state in setOf("unknown", "not_adopted", "adopted"))
            // A missing or non-boolean can_issue throws, which ends in unavailable().
            val issue = row.opt("can_issue") as? Boolean ?: throw IllegalStateException("Missing permission")
            val reason = row.getString("reason_code")
            // Allows 1 to 80 lowercase letters or underscores, e.g. "ready" passes; "Ready" and ""
            // fail.
            require(Regex("[a-z_]{1,80}").matches(reason))
            // A present but non-boolean testing_only is read as null, the same as an absent one.
            val testingOnly = if (row.has("testing_only")) row.opt("testing_only") as? Boolean else null
            // A legacy edition must be able to issue, so legacy rows never come back with canIssue
            // false.
            if (legacy) {
                require(state == "not_adopted" && issue && reason == "legacy_not_migrated")
            } else {
                // An issuing edition must be adopted, ready and carry a testing flag; a
                // non-issuing one may not claim "ready".
                if (issue) require(state == "adopted" && reason == "ready" && testingOnly != null)
                else require(reason != "ready")
            }
            BillingEdition(companyId, state, issue, reason, testingOnly, legacy, issuerTaxId)
        }.getOrElse { unavailable() }

        /**
         * Accepts a number or a numeric string: 12 and "12" give 12, 12.5 gives null through
         * "12.5", and other types give null.
         */
        private fun parseExactCompany(row: JSONObject): Long? {
            val value = row.opt("company_id")
            return if (value is Number || value is String) value.toString().toLongOrNull() else null
        }
    }
}
