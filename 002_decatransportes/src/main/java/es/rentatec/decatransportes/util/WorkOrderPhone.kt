/*
 * Normalises phone numbers typed for a work order. initial prefills the input, giving "+34 " when
 * it is empty and adding "+34 " to a bare nine-digit number. forWhatsApp checks the allowed
 * characters and where the plus sign sits, strips a 00 prefix before the length check, and returns
 * either the text as typed or "+34" plus nine national digits. Failures throw
 * IllegalArgumentException through require.
 */
package es.rentatec.decatransportes.util

object WorkOrderPhone {
    fun initial(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return "+34 "
        val digits = trimmed.filter { it in '0'..'9' }
        // For example, "600 000 000" becomes "+34 600 000 000", while "0034600000000" or any
        // length other than 9 digits is returned unchanged.
        return if (!trimmed.startsWith("+") && !trimmed.startsWith("00") && digits.length == 9) {
            "+34 $trimmed"
        } else trimmed
    }

    fun forWhatsApp(value: String): String {
        val trimmed = value.trim()
        require(trimmed.isNotEmpty() && trimmed.all { character ->
            character in '0'..'9' || character in "+() -." || character.isWhitespace()
        }) { "Escribe el número de WhatsApp con su prefijo, por ejemplo +34 600 000 000." }
        require(trimmed.count { it == '+' } <= 1 && (!trimmed.contains('+') || trimmed.startsWith('+'))) {
            "El signo + solo puede aparecer al comienzo del teléfono."
        }
        val digitsOnly = trimmed.filter { it in '0'..'9' }
        val internationalPrefix = trimmed.startsWith('+') || trimmed.startsWith("00")
        val digits = if (trimmed.startsWith("00")) digitsOnly.drop(2) else digitsOnly
        // The digit count ignores a 00 prefix, so "0044 20..." is checked as "4420...".
        require(digits.length in 8..15 && !digits.startsWith('0')) {
            "Revisa el número y su prefijo. Ejemplo: +34 600 000 000."
        }
        // Spanish numbers: nine national digits, optionally preceded by 34.
        if (!internationalPrefix && digits.length == 9 || digits.startsWith("34") && digits.length == 11) {
            val nationalNumber = if (digits.length == 9) digits else digits.drop(2)
            require(nationalNumber.length == 9) {
                "El teléfono español debe tener nueve cifras después del +34."
            }
            return if (internationalPrefix) trimmed else "+34$nationalNumber"
        }
        require(internationalPrefix) {
            "Para teléfonos fuera de España, indica el prefijo internacional con + o 00."
        }
        // Catches a prefixed Spanish number with the wrong length, such as "+34 60000000" (10
        // digits).
        require(!digits.startsWith("34") || digits.length == 11) {
            "El teléfono español debe tener nueve cifras después del +34."
        }
        return trimmed
    }
}
