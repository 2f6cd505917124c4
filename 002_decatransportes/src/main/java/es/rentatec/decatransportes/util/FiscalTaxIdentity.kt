/*
 * Normalises tax identifiers so that two spellings of the same id compare equal.
 */
package es.rentatec.decatransportes.util

import java.util.Locale

object FiscalTaxIdentity {
    /**
     * Input over 30 chars is refused before stripping. Then "b1234567-x " becomes "B1234567X", and
     * any other shape yields null.
     */
    fun canonical(value: String): String? =
        value.takeIf { it.length <= 30 }?.uppercase(Locale.ROOT)
            ?.filterNot { it == '-' || it.isWhitespace() }
            ?.takeIf { it.matches(Regex("[A-Z0-9]{9}")) }

    /**
     * Two ids that both fail canonical never count as equal.
     */
    fun same(first: String, second: String) =
        canonical(first)?.let { it == canonical(second) } == true
}
