/*
 * Immutable pair of a vehicle's display name and plate, compared by value.
 */
package es.rentatec.decatransportes.util

data class SavedVehicle(val name: String, val plate: String)
