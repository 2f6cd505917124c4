package es.rentatec.decatransportes.api

import java.util.Locale
import org.json.JSONObject

/**
 * Dirección fiscal del cliente de facturación.
 *
 * [countryCode] es un código de país; por defecto "ESP".
 */
data class ClientBillingAddress(
    val street: String = "",
    val postalCode: String = "",
    val city: String = "",
    val province: String = "",
    val countryCode: String = "ESP"
) {
    /**
     * Uppercasing with Locale.ROOT keeps the result the same under every device locale. parse
     * stores values untrimmed, so only this output is trimmed.
     */
    fun json(): JSONObject = JSONObject()
        .put("street", street.trim())
        .put("postal_code", postalCode.trim())
        .put("city", city.trim())
        .put("province", province.trim())
        .put("country_code", countryCode.trim().uppercase(Locale.ROOT))

    /** Dirección en una sola línea, sin las partes vacías. */
    fun formatted(): String = listOf(
        street,
        listOf(postalCode, city).filter { it.isNotBlank() }.joinToString(" "),
        province,
        countryCode
    ).filter { it.isNotBlank() }.joinToString(", ")

    companion object {
        // Missing keys become "", except country_code, which falls back to "ESP".
        fun parse(j: JSONObject): ClientBillingAddress = ClientBillingAddress(
            street = j.optString("street"),
            postalCode = j.optString("postal_code"),
            city = j.optString("city"),
            province = j.optString("province"),
            countryCode = j.optString("country_code", "ESP")
        )
    }
}
