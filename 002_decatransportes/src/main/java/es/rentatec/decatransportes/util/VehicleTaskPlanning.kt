/*
 * Decides whether a vehicle-task service may be cancelled or deleted, builds the JSON request for
 * that action and checks the server's delete acknowledgement. A service counts as unused only
 * while it has a 64-hex revision, no linked document, no driver progress or final mileage and no
 * office finish. The remaining functions derive departure and appointment times from the service's
 * text fields and find open tasks that share a vehicle or driver and depart no later than a
 * candidate.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

import org.json.JSONObject

object VehicleTaskPlanning {
    private fun unused(service: PassengerService): Boolean =
        service.isVehicleTask &&
            service.id > 0 &&
            service.mobileRevision.matches(Regex("[a-f0-9]{64}")) &&
            service.decaDocumentId == 0L &&
            !service.officeFinished &&
            service.driverState !in setOf("started", "in_progress", "completed", "finished") &&
            service.driverStartedAt.isBlank() &&
            service.driverFinishedAt.isBlank() &&
            service.finalMileageKm == 0

    /**
     * Cancelling applies to planned or confirmed services and deleting only to already cancelled
     * ones, so a delete needs a cancel first.
     */
    fun canCancel(service: PassengerService): Boolean =
        unused(service) && service.status in setOf(PassengerServiceStatus.PLANNED, PassengerServiceStatus.CONFIRMED)

    fun canDelete(service: PassengerService): Boolean =
        unused(service) && service.status == PassengerServiceStatus.CANCELLED

    fun actionRequest(data: PassengerOpsData, expected: PassengerService, action: String, key: String): JSONObject {
        require(action in setOf("cancel", "delete")) { "Operación de encargo no disponible." }
        require(key.matches(Regex("[A-Za-z0-9_-]{16,100}"))) { "Falta la clave de esta operación." }
        val current = data.services.singleOrNull { it.id == expected.id }
        // The expected copy must equal the one in the current data, so any change since it was
        // read, or a missing or duplicated id, rejects the request.
        require(current != null && current == expected && if (action == "delete") canDelete(current) else canCancel(current)) {
            "El encargo ha cambiado. Cierra esta ventana y actualiza su estado antes de continuar."
        }
        return JSONObject()
            .put("action", action)
            .put("source_id", current.id)
            .put("expected_revision", current.mobileRevision)
            .put("request_key", key)
    }

    fun requireDeleteAcknowledgement(result: JSONObject, companyId: Long, sourceId: Long) {
        // Accepts only an Int or Long id equal to the expected one.
        fun exactId(key: String, expected: Long): Boolean {
            val value = result.opt(key)
            // A numeric string or a decimal value such as 5.0 fails the check.
            return value is Int && value.toLong() == expected || value is Long && value == expected
        }
        require(
            companyId > 0 && sourceId > 0 &&
                result.opt("ok") == true &&
                result.opt("deleted") == true &&
                exactId("company_id", companyId) &&
                exactId("source_id", sourceId)
        ) { "No se pudo verificar qué encargo se eliminó. Conserva la operación pendiente y compruébala de nuevo." }
    }

    fun departure(service: PassengerService): LocalDateTime? = runCatching {
        LocalDate.parse(service.date).atTime(LocalTime.parse(service.startTime))
    }.getOrNull()

    /** Departure and the appointment time from the notes, or the departure again when there is none or it is earlier. */
    fun knownOutbound(service: PassengerService): Pair<LocalDateTime, LocalDateTime>? {
        val origin = departure(service) ?: return null
        // Only a first line of the notes of the form "Cita: HH:MM" counts; departure 08:00 with
        // "Cita: 09:30" gives 08:00 to 09:30, while "Cita: 07:00" gives 08:00 to 08:00.
        val appointmentTime = Regex("""^Cita: ([0-9]{2}:[0-9]{2})(?:\r?\n|$)""")
            .find(service.notes)?.groupValues?.get(1)
        val appointment = appointmentTime?.let { runCatching { origin.toLocalDate().atTime(LocalTime.parse(it)) }.getOrNull() }
        val destination = appointment?.takeIf { !it.isBefore(origin) } ?: origin
        return origin to destination
    }

    fun sharesResources(first: PassengerService, second: PassengerService): Boolean {
        // Plates are compared after uppercasing and dropping non-alphanumerics, so "1234-abc"
        // matches "1234 ABC"; an empty plate never matches.
        val vehicle = first.vehiclePlate.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }
        // Zero ids mean no driver and are removed; the secondary driver counts only when team
        // driving is set.
        val drivers = setOf(first.driverMembershipId, if (first.teamDriving) first.secondaryDriverMembershipId else 0L) - 0L
        return vehicle.isNotEmpty() && vehicle == second.vehiclePlate.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' } ||
            second.driverMembershipId in drivers ||
            (second.teamDriving && second.secondaryDriverMembershipId in drivers)
    }

    fun pendingFor(data: PassengerOpsData, candidate: PassengerService): List<PassengerService> {
        // A candidate with an unparseable departure has no pending tasks, and other services whose
        // departure cannot be parsed are left out.
        val start = departure(candidate) ?: return emptyList()
        return data.services.filter {
            it.id != candidate.id &&
                it.isOpenVehicleTask &&
                sharesResources(it, candidate) &&
                departure(it)?.let { time -> !time.isAfter(start) } == true
        }
    }
}
