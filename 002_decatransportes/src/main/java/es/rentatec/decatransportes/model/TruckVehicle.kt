/*
 * Describes a tractor vehicle record and derives a label from its notes, plate and type.
 */
package es.rentatec.decatransportes.model

data class TruckVehicle(
    val id: Long,
    val tractorPlate: String,
    val vehicleType: String,
    val transportAuthorization: String,
    val notes: String,
    val active: Boolean
) {
    /**
     * Notes come first when not blank; blank notes and type are omitted, so notes "Ruta norte"
     * with empty plate and type give "Ruta norte · Sin matrícula".
     */
    val displayName: String
        get() = listOfNotNull(
            notes.ifBlank { null },
            tractorPlate.ifBlank { "Sin matrícula" },
            vehicleType.ifBlank { null }
        ).joinToString(" · ")
}
