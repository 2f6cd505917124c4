package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.CircuitReservationSnapshot

/**
 * Load state of the circuit reservation snapshot; Unavailable carries no data.
 */
sealed interface CircuitReservationView {
    data object Loading : CircuitReservationView
    data class Loaded(val snapshot: CircuitReservationSnapshot) : CircuitReservationView
    data object Unavailable : CircuitReservationView
}
