/*
 * Checks each passenger service's texts against per-field length limits and returns the first
 * violation as a message, or null when every field fits. For each service it matches the main and
 * second driver in the driver list by membership id, and falls back to the names and tax ids
 * stored on the service. Each value is passed through sanitizeDecaSingleLine, and tax ids and
 * plates are uppercased before measuring. Services and fields are scanned in list order.
 */
package es.rentatec.decatransportes.model

/** Comprueba que los textos de cada servicio caben en los límites del documento DECA.
 *  No modifica los servicios: un valor excesivo se notifica en lugar de recortarse. */
object ServiceDecaTextLimits {
    /**
     * When includeUnusedSecondary is false, the second-driver fields are checked only for
     * team-driving services.
     */
    fun firstError(
        services: List<PassengerService>,
        drivers: List<DriverAccess>,
        includeUnusedSecondary: Boolean = true,
    ): String? = services.firstNotNullOfOrNull { service ->
        val driver = drivers.firstOrNull { it.membershipId == service.driverMembershipId }
        // With no matching membership this is null, so the secondary name and tax id stored on the
        // service are used instead.
        val secondDriver = drivers.firstOrNull { it.membershipId == service.secondaryDriverMembershipId }
        listOfNotNull(
            Field("La empresa contratante", service.clientName, 180),
            Field("El NIF/CIF del contratante", service.clientTaxId, 30, true),
            Field("El origen", service.origin, 180),
            Field("El destino", service.destination, 180),
            Field("La matrícula", service.vehiclePlate, 30, true),
            Field("El nombre del conductor", driver?.driverName ?: service.driverName, 180),
            Field("El DNI/NIF del conductor", driver?.dni ?: service.driverTaxId, 30, true),
            if (service.teamDriving || includeUnusedSecondary) Field(
                "El nombre del segundo conductor",
                secondDriver?.driverName ?: service.secondaryDriverName,
                180,
            ) else null,
            if (service.teamDriving || includeUnusedSecondary) Field(
                "El DNI/NIF del segundo conductor",
                secondDriver?.dni ?: service.secondaryDriverTaxId,
                30,
                true,
            ) else null,
        ).firstNotNullOfOrNull { field ->
            val saved = field.value.sanitizeDecaSingleLine(Int.MAX_VALUE).let {
                // Uppercasing happens before measuring because it can change length: "ß" becomes
                // "SS".
                if (field.uppercase) it.uppercase() else it
            }
            // Length counts UTF-16 chars, so a character outside the Basic Multilingual Plane
            // counts as two.
            if (saved.length > field.limit) {
                // The message is prefixed with the service reference, or with the date if the
                // reference is blank, or with nothing if both are blank.
                val reference = service.reference.ifBlank { service.date }.takeIf { it.isNotBlank() }?.let { "$it: " }.orEmpty()
                "$reference${field.label} admite hasta ${field.limit} caracteres. Acorta ese campo; el texto no se ha recortado ni guardado."
            } else null
        }
    }

    /** Campo a comprobar: etiqueta del mensaje, valor, longitud máxima y si se guarda en mayúsculas. */
    private data class Field(val label: String, val value: String, val limit: Int, val uppercase: Boolean = false)
}
