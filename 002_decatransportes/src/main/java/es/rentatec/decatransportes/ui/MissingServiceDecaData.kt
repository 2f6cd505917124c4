/*
 * Exception that names the service's missing fields: fields ["x","y"] give the message "Falta
 * completar: x, y."
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

class MissingServiceDecaData(
    val service: PassengerService,
    val fields: List<String>
) : IllegalArgumentException(
    "Falta completar: ${fields.joinToString(", ")}."
)
