/*
 * Runs the given non-suspending block on the caller's dispatcher and returns its result.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.DriverActionResult

suspend fun driverActionCall(block: () -> DriverActionResult): DriverActionResult = block()
