/*
 * Builds the daily dispatch view of passenger services. It turns each service's date and times
 * into a date-time span, picks the services that touch a given day and collects the warnings a
 * planner must act on. It also filters the vehicles and drivers that are free for a proposed slot,
 * and renders the day as a printable HTML page saved to Downloads. interval underlies forDay,
 * eligibleVehicles and eligibleDrivers. Services without a span fall back to plain date matching.
 * The money helpers format amounts in Spanish style.
 */
package es.rentatec.decatransportes.util

import java.util.Locale
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.model.VehicleOpsStatus
import es.rentatec.decatransportes.model.isSchoolRoute
import java.awt.Desktop
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Formats with the es-ES locale, thousands separators and two decimals, e.g. 1234.5 gives
 * "1.234,50 €".
 */
fun operationalMoney(value: Double): String =
    "%,.2f €".format(Locale("es", "ES"), value)

/**
 * Both functions compile to a static operationalMoney(double) in the same file class, so this one
 * gets another JVM name to avoid a signature clash.
 */
@JvmName("operationalMoneyOf")
fun Double.operationalMoney(): String = operationalMoney(this)

/**
 * Accepts H:mm or H:mm:ss, so "8:05" gives 08:05:00. Any other number of parts fails require, and
 * non-numeric or out-of-range parts also throw; interval turns all of these into null.
 */
private fun parseTime(value: String): LocalTime {
    val parts = value.trim().split(':')
    require(parts.size in 2..3)
    return LocalTime.of(parts[0].toInt(), parts[1].toInt(), if (parts.size == 3) parts[2].toInt() else 0)
}

object DispatchEngine {
    fun interval(service: PassengerService): Pair<LocalDateTime, LocalDateTime>? {
        // Vehicle tasks have no span here; forDay and issues use VehicleTaskPlanning.departure for
        // them instead.
        if (service.isVehicleTask) return null
        // A parse error yields null instead of throwing. For example, 22:00 to 02:00 ends at 02:00
        // the next day, and equal start and end times span a full 24 hours.
        return runCatching {
            val date = LocalDate.parse(service.date.trim())
            val start = parseTime(service.startTime)
            val end = parseTime(service.endTime)
            // An end at or before the start means the service runs past midnight
            date.atTime(start) to (if (end <= start) date.plusDays(1) else date).atTime(end)
        }.getOrNull()
    }

    fun forDay(data: PassengerOpsData, day: LocalDate): List<PassengerService> {
        val from = day.atStartOfDay()
        val until = day.plusDays(1).atStartOfDay()
        // Cancelled services and quotes are dropped. The rest are sorted by span start or task
        // departure, then by reference; compareBy puts null keys first, so services with neither
        // come at the top.
        return data.services.filter { service ->
            if (service.status in setOf(PassengerServiceStatus.CANCELLED, PassengerServiceStatus.QUOTE)) return@filter false
            val range = interval(service)
            // A timed service counts when its span overlaps the day, so one running from 23:00 to
            // 01:00 shows on both days. Without a span, && binds before ||. The service then
            // matches when its date text equals the ISO day, or when it is an open vehicle task
            // that departed before today and the day viewed is today.
            if (range != null) range.first < until && range.second > from else service.date == day.toString() || service.isOpenVehicleTask && day == LocalDate.now() && VehicleTaskPlanning.departure(service)?.toLocalDate()?.isBefore(day) == true
        }
            .sortedWith(compareBy<PassengerService> { interval(it)?.first ?: VehicleTaskPlanning.departure(it) }.thenBy { it.reference })
    }

    fun issues(data: PassengerOpsData, drivers: List<DriverAccess>, service: PassengerService): List<DispatchIssue> {
        // Completed services raise no warnings.
        if (service.status == PassengerServiceStatus.COMPLETED) return emptyList()
        val result = mutableListOf<DispatchIssue>()
        // Plates matching a taxi in the fleet, compared case-insensitively, skip the DeCA checks
        // below.
        val taxi = service.vehiclePlate.isNotBlank() && data.vehicles.any { it.isTaxi && it.plate.equals(service.vehiclePlate, true) }
        // Because && binds before ||, the urgent date warning fires when a normal service has no
        // valid span or a vehicle task has no departure.
        if (!service.isVehicleTask && interval(service) == null || service.isVehicleTask && VehicleTaskPlanning.departure(service) == null) result += DispatchIssue("Revisar fecha y horario", true)
        if (service.isOpenVehicleTask) result += DispatchIssue("Sin hora de vuelta · pendiente de finalizar")
        if (VehicleTaskPlanning.pendingFor(data, service).isNotEmpty()) result += DispatchIssue("Disponibilidad pendiente: hay un encargo de vehículo sin finalizar.")
        if (service.vehiclePlate.isBlank()) result += DispatchIssue("Autocar pendiente")
        else if (data.vehicles.none { it.plate.equals(service.vehiclePlate, true) }) result += DispatchIssue("Autocar sin ficha de flota")
        val driver = drivers.firstOrNull { it.membershipId == service.driverMembershipId }
        // At most one driver warning is raised, checked in this order: no id, an id not among the
        // given accesses, then an inactive driver.
        if (service.driverMembershipId <= 0) result += DispatchIssue("Conductor pendiente")
        else if (driver == null) result += DispatchIssue("Revisar acceso del conductor", true)
        else if (!driver.active) result += DispatchIssue("Conductor inactivo", true)
        if (service.status == PassengerServiceStatus.PLANNED) result += DispatchIssue(if (service.isSchoolRoute()) "Pendiente de asignar" else "Pendiente de confirmar")
        if (service.status in setOf(PassengerServiceStatus.CONFIRMED, PassengerServiceStatus.IN_PROGRESS)) {
            // DeCA warnings apply only to services that are not school routes, vehicle tasks or
            // taxis. A missing document (id 0 or less) takes precedence over a pending
            // rectification.
            if (!service.isSchoolRoute() && !service.isVehicleTask && !taxi && service.decaDocumentId <= 0)
                result += DispatchIssue("DeCA pendiente", true)
            else if (!service.isSchoolRoute() && !service.isVehicleTask && !taxi && service.decaNeedsUpdate)
                result += DispatchIssue("Rectificación DeCA pendiente", true)
            if (service.driverState == "pending") result += DispatchIssue("Lectura del conductor pendiente")
        }
        // Each conflict reported by the store becomes an urgent warning carrying its detail text.
        PassengerOpsStore.conflicts(data, service).forEach { result += DispatchIssue(it.detail, true) }
        if (!service.isVehicleTask) CircuitReservationHints.forService(data, service).forEach { result += DispatchIssue(it) }
        if (!service.isVehicleTask && service.passengers <= 0) result += DispatchIssue("Viajeros por confirmar")
        // distinctBy keeps the first warning for each text, so the earlier entry's urgency wins
        // over a later duplicate.
        return result.distinctBy { it.text }
    }

    fun eligibleVehicles(data: PassengerOpsData, day: LocalDate, start: String, end: String): List<PassengerVehicle> {
        // A probe service with id -1 carries the proposed day and times, and each vehicle is
        // tested on a copy with its plate set.
        val candidate = PassengerService(id = -1, date = day.toString(), startTime = start, endTime = end)
        // Times that cannot be parsed give no candidates at all.
        if (interval(candidate) == null) return emptyList()
        // A vehicle qualifies when it is not in the workshop or out of service, has a plate,
        // clashes with no service and has no unfinished vehicle task blocking it.
        return data.vehicles.filter { vehicle ->
            vehicle.status !in setOf(VehicleOpsStatus.WORKSHOP, VehicleOpsStatus.OUT_OF_SERVICE) &&
                vehicle.plate.isNotBlank() &&
                PassengerOpsStore.conflicts(data, candidate.copy(vehiclePlate = vehicle.plate)).isEmpty() &&
                VehicleTaskPlanning.pendingFor(data, candidate.copy(vehiclePlate = vehicle.plate)).isEmpty()
        }
    }

    fun eligibleDrivers(data: PassengerOpsData, drivers: List<DriverAccess>, day: LocalDate, start: String, end: String): List<DriverAccess> {
        val candidate = PassengerService(id = -1, date = day.toString(), startTime = start, endTime = end)
        if (interval(candidate) == null) return emptyList()
        // A driver must be active, free of conflicts and pending tasks, and pass the
        // seventh-planning-day check, which yields null when no error applies.
        return drivers.filter { driver ->
            driver.active &&
                PassengerOpsStore.conflicts(data, candidate.copy(driverMembershipId = driver.membershipId)).isEmpty() &&
                VehicleTaskPlanning.pendingFor(data, candidate.copy(driverMembershipId = driver.membershipId)).isEmpty() &&
                PassengerOpsStore.seventhPlanningDayError(data, candidate.copy(driverMembershipId = driver.membershipId)) == null
        }
    }

    fun dayHtml(data: PassengerOpsData, drivers: List<DriverAccess>, day: LocalDate, company: String): String {
        val services = forDay(data, day)
        // Each service gives one row, plus a highlighted row listing its warnings joined by " · "
        // when there are any. Every text field passes through esc first.
        val rows = services.joinToString("") { service ->
            val warnings = issues(data, drivers, service).joinToString(" · ") { it.text }
            """<tr><td><strong>${service.scheduleLabel.esc()}</strong><small>${service.date.esc()}</small></td><td><strong>${(service.reference.ifBlank { "#${service.id}" }).esc()}</strong><small>${service.status.label.esc()}</small></td><td><strong>${service.clientName.esc()}</strong><small>${service.origin.esc()} → ${service.destination.esc()}</small><small>${service.intermediateStops.esc()}</small></td><td>${service.vehiclePlate.ifBlank { "Pendiente" }.esc()}<small>${service.driverName.ifBlank { "Pendiente" }.esc()}</small><small>${service.passengers} viajeros</small></td><td>${service.contactName.esc()}<small>${service.contactPhone.esc()}</small><small>${service.notes.esc()}</small></td></tr>${if (warnings.isNotBlank()) """<tr class="warning"><td colspan="5">${warnings.esc()}</td></tr>""" else ""}"""
        }
        // With no rows, a single placeholder row is shown. The print stylesheet lays the page out
        // on landscape A4 and hides the print button.
        return """<!doctype html><html lang="es"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1"><title>Plan diario · $day</title><style>
        *{box-sizing:border-box}body{font-family:Segoe UI,Arial,sans-serif;background:#eef3f8;color:#142d43;margin:0;padding:32px}.page{max-width:1300px;margin:auto;background:white;padding:32px;border-radius:16px}.brand{font-size:12px;letter-spacing:2px;color:#1767dc;font-weight:700}h1{font-size:32px;margin:12px 0 6px}.sub{color:#5b6c7e;font-size:14px}table{width:100%;border-collapse:collapse;margin:26px 0;font-size:13px}th{text-align:left;background:#102a43;color:white;font-size:11px;padding:12px}td{padding:12px;vertical-align:top;border-bottom:1px solid #dce5ee}small{display:block;color:#556a7e;margin-top:5px;white-space:pre-wrap;overflow-wrap:anywhere}.warning td{background:#fff4dc;color:#795a17;padding:8px 12px;font-size:11px}.foot{font-size:11px;color:#617489;line-height:1.6}.print{border:0;border-radius:8px;background:#1767dc;color:white;padding:10px 16px;cursor:pointer}@media print{body{background:white;padding:0}.page{padding:0;border-radius:0}.print{display:none}thead{display:table-header-group}tr{break-inside:avoid}@page{size:A4 landscape;margin:12mm}</style></head><body><div class="page"><div class="brand">RUTAVIA · TRÁFICO</div><h1>Plan diario de operaciones</h1><div class="sub">${company.esc()} · ${day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))} · ${services.size} servicios</div><p><button class="print" onclick="window.print()">Imprimir / guardar PDF</button></p><table><thead><tr><th>Horario</th><th>Servicio</th><th>Cliente y recorrido</th><th>Recursos</th><th>Contacto y notas</th></tr></thead><tbody>${if (rows.isBlank()) "<tr><td colspan=\"5\">No hay servicios para esta fecha.</td></tr>" else rows}</tbody></table><div class="foot">Documento interno de planificación. Incluye los servicios nocturnos que continúan en este día. Disponibilidad estimada por agenda y documentación registrada; revisar tiempos de desplazamiento, pausas y descansos antes de asignar. No sustituye al DeCA.</div></div></body></html>"""
    }

    fun exportDay(data: PassengerOpsData, drivers: List<DriverAccess>, day: LocalDate, company: String): File {
        val folder = File(System.getProperty("user.home"), "Downloads").also { it.mkdirs() }
        // The millisecond timestamp in the name keeps repeated exports of the same day from
        // overwriting each other.
        val file = File(folder, "Rutavia-plan-$day-${System.currentTimeMillis()}.html")
        file.writeText(dayHtml(data, drivers, day, company), Charsets.UTF_8)
        // The page opens in its default application when Desktop is supported; the file is
        // returned either way.
        if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(file)
        return file
    }

    /**
     * The & must be replaced first. Otherwise the entities produced by the later replacements
     * would be escaped again, e.g. < would end up as &amp;lt;.
     */
    private fun String.esc() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")
}
