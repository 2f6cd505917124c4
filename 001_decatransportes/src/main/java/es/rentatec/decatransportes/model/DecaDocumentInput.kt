package es.rentatec.decatransportes.model

import java.time.LocalDate

/** Convierte los saltos de línea (reales o escritos como `\n`/`\r`), tabuladores y espacios
 *  repetidos en un único espacio y recorta los extremos. */
internal fun normalizedDecaLine(value: String): String =
    value
        .replace("\\n", " ")
        .replace("\\r", " ")
        .replace("[\r\n\t]+".toRegex(), " ")
        .replace("\\s{2,}".toRegex(), " ")
        .trim()

/** Valida los datos del documento DECA sin generarlo.
 *  Devuelve el primer mensaje de error, o `null` cuando todo es válido. */
fun decaDocumentInputError(
    plate: String,
    date: String,
    contractor: String,
    taxId: String,
    origin: String,
    destination: String,
    reason: String = "",
): String? {
    // Only the first failing field is reported, checked in list order. Plate and tax ID are
    // measured after uppercasing, which can lengthen text (ß becomes SS).
    listOf(
        Triple("La matrícula", plate.uppercase(), 20),
        Triple("El contratante", contractor, 180),
        Triple("El NIF del contratante", taxId.uppercase(), 30),
        Triple("El origen", origin, 255),
        Triple("El destino", destination, 255),
    ).forEach { (label, value, limit) ->
        val normalized = normalizedDecaLine(value)
        if (normalized.any { it.isISOControl() }) {
            return "$label contiene un carácter no válido. Revísalo antes de generar."
        }
        // Counts code points, not UTF-16 units, so an emoji counts as one character towards the
        // limit.
        if (normalized.codePointCount(0, normalized.length) > limit) {
            return "$label supera los $limit caracteres. Acorta el texto; no se recortará al generar."
        }
    }
    if (date.isNotBlank()) {
        // A blank date passes. The pattern rejects forms such as a signed year, and parse then
        // rejects impossible days like 2023-02-30.
        if (date.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) {
            if (runCatching { LocalDate.parse(date) }.isFailure) return "Selecciona una fecha de servicio válida."
        } else return "Selecciona una fecha de servicio válida."
    }
    // The reason is only trimmed, not normalized, so inner line breaks count towards the 500.
    if (reason.trim().codePointCount(0, reason.trim().length) > 500) {
        return "El motivo de rectificación supera los 500 caracteres. Acorta el texto antes de generar."
    }
    return null
}
