/*
 * Groups the driver, vehicle, trailer and document lists into one value, so they can be passed
 * around and compared for equality as a single unit.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.TruckDocument
import es.rentatec.decatransportes.model.TruckDriver
import es.rentatec.decatransportes.model.TruckTrailer
import es.rentatec.decatransportes.model.TruckVehicle

internal data class TruckDataBundle(
    val drivers: List<TruckDriver>,
    val vehicles: List<TruckVehicle>,
    val trailers: List<TruckTrailer>,
    val documents: List<TruckDocument>
)
