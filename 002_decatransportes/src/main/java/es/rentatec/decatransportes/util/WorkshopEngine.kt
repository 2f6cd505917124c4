/*
 * Builds the workshop view of the fleet, one row per vehicle. Each row pairs notices with the open
 * services booked on that vehicle's plate. Notices come from the vehicle's status, its document
 * expiry dates and its maintenance date and km targets. Rows are then sorted by priority, name and
 * id. The `today` argument is passed to every date check, so a single call judges everything
 * against one day. `filter` then narrows those rows by a `WorkshopFilter` and a text query.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.VehicleOpsStatus
import java.time.LocalDate

object WorkshopEngine {
    /**
     * A date counts as upcoming up to and including 45 days after today: if today is 1 January, a
     * date of 15 February is upcoming and 16 February gives no notice.
     */
    const val UPCOMING_DAYS = 45L
    /**
     * Distance left to the km maintenance target that still counts as upcoming, inclusive: 1000 km
     * left is upcoming, 1001 km left is not.
     */
    const val UPCOMING_KM = 1_000

    /**
     * Removes whitespace and hyphens and uppercases, so "1234-abc" and "1234 ABC" both become
     * "1234ABC"; both plates are normalized before they are compared.
     */
    fun plateKey(value: String) = value.filterNot { it.isWhitespace() || it == '-' }.uppercase()

    fun inspect(data: PassengerOpsData, today: LocalDate = LocalDate.now()): List<WorkshopVehicle> {
        // Ids from today's agenda, so a service dated before today still counts as assigned while
        // it appears there.
        val activeServices = OperationsHubEngine.agenda(data, today).map { it.id }.toSet()
        return data.vehicles.map { vehicle ->
            val notices = buildList {
                if (vehicle.status == VehicleOpsStatus.WORKSHOP) add(
                    WorkshopNotice("En taller", "Revisa las asignaciones antes de volver a programarlo.", WorkshopLevel.ATTENTION)
                )
                if (vehicle.status == VehicleOpsStatus.OUT_OF_SERVICE) add(
                    WorkshopNotice("Fuera de servicio", "Revisa las asignaciones y actualiza su estado cuando pueda salir.", WorkshopLevel.ATTENTION)
                )

                expiry("ITV", vehicle.itvExpiry, required = true, today = today)?.let(::add)
                expiry("Seguro", vehicle.insuranceExpiry, required = true, today = today)?.let(::add)
                // Taxis skip the tachograph check entirely.
                if (!vehicle.isTaxi) expiry("Tacógrafo", vehicle.tachographExpiry, required = true, today = today)?.let(::add)

                expiry("Mantenimiento", vehicle.nextMaintenanceDate, required = false, today = today)?.let(::add)
                // For example, a target of 60000 at 59500 km leaves 500, which is UPCOMING; at
                // 60200 km it leaves -200, which is ATTENTION.
                val remaining = vehicle.nextMaintenanceKm - vehicle.mileageKm
                // A target of zero or less means no km target is set, so no km notice is produced.
                if (vehicle.nextMaintenanceKm > 0) when {
                    remaining <= 0 -> add(
                        WorkshopNotice("Mantenimiento por km", "Alcanzado · ${vehicle.nextMaintenanceKm} km", WorkshopLevel.ATTENTION)
                    )
                    remaining <= UPCOMING_KM -> add(
                        WorkshopNotice("Mantenimiento por km", "Faltan $remaining km · a los ${vehicle.nextMaintenanceKm} km", WorkshopLevel.UPCOMING)
                    )
                }
                // MISSING only when neither a maintenance date nor a km target is set; a
                // maintenance date that is present but unparsable is already reported by `expiry`.
                if (vehicle.nextMaintenanceDate.isBlank() && vehicle.nextMaintenanceKm <= 0) add(
                    WorkshopNotice("Mantenimiento", "Próxima revisión pendiente de programar", WorkshopLevel.MISSING)
                )
            }

            // Open services on this plate that are today or later, or still running from earlier days
            val assigned = data.services.filter { service ->
                service.status !in setOf(PassengerServiceStatus.QUOTE, PassengerServiceStatus.CANCELLED, PassengerServiceStatus.COMPLETED) &&
                    plateKey(service.vehiclePlate).isNotBlank() &&
                    plateKey(service.vehiclePlate) == plateKey(vehicle.plate) &&
                    (OperationsHubEngine.day(service.date)?.let { !it.isBefore(today) } == true || service.id in activeServices)
            }.sortedWith(compareBy<PassengerService> { OperationsHubEngine.day(it.date) }.thenBy { it.startTime }.thenBy { it.id })

            WorkshopVehicle(vehicle, notices, assigned)
        }.sortedWith(
            compareBy<WorkshopVehicle> { it.priority }
                .thenBy { OperationsHubEngine.searchKey(it.vehicle.internalName.ifBlank { it.vehicle.plate }) }
                .thenBy { it.vehicle.id }
        )
    }

    /**
     * Keeps a row only when it passes both the chosen filter and the query; the query is matched
     * against vehicle fields plus every notice label.
     */
    fun filter(
        rows: List<WorkshopVehicle>,
        filter: WorkshopFilter,
        query: String = ""
    ) = rows.filter { row ->
        val matchesFilter = when (filter) {
            WorkshopFilter.ALL -> true
            WorkshopFilter.ATTENTION -> row.attention
            WorkshopFilter.WORKSHOP -> row.inWorkshop
            WorkshopFilter.UPCOMING -> row.upcoming
            // A MISSING notice also keeps a vehicle out of CLEAR.
            WorkshopFilter.CLEAR -> row.notices.isEmpty()
        }
        matchesFilter && OperationsHubEngine.matches(
            query,
            listOf(row.vehicle.plate, row.vehicle.internalName, row.vehicle.makeModel, row.vehicle.status.label, row.vehicle.notes) +
                row.notices.map { it.label }
        )
    }

    /**
     * Branches are checked in order and the first match wins; returns null when no notice applies.
     */
    private fun expiry(
        label: String,
        value: String,
        required: Boolean,
        today: LocalDate
    ): WorkshopNotice? {
        val date = OperationsHubEngine.day(value)
        return when {
            // Only required dates are reported when blank; an optional blank date never reaches
            // this branch.
            value.isBlank() && required -> WorkshopNotice(label, "Fecha pendiente de registrar", WorkshopLevel.MISSING)
            value.isNotBlank() && date == null -> WorkshopNotice(label, "Revisa la fecha registrada", WorkshopLevel.MISSING)
            // Dates up to and including today are ATTENTION, and the wording separates due today
            // from overdue.
            date != null && !date.isAfter(today) -> WorkshopNotice(
                label,
                if (date == today) "Vence hoy · $date" else "Vencido · $date",
                WorkshopLevel.ATTENTION
            )
            // Earlier dates were caught by the previous branch, so this covers tomorrow through
            // day 45.
            date != null && !date.isAfter(today.plusDays(UPCOMING_DAYS)) ->
                WorkshopNotice(label, "Próximo · $date", WorkshopLevel.UPCOMING)
            else -> null
        }
    }
}
