package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

// Forwards an edited leg to the itinerary change handler together with its position
private class LegChangeHandler(
    private val onChange: (List<PassengerService>) -> Unit,
    private val legs: List<PassengerService>,
    private val index: Int?
) : (PassengerService) -> Unit {
    /**
     * Holds onChange, legs and index so every edit reaches applyLegChange with the same context;
     * index may be null.
     */
    override fun invoke(updated: PassengerService) {
        applyLegChange(onChange, legs, index, updated)
    }
}
