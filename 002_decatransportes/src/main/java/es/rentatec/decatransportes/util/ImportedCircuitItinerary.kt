package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService

/**
 * A circuit read from an itinerary file: its name and period (ISO dates as written in the file),
 * one draft service a day, and the notes shared by every day.
 */
data class ImportedCircuitItinerary(
    val name: String,
    val startDate: String,
    val endDate: String,
    val services: List<PassengerService>,
    val driverNotes: String,
)
