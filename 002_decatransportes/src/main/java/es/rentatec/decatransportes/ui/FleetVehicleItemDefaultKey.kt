/*
 * Returns null for any item, leaving lazy lists to key by position.
 */
package es.rentatec.decatransportes.ui

object FleetVehicleItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
