/*
 * Calls the block once, without switching dispatcher, and returns its result.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.TruckActionResult
import es.rentatec.decatransportes.model.TruckDriver

suspend fun driverActionResult(block: () -> TruckActionResult<TruckDriver>) = block()
