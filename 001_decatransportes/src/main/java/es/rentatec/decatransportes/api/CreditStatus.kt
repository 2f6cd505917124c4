/*
 * Checks a server's JSON reply about a company's sheet balance and builds a CreditStatus from it.
 * Each failed check throws with a Spanish message for the user. The checks run in order: identity,
 * price, balance, payment mode, then the three fixed packages, which are returned sorted by
 * credits.
 */
package es.rentatec.decatransportes.api

import org.json.JSONObject

data class CreditStatus(
    val companyId: Long, val balance: Int, val creditMode: Boolean,
    val canPurchase: Boolean, val effectiveMode: String,
    val packages: List<CreditPackage>,
) {
    companion object {
        fun parse(json: JSONObject, expectedCompanyId: Long): CreditStatus {
            // ok must be the boolean true, not a string. A missing company_id reads as 0, which
            // never passes because the expected id must be positive.
            require(expectedCompanyId > 0 && json.opt("ok") == true &&
                json.optString("contract") == "vultor-creditos-v1" &&
                json.optLong("company_id", 0L) == expectedCompanyId) {
                "No se pudo confirmar el saldo de esta empresa."
            }
            // Currency matches regardless of case. A price sent as the string "50" fails the
            // Number check, even though optDouble would convert it.
            require(json.optString("currency").equals("eur", true) &&
                json.opt("unit_price_cents") is Number &&
                json.optDouble("unit_price_cents") == 50.0) {
                "No se ha podido confirmar el precio por hoja."
            }
            val rawBalance = json.opt("balance")
            // The whole-number test accepts 12.0 but rejects 12.5, because 12.5.toInt() is 12.
            // Negative values and values above 1000000 are refused.
            require(rawBalance is Number &&
                rawBalance.toDouble() == rawBalance.toInt().toDouble() &&
                rawBalance.toInt() in 0..1000000) {
                "No se pudo confirmar el saldo de hojas."
            }
            require(json.opt("credit_mode") is Boolean && json.opt("can_purchase") is Boolean) {
                "No se pudo confirmar la modalidad de pago."
            }
            val effective = json.optString("effective_mode")
            // "credits" is accepted only when credit_mode is true; "subscription" and "none" need
            // no match.
            require(effective in setOf("subscription", "credits", "none") &&
                (effective != "credits" || json.opt("credit_mode") == true)) {
                "No se pudo confirmar la modalidad de pago."
            }
            // Package id to (credits, price in cents) that the server must report exactly
            val expected = mapOf(
                "credits_10" to (10 to 500),
                "credits_20" to (20 to 1000),
                "credits_50" to (50 to 2500),
            )
            val array = json.optJSONArray("packages") ?: error("No se pudieron confirmar los paquetes de hojas.")
            require(array.length() == expected.size) { "No se pudieron confirmar los paquetes de hojas." }
            val packages = (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                // An unknown id throws. Each price equals 50 cents per sheet, for example 20
                // sheets cost 1000 cents.
                val values = expected[item.optString("id")] ?: error("Paquete de hojas no reconocido.")
                require(item.opt("credits") is Number && item.opt("price_cents") is Number &&
                    item.optDouble("credits") == values.first.toDouble() &&
                    item.optDouble("price_cents") == values.second.toDouble()) {
                    "El paquete no coincide con el precio esperado."
                }
                CreditPackage(item.optString("id"), values.first, values.second)
            }
            // The length check alone would let two credits_10 entries through; their id set then
            // has two keys instead of three and fails here.
            require(packages.map { it.id }.toSet() == expected.keys) {
                "Hay paquetes repetidos."
            }
            return CreditStatus(
                expectedCompanyId, rawBalance.toInt(), json.getBoolean("credit_mode"),
                json.getBoolean("can_purchase"), effective, packages.sortedBy { it.credits },
            )
        }
    }
}
