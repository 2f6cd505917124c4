/*
 * Holds an optional date range as two ISO date strings, checked when built.
 */
package es.rentatec.decatransportes.tachograph

import java.time.LocalDate

data class TachoReferencePeriod(
    val from: String = "",
    val until: String = "",
) {
    init {
        // Whitespace-only counts as blank, so both blank means no period; exactly one blank throws
        // IllegalArgumentException.
        require(from.isBlank() == until.isBlank()) { "Indica las dos fechas del periodo o deja ambas vacías." }
        // Both dates must parse as yyyy-MM-dd or parsing throws; equal dates pass because only
        // isBefore is rejected.
        if (from.isNotBlank()) require(!LocalDate.parse(until).isBefore(LocalDate.parse(from))) { "El final no puede ser anterior al inicio." }
    }
}
