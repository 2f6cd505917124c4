/*
 * Derives text from a PassengerService: a detail text merging details and stops, and a legal key
 * of normalised fields built on that detail text. Secondary-driver fields count only when
 * teamDriving is true.
 */
package es.rentatec.decatransportes.model

fun PassengerService.decaDetailText(): String = buildString {
    // Stops are kept only for "discrecional" and "turistico"; any other type gets an empty string
    // here.
    val stops = intermediateStops.trim().takeIf { serviceType in setOf("discrecional", "turistico") }.orEmpty()
    // A type label is used only when details are blank and there are no stops, so blank details
    // plus stops yield just the stops.
    val base = details.trim().ifBlank {
        if (stops.isNotBlank()) {
            ""
        } else when (serviceType) {
            "turistico" -> "Servicio turístico"
            "discrecional" -> "Servicio discrecional"
            "colaboracion_regular_especial" -> "Colaboración en servicio regular especial"
            "refuerzo_regular" -> "Refuerzo de servicio regular"
            else -> "Servicio de transporte de viajeros"
        }
    }
    if (base.isNotBlank()) append(base)
    if (stops.isNotBlank()) {
        // The newline is added only if a base was appended first.
        if (isNotEmpty()) append("\n")
        append(stops)
    }
}

// Each field is written as "<length>:<value>" so the joined key is unambiguous.
fun PassengerService.decaLegalKey(): String =
    listOf(
        date.trim(),
        clientName.trim(),
        clientTaxId.trim().uppercase(),
        origin.trim(),
        destination.trim(),
        serviceType.trim(),
        decaDetailText().trim(),
        vehiclePlate.trim().uppercase(),
        driverMembershipId.toString(),
        driverName.trim(),
        driverTaxId.trim().uppercase(),
        teamDriving.toString(),
        if (teamDriving) secondaryDriverMembershipId.toString() else "",
        if (teamDriving) secondaryDriverName.trim() else "",
        if (teamDriving) secondaryDriverTaxId.trim().uppercase() else ""
    ).joinToString("") { "${it.length}:$it" }

/** The same key, with the service passed in. */
@JvmName("decaLegalKeyOf")
fun decaLegalKey(service: PassengerService): String = service.decaLegalKey()
