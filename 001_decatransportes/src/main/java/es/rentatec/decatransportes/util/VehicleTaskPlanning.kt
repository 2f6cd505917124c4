/*
 * Decides which of cancel, delete and finish a vehicle task allows, builds the JSON request for
 * the chosen action, and checks the JSON reply before the caller treats that action as done.
 * actionRequest looks the service up again in the PassengerOpsData it is given and refuses if that
 * copy differs from the one the caller saw, so it must be given freshly loaded data. The rest
 * derives departure times and an outbound window from a "Cita: HH:mm" note, and finds earlier open
 * vehicle tasks that share a plate or driver with a candidate.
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
    /**
     * A revision passes only if it is exactly 64 lowercase hex characters, so uppercase hex fails.
     */
    private val promotedAdminAction = Regex("[a-f0-9]{64}")

    /**
     * Shared precondition for cancel and delete: a saved vehicle task with a valid revision, no
     * Deca document, not finished by the office, and no sign that the driver started, finished or
     * logged mileage.
     */
    private fun unused(service: PassengerService): Boolean =
        service.isVehicleTask && service.id > 0 && promotedAdminAction.matches(service.mobileRevision) &&
            service.decaDocumentId == 0L && service.officeFinished == false &&
            service.driverState !in setOf("started", "in_progress", "completed", "finished") &&
            service.driverStartedAt.isBlank() && service.driverFinishedAt.isBlank() &&
            service.finalMileageKm == 0

    fun canCancel(service: PassengerService): Boolean = unused(service) &&
        service.status in setOf(PassengerServiceStatus.PLANNED, PassengerServiceStatus.CONFIRMED)

    fun canDelete(service: PassengerService): Boolean = unused(service) &&
        service.status == PassengerServiceStatus.CANCELLED

    /**
     * Looser than cancel: the driver may have started, but not completed or finished, and the
     * status must be CONFIRMED or IN_PROGRESS.
     */
    fun canFinish(service: PassengerService): Boolean =
        service.isVehicleTask && service.id > 0 && promotedAdminAction.matches(service.mobileRevision) &&
            service.decaDocumentId == 0L && !service.officeFinished &&
            service.driverState !in setOf("completed", "finished") &&
            service.driverFinishedAt.isBlank() &&
            service.status in setOf(PassengerServiceStatus.CONFIRMED, PassengerServiceStatus.IN_PROGRESS)

    fun actionRequest(
        data: PassengerOpsData,
        expected: PassengerService,
        action: String,
        key: String
    ): JSONObject {
        require(action in setOf("cancel", "delete", "finish")) { "Operación de encargo no disponible." }
        require(key.matches(Regex("[A-Za-z0-9_-]{16,100}"))) { "Falta la clave de esta operación." }
        // singleOrNull gives null both for a missing id and for a duplicated id, and either case
        // fails the equality check below.
        val current = data.services.singleOrNull { it.id == expected.id }
        // The action predicate runs against the state just compared with expected, so the request
        // reflects what the caller saw.
        require(current == expected && when (action) {
            "cancel" -> canCancel(current)
            "delete" -> canDelete(current)
            else -> canFinish(current)
        }) {
            "El encargo ha cambiado. Cierra esta ventana y actualiza su estado antes de continuar."
        }
        return JSONObject()
            .put("action", action)
            .put("source_id", current!!.id)
            .put("expected_revision", current.mobileRevision)
            .put("request_key", key)
    }

    // Only integral JSON values count as an exact id match.
    private fun exactId(result: JSONObject, key: String, expected: Long): Boolean {
        // A company_id sent as the number 5 matches 5, but the string "5" or the double 5.0 does
        // not.
        val value = result.opt(key)
        return (value is Int && value.toLong() == expected) || (value is Long && value == expected)
    }

    fun requireDeleteAcknowledgement(result: JSONObject, companyId: Long, sourceId: Long) {
        // ok and deleted must be the Boolean true, so a string "true" or a 1 is rejected.
        require(companyId > 0 && sourceId > 0 && result.opt("ok") == true &&
            result.opt("deleted") == true && exactId(result, "company_id", companyId) &&
            exactId(result, "source_id", sourceId)) {
            "No se pudo verificar qué encargo se eliminó. Conserva la operación pendiente y compruébala de nuevo."
        }
    }

    fun requireFinishAcknowledgement(record: JSONObject, sourceId: Long) {
        // optLong returns 0 for a missing id, which never matches because sourceId must be
        // positive. optString turns JSON true into "true" and 1 into "1", so both forms pass.
        require(sourceId > 0 && record.optLong("id") == sourceId &&
            record.optString("status") == "completed" &&
            record.optString("office_finished") in setOf("1", "true")) {
            "No se pudo verificar la finalización del encargo. Comprueba la misma operación."
        }
    }

    /**
     * Any parse failure, including a blank date or time, yields null instead of an exception.
     */
    fun departure(service: PassengerService): LocalDateTime? = try {
        LocalDate.parse(service.date).atTime(LocalTime.parse(service.startTime))
    } catch (e: Throwable) {
        null
    }

    fun knownOutbound(service: PassengerService): Pair<LocalDateTime, LocalDateTime>? {
        val start = departure(service) ?: return null
        // The Cita line must open the notes. With a start of 08:30 and "Cita: 09:15\n..." the
        // result is (08:30, 09:15), while a 07:00 appointment falls back to (08:30, 08:30).
        val appointment = Regex("^Cita: ([0-9]{2}:[0-9]{2})(?:\\r?\\n|$)")
            .find(service.notes)
            ?.groupValues
            ?.get(1)
            ?.let { value -> runCatching { start.toLocalDate().atTime(LocalTime.parse(value)) }.getOrNull() }
        return start to (appointment?.takeIf { it >= start } ?: start)
    }

    /**
     * "1234-bcd" and "1234 BCD" both become "1234BCD".
     */
    private fun plate(value: String): String =
        value.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }

    fun sharesResources(first: PassengerService, second: PassengerService): Boolean {
        val firstVehicle = plate(first.vehiclePlate)
        // The secondary driver counts only under team driving. Removing 0 keeps two driverless
        // tasks from matching.
        val firstDrivers = setOf(
            first.driverMembershipId,
            if (first.teamDriving) first.secondaryDriverMembershipId else 0L
        ) - 0L
        return (firstVehicle.isNotEmpty() && firstVehicle == plate(second.vehiclePlate)) ||
            second.driverMembershipId in firstDrivers ||
            (second.teamDriving && second.secondaryDriverMembershipId in firstDrivers)
    }

    fun pendingFor(data: PassengerOpsData, candidate: PassengerService): List<PassengerService> {
        // A candidate with an unparseable departure gets an empty list, and others with an
        // unparseable departure are skipped.
        val candidateStart = departure(candidate) ?: return emptyList()
        return data.services.filter { other ->
            other.id != candidate.id &&
                other.isOpenVehicleTask &&
                sharesResources(other, candidate) &&
                departure(other)?.let { it <= candidateStart } == true
        }
    }
}
