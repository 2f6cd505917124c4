/*
 * Describes a trailer record and derives a one-line label from its plate and type.
 */
package es.rentatec.decatransportes.model

data class TruckTrailer(
    val id: Long,
    val trailerPlate: String,
    val trailerType: String,
    val notes: String,
    val active: Boolean
) {
    /**
     * A blank type is dropped and a blank plate shows "Sin matrícula", so plate "" with type
     * "Caja" gives "Sin matrícula · Caja".
     */
    val displayName: String
        get() = listOfNotNull(
            trailerPlate.ifBlank { "Sin matrícula" },
            trailerType.ifBlank { null }
        ).joinToString(" · ")
}
