/*
 * Records whether to generate now, with optional Canarias details defaulting to null.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CanariasDetails

data class MultiVehicleDecaChoice(
    val generateNow: Boolean,
    val canarias: CanariasDetails? = null
)
