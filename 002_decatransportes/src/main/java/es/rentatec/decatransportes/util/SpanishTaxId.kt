/*
 * Validates the control character of Spanish tax ids, picking the rule by format; error reports
 * only a definite mismatch, so unrecognised formats give no message.
 */
package es.rentatec.decatransportes.util

object SpanishTaxId {
    private const val letters = "TRWAGMYFPDXBNJZSQVHLCKE"
    private const val controlLetters = "JABCDEFGHI"

    // null when the value is not in a recognised Spanish tax id format.
    fun checksum(value: String): Boolean? {
        val id = value.trim().uppercase()
        fun letter(n: Int): Char = letters[n % 23]
        return when {
            id.matches(Regex("[0-9]{8}[A-Z]")) -> id[8] == letter(id.take(8).toInt())
            // The X, Y or Z prefix becomes 0, 1 or 2 before the mod-23 lookup.
            id.matches(Regex("[XYZ][0-9]{7}[A-Z]")) -> id[8] == letter(("XYZ".indexOf(id[0]).toString() + id.substring(1, 8)).toInt())
            id.matches(Regex("[KLM][0-9]{7}[A-Z]")) -> id[8] == letter(id.substring(1, 8).toInt())
            id.matches(Regex("[ABCDEFGHJNPQRSUVW][0-9]{7}[0-9A-Z]")) -> {
                // Odd positions are doubled and their digits added, so 7 counts as 5; a sum of 23
                // gives control 7, accepted as '7' or 'G'.
                val sum = (1..7).sumOf { i -> val n = id[i].digitToInt(); if (i % 2 == 0) n else (n * 2 / 10) + (n * 2 % 10) }
                val control = (10 - sum % 10) % 10
                id[8] == '0' + control || id[8] == controlLetters[control]
            }
            else -> null
        }
    }

    fun error(value: String, party: String): String? =
        if (checksum(value) == false) "Revisa el NIF del $party: su carácter de control no coincide. No se ha emitido la factura." else null
}
