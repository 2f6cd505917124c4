package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.IncidentSeverity
import es.rentatec.decatransportes.model.IncidentStatus
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerDriverProfile
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.model.RemoteIncident
import es.rentatec.decatransportes.model.ServiceConflict
import es.rentatec.decatransportes.model.decaLegalKey
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The company's passenger operations (services, clients, fleet, driver profiles and incidents).
 * Every operation is pure: it takes the current data and returns the new PassengerOpsData, which
 * the workspace keeps in state and saves to desktop_ops. The lists keep one order each: services
 * by date then start time, clients by name, vehicles by internal name or plate, incidents newest
 * first.
 */
object PassengerOpsStore {
    private val serviceOrder = PassengerOpsStoreUpsertServiceThenBy1(PassengerOpsStoreUpsertServiceCompareBy1())
    private val incidentOrder = PassengerOpsStoreMergeRemoteIncidentsThenByDescending1(PassengerOpsStoreMergeRemoteIncidentsCompareByDescending1())
    private val inactive = setOf(PassengerServiceStatus.CANCELLED, PassengerServiceStatus.QUOTE)

    /**
     * Starts from the server's data. Saved contractors and vehicles that the server lists under no
     * tax id, name or plate are added as clients and fleet vehicles; a service linked to a known
     * DeCA document gets its generation time from that document when it has none.
     */
    fun bootstrap(
        companyId: Long,
        contractors: List<SavedContractor>,
        vehicles: List<SavedVehicle>,
        documents: List<DecaDocument>,
        serverData: PassengerOpsData
    ): PassengerOpsData {
        var data = serverData
        contractors.filter { saved ->
            saved.name.isNotBlank() && data.clients.none {
                it.name.equals(saved.name.trim(), true) || saved.taxId.isNotBlank() && it.taxId.equals(saved.taxId.trim(), true)
            }
        }.forEach { saved ->
            data = upsertClient(companyId, data, PassengerClient(data.nextId(), saved.name.trim(), saved.taxId.trim(), address = saved.address.trim()))
        }
        vehicles.filter { saved -> saved.plate.isNotBlank() && data.vehicles.none { it.plate.equals(saved.plate.trim(), true) } }
            .forEach { saved ->
                data = upsertVehicle(companyId, data, PassengerVehicle(data.nextId(), saved.name.trim(), saved.plate.trim().uppercase(Locale.ROOT)))
            }
        val createdAt = documents.associate { it.id to it.createdAt }
        return data.copy(
            services = data.services.map { service ->
                val created = createdAt[service.decaDocumentId]
                if (service.decaDocumentId > 0L && service.decaGeneratedAt.isBlank() && created != null) {
                    service.copy(decaGeneratedAt = created)
                } else service
            }.sortedWith(serviceOrder),
            clients = data.clients.sortedWith(PassengerOpsStoreUpsertClientSortedBy1()),
            vehicles = data.vehicles.sortedWith(PassengerOpsStoreUpsertVehicleSortedBy1()),
            incidents = data.incidents.sortedWith(incidentOrder),
            lastId = maxOf(data.lastId, (data.services.map { it.id } + data.clients.map { it.id } + data.vehicles.map { it.id }).maxOrNull() ?: 0L)
        )
    }

    fun upsertService(companyId: Long, data: PassengerOpsData, service: PassengerService): PassengerOpsData =
        upsertServices(companyId, data, listOf(service))

    fun upsertServices(companyId: Long, data: PassengerOpsData, services: List<PassengerService>): PassengerOpsData {
        val byId = services.associateBy { it.id }
        val kept = data.services.filterNot { it.id in byId }
        return data.copy(
            services = (kept + byId.values).sortedWith(serviceOrder),
            lastId = maxOf(data.lastId, byId.keys.maxOrNull() ?: 0L)
        )
    }

    fun deleteService(companyId: Long, data: PassengerOpsData, id: Long): PassengerOpsData =
        data.copy(services = data.services.filterNot { it.id == id })

    fun upsertClient(companyId: Long, data: PassengerOpsData, client: PassengerClient): PassengerOpsData = data.copy(
        clients = (data.clients.filterNot { it.id == client.id } + client).sortedWith(PassengerOpsStoreUpsertClientSortedBy1()),
        lastId = maxOf(data.lastId, client.id)
    )

    fun deleteClient(companyId: Long, data: PassengerOpsData, id: Long): PassengerOpsData =
        data.copy(clients = data.clients.filterNot { it.id == id })

    fun upsertVehicle(companyId: Long, data: PassengerOpsData, vehicle: PassengerVehicle): PassengerOpsData = data.copy(
        vehicles = (data.vehicles.filterNot { it.id == vehicle.id } + vehicle).sortedWith(PassengerOpsStoreUpsertVehicleSortedBy1()),
        lastId = maxOf(data.lastId, vehicle.id)
    )

    fun deleteVehicle(companyId: Long, data: PassengerOpsData, id: Long): PassengerOpsData =
        data.copy(vehicles = data.vehicles.filterNot { it.id == id })

    fun upsertDriverProfile(companyId: Long, data: PassengerOpsData, profile: PassengerDriverProfile): PassengerOpsData =
        data.copy(driverProfiles = data.driverProfiles.filterNot { it.membershipId == profile.membershipId } + profile)

    fun deleteIncident(companyId: Long, data: PassengerOpsData, id: Long): PassengerOpsData =
        data.copy(incidents = data.incidents.filterNot { it.id == id })

    /**
     * Brings the server's incidents in. A server incident keeps the local id it already has, else
     * it takes its server id negated, so it never meets a local id. With replaceRemote, server
     * incidents that the list no longer holds are dropped; local-only ones always stay.
     */
    fun mergeRemoteIncidents(companyId: Long, data: PassengerOpsData, remote: List<RemoteIncident>, replaceRemote: Boolean): PassengerOpsData {
        val remoteIds = remote.map { it.id }.toSet()
        val existing = data.incidents.filter { it.serverId > 0L }.associateBy { it.serverId }
        val merged = remote.map { item ->
            val local = existing[item.id]
            PassengerIncident(
                id = local?.id ?: -item.id,
                date = item.decaFechaServicio.ifBlank { item.createdAt.take(10) }.ifBlank { local?.date ?: LocalDate.now().toString() },
                serviceId = local?.serviceId?.takeIf { it > 0L }
                    ?: data.services.firstOrNull { item.decaDocumentId > 0L && it.decaDocumentId == item.decaDocumentId }?.id ?: 0L,
                vehiclePlate = item.vehiclePlate,
                driverMembershipId = item.driverMembershipId,
                title = item.title,
                description = item.description,
                severity = runCatching { IncidentSeverity.valueOf(item.severity.uppercase(Locale.ROOT)) }.getOrDefault(IncidentSeverity.MEDIUM),
                status = runCatching { IncidentStatus.valueOf(item.status.uppercase(Locale.ROOT)) }.getOrDefault(IncidentStatus.OPEN),
                cost = item.cost,
                resolution = item.resolution,
                serverId = item.id,
                decaDocumentId = item.decaDocumentId,
                incidentType = item.incidentType.ifBlank { "other" },
                canContinue = item.canContinue,
                source = item.source.ifBlank { "desktop" },
                reportedAt = item.createdAt,
                driverName = item.driverName
            )
        }
        val kept = data.incidents.filter { incident ->
            incident.serverId !in remoteIds && (incident.serverId <= 0L || !replaceRemote)
        }
        return data.copy(incidents = (kept + merged).sortedWith(incidentOrder))
    }

    fun linkDeca(companyId: Long, data: PassengerOpsData, serviceId: Long, documentId: Long, createdAt: String): PassengerOpsData =
        data.copy(services = data.services.map {
            if (it.id == serviceId) it.copy(decaDocumentId = documentId, decaNeedsUpdate = false, decaGeneratedAt = createdAt) else it
        })

    /**
     * A blank reference, or the bare prefix a new service is seeded with ("SV-2025-"), becomes the
     * next number of that year: "SV-2025-0001" when the year has none yet. A circuit day made from
     * such a reference ("-D2", "SV-2025-D2", CircuitItinerary) keeps its day after the number its
     * circuit's days share. Every numbered form counts: "SV-2025-0007", a multi-vehicle group's
     * "SV-2025-0007-1" and a circuit day's "SV-2025-0007-D2-J2".
     */
    fun assignAutomaticReference(data: PassengerOpsData, service: PassengerService): PassengerService {
        val reference = service.reference.trim()
        val day = stageSuffix.find(reference)?.value.orEmpty()
        val bare = Regex(if (day.isEmpty()) "(?:SV-(\\d{4})-)?" else "(?:SV-(\\d{4})-?)?").matchEntire(reference.removeSuffix(day)) ?: return service
        val year = bare.groupValues[1].toIntOrNull()
            ?: runCatching { LocalDate.parse(service.date.trim()).year }.getOrDefault(LocalDate.now().year)
        val others = data.services.filter { it.id != service.id }
            .mapNotNull { other -> numbered.matchEntire(other.reference.trim())?.groupValues?.takeIf { it[1] == "$year" }?.get(2)?.toIntOrNull()?.let { other to it } }
        val number = others.firstOrNull { (other, _) -> day.isNotEmpty() && service.tripGroupId > 0L && other.tripGroupId == service.tripGroupId }?.second
            ?: ((others.maxOfOrNull { it.second } ?: 0) + 1)
        return service.copy(reference = "SV-$year-" + String.format(Locale.ROOT, "%04d", number) + day)
    }

    private val stageSuffix = Regex("-D\\d+(?:-[JT]\\d+)?$", RegexOption.IGNORE_CASE)
    private val numbered = Regex("SV-(\\d{4})-(\\d+)(?:-.*)?")

    /**
     * The services that use the same coach or the same driver (either of a team) at an
     * overlapping time, by the occupancy rules of the circuit warnings (CircuitReservationHints):
     * a service holds its occupancy windows (OccupancyPlanning), another circuit holds the coach
     * and drivers of its stages from its first start to its last end, the days between included.
     * Cancelled services and quotes never clash, nor does a service with itself.
     */
    fun conflicts(data: PassengerOpsData, service: PassengerService): List<ServiceConflict> {
        if (service.status in inactive) return emptyList()
        val range = interval(service) ?: return emptyList()
        val windows = OccupancyPlanning.serviceWindows(service, range)
        val drivers = driversOf(service)
        val active = data.services.filter { it.id != service.id && it.status !in inactive }
        val circuits = active.filter { it.isCircuitStage && it.tripGroupId != service.tripGroupId }.groupBy { it.tripGroupId }
            .mapValues { (_, stages) -> stages.mapNotNull(::interval).takeIf { it.isNotEmpty() }?.let { spans -> spans.minOf { it.first } to spans.maxOf { it.second } } }
        val overlapping = active.mapNotNull { other ->
            val otherRange = interval(other) ?: return@mapNotNull null
            val circuit = circuits[other.tripGroupId]?.takeIf { other.isCircuitStage }
            val held = circuit?.let { OccupancyWindows(listOf(it), false) } ?: OccupancyPlanning.serviceWindows(other, otherRange)
            if (OccupancyPlanning.overlap(windows, held)) other to (otherRange.first to circuit) else null
        }.sortedWith(PassengerOpsStoreCircuitOverlapDetailThenBy1(PassengerOpsStoreCircuitOverlapDetailCompareBy1()))
        return buildList {
            overlapping.forEach { (other, start) ->
                val label = start.second?.let { (from, until) ->
                    "el circuito ${other.tripName.ifBlank { "#${other.tripGroupId}" }}, del ${from.format(display)} al ${until.format(display)}"
                } ?: overlapDetail(other)
                if (service.vehiclePlate.isNotBlank() && other.vehiclePlate.trim().equals(service.vehiclePlate.trim(), true)) {
                    add(ServiceConflict("vehicle", other.id, "Autocar ${service.vehiclePlate.trim().uppercase(Locale.ROOT)} ocupado en $label"))
                }
                if (drivers.any { it in driversOf(other) }) {
                    add(ServiceConflict("driver", other.id, "Conductor ocupado en $label"))
                }
            }
        }.distinctBy { it.detail }
    }

    private val display = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

    /** The service's time span; one that ends at or before its start runs past midnight. */
    private fun interval(service: PassengerService): Pair<LocalDateTime, LocalDateTime>? = if (service.isVehicleTask) null else runCatching {
        val date = LocalDate.parse(service.date.trim())
        val start = LocalTime.parse(service.startTime.trim().padStart(5, '0'))
        val end = LocalTime.parse(service.endTime.trim().padStart(5, '0'))
        date.atTime(start) to (if (end <= start) date.plusDays(1) else date).atTime(end)
    }.getOrNull()

    private fun overlapDetail(other: PassengerService): String =
        listOf(other.reference.ifBlank { "servicio #${other.id}" }, other.circuitLabel, "${other.date} ${other.scheduleLabel}")
            .filter { it.isNotBlank() }.joinToString(" · ")

    private fun driversOf(service: PassengerService): Set<Long> = buildSet {
        if (service.driverMembershipId > 0L) add(service.driverMembershipId)
        if (service.teamDriving && service.secondaryDriverMembershipId > 0L) add(service.secondaryDriverMembershipId)
    }

    /** Blocks an assignment that would make a seventh planned day in a row for a driver. */
    fun seventhPlanningDayError(data: PassengerOpsData, service: PassengerService): String? =
        seventhDayDrivers(data, service)?.let { "Séptimo día consecutivo planificado para $it: asigna otro conductor o revisa el descanso." }

    /** The same check as a notice: the DeCA form shows it and lets the user go on. */
    fun seventhPlanningDayWarning(data: PassengerOpsData, service: PassengerService): String? =
        seventhDayDrivers(data, service)?.let { "$it tendría siete días seguidos de servicio." }

    /**
     * The names of the service's drivers whose run of consecutive planned days, this day included,
     * reaches seven; null when none does.
     */
    private fun seventhDayDrivers(data: PassengerOpsData, service: PassengerService): String? {
        if (service.status in inactive) return null
        val day = runCatching { LocalDate.parse(service.date.trim()) }.getOrNull() ?: return null
        val names = mapOf(service.driverMembershipId to service.driverName, service.secondaryDriverMembershipId to service.secondaryDriverName)
            .filterValues { it.isNotBlank() }
        val runs = driversOf(service).associateWith { driver ->
            val days = data.services.filter { it.id != service.id && it.status !in inactive && !it.isVehicleTask && driver in driversOf(it) }
                .mapNotNull { runCatching { LocalDate.parse(it.date.trim()) }.getOrNull() }.toSet() + day
            var before = 0
            while (day.minusDays(before + 1L) in days) before++
            var after = 0
            while (day.plusDays(after + 1L) in days) after++
            before + after + 1
        }.filterValues { it >= 7 }
        if (runs.isEmpty()) return null
        return runs.entries.sortedWith(PassengerOpsStoreDriverPlanningRestByIdSortedBy1(names))
            .joinToString(", ") { names[it.key] ?: "Conductor #${it.key}" }
    }

    /** The DeCA fields the service still lacks, named as the messages show them. */
    fun decaMissingFields(service: PassengerService, driver: DriverAccess?, secondDriver: DriverAccess? = null): List<String> = buildList {
        if (service.date.isBlank()) add("fecha")
        if (service.vehiclePlate.isBlank()) add("matrícula")
        if (service.clientName.isBlank()) add("cliente")
        if (service.clientTaxId.isBlank()) add("NIF/CIF del cliente")
        if (service.origin.isBlank()) add("origen")
        if (service.destination.isBlank()) add("destino")
        if (service.driverMembershipId <= 0L || driver == null) add("conductor")
        if (service.teamDriving && (service.secondaryDriverMembershipId <= 0L || secondDriver == null)) add("segundo conductor")
        if (service.teamDriving && service.secondaryDriverMembershipId > 0L && service.secondaryDriverMembershipId == service.driverMembershipId) {
            add("segundo conductor distinto")
        }
    }

    /** True when a field that the DeCA shows differs from the stored copy. */
    fun decaRelevantChanged(previous: PassengerService?, service: PassengerService): Boolean =
        previous != null && previous.decaLegalKey() != service.decaLegalKey()

    fun decaModificationReason(previous: PassengerService?, service: PassengerService): String {
        if (previous == null) return "Actualización de los datos del servicio."
        val changed = buildList {
            if (previous.date.trim() != service.date.trim()) add("fecha")
            if (previous.clientName.trim() != service.clientName.trim() || !previous.clientTaxId.trim().equals(service.clientTaxId.trim(), true)) add("cliente")
            if (previous.origin.trim() != service.origin.trim()) add("origen")
            if (previous.destination.trim() != service.destination.trim()) add("destino")
            if (previous.serviceType != service.serviceType) add("tipo de servicio")
            if (!previous.vehiclePlate.trim().equals(service.vehiclePlate.trim(), true)) add("vehículo")
            if (previous.driverMembershipId != service.driverMembershipId || previous.teamDriving != service.teamDriving ||
                previous.secondaryDriverMembershipId != service.secondaryDriverMembershipId
            ) add("conductor")
        }
        val details = if (previous.decaLegalKey() != service.decaLegalKey() && changed.isEmpty()) listOf("detalle del servicio") else changed
        return if (details.isEmpty()) "Actualización de los datos del servicio." else "Modificación de ${details.joinToString(", ")}."
    }

    /**
     * Writes the month's services (quotes and cancelled left out) to Downloads as a spreadsheet
     * CSV with the approved allowances beside each service's costs, and returns the file.
     */
    fun exportServicesCsv(data: PassengerOpsData, month: YearMonth, allowanceCosts: AllowanceReportCosts): File {
        val services = data.services.filter { it.date.startsWith(month.toString()) && it.status !in inactive }
            .sortedWith(PassengerOpsStoreExportServicesCsvLambda2SortedBy1())
        fun amount(value: Double) = String.format(Locale("es", "ES"), "%.2f", value)
        val text = buildString {
            append('\uFEFF')
            fun row(values: List<Any?>) {
                append(values.joinToString(";") { "\"${it?.toString().orEmpty().replace("\"", "\"\"")}\"" })
                append("\r\n")
            }
            row(listOf("Fecha", "Horario", "Referencia", "Estado", "Cliente", "NIF/CIF", "Origen", "Destino", "Viajeros", "Tipo",
                "Vehículo", "Conductor", "KM previstos", "Precio", "Coste ficha", "Dietas aprobadas", "Margen", "DeCA"))
            services.forEach { s ->
                val allowance = allowanceCosts.amountFor(s.id)
                row(listOf(
                    LocalDate.parse(s.date).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), s.scheduleLabel, s.reference,
                    s.status.label, s.clientName, s.clientTaxId, s.origin, s.destination, s.passengers, s.serviceType,
                    s.vehiclePlate, s.driverLabel, String.format(Locale("es", "ES"), "%.1f", s.estimatedKm), amount(s.salePrice),
                    amount(s.totalCost), amount(allowance), amount(s.margin - allowance),
                    if (s.decaDocumentId > 0L) "#${s.decaDocumentId}" else "Pendiente"
                ))
            }
        }
        val folder = File(System.getProperty("user.home"), "Downloads").also { it.mkdirs() }
        val file = File(folder, "Servicios-$month.csv")
        file.writeText(text, Charsets.UTF_8)
        return file
    }
}
