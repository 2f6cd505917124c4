/*
 * Checks text length in code points and normalizes money input written with a comma or a dot to
 * two decimals.
 */
package es.rentatec.decatransportes.model

import java.math.BigDecimal

fun workshopTextWithin(value: String, maximum: Int): Boolean =
    value.codePointCount(0, value.length) <= maximum

fun workshopMoney(value: String): String? {
    val normalized = value.trim().replace(',', '.')
    // An input of " 12,5 " becomes "12.5" here and is returned as "12.50"; input outside this
    // pattern returns null.
    if (!normalized.matches(Regex("\\d{1,8}(\\.\\d{1,2})?"))) return null
    return runCatching {
        BigDecimal(normalized)
            .setScale(2)
            .takeIf { it <= BigDecimal("99999999.99") }
            ?.toPlainString()
    }.getOrNull()
}
