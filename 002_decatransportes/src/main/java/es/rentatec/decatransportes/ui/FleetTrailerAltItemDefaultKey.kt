/*
 * Returns null for any item, leaving lazy lists to key by position.
 */
package es.rentatec.decatransportes.ui

object FleetTrailerAltItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
