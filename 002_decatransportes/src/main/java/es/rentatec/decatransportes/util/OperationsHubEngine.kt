/*
 * Builds the data behind an operations hub for passenger transport: day parsing,
 * accent-insensitive search, a day's agenda, a count of ready services, a ranked priority list and
 * a global search. It holds no state. Service dates are rewritten to ISO form before services are
 * passed to DispatchEngine, which decides which services are active and what issues they have.
 * priorities uses agenda, the invoice helpers and the result builders, and search filters every
 * entity type through matches before ranking the results.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.IncidentSeverity
import es.rentatec.decatransportes.model.IncidentStatus
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.PassengerInvoiceStatus
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus

import java.text.Normalizer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale

object OperationsHubEngine {
    // Tries plain dates first, then offset, zoned and local date-times.
    fun day(value: String, zone: ZoneId = ZoneId.systemDefault()): LocalDate? {
        // Surrounding whitespace is ignored, and a blank value gives null instead of a parse
        // error.
        val clean = value.trim()
        if (clean.isEmpty()) return null
        return runCatching { LocalDate.parse(clean) }.getOrNull()
            ?: runCatching {
                // Offset and zoned values are moved into the given zone before the date is taken,
                // so an instant near midnight can fall on the previous or next day.
                OffsetDateTime.parse(clean).atZoneSameInstant(zone).toLocalDate()
            }.getOrNull()
            ?: runCatching {
                ZonedDateTime.parse(clean).withZoneSameInstant(zone).toLocalDate()
            }.getOrNull()
            ?: runCatching {
                // A space between date and time is accepted by turning it into the ISO 'T'. No
                // zone conversion happens at this last step, so the written date is used as is.
                LocalDateTime.parse(clean.replace(' ', 'T')).toLocalDate()
            }.getOrNull()
    }

    fun searchKey(value: String): String {
        // NFD splits accented letters into a base letter and combining marks. Removing the marks
        // and lowercasing with the root locale turns "Ávila" into "avila" on any device.
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
    }

    fun matches(query: String, values: List<String>): Boolean {
        // The fields are joined with spaces. Query tokens contain no whitespace, so a single token
        // can never match across two fields.
        val haystack = searchKey(values.joinToString(" "))
        // Every query token must appear as a substring somewhere, in any order. For example, "mad
        // 12" matches a record holding "Madrid" and "Bus 12". A query with no tokens matches
        // everything, because all() on an empty list is true.
        return searchKey(query).trim().split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .all { token -> haystack.contains(token) }
    }

    // Rewrites every service date into ISO form when it can be parsed.
    private fun normalized(data: PassengerOpsData): PassengerOpsData {
        // Dates that cannot be parsed are kept unchanged.
        return data.copy(services = data.services.map { service ->
            service.copy(date = day(service.date)?.toString() ?: service.date)
        })
    }

    fun agenda(data: PassengerOpsData, selectedDay: LocalDate): List<PassengerService> {
        val normalized = normalized(data)
        // Only the ids are taken from DispatchEngine, so the returned services keep their original
        // date strings.
        val activeIds = DispatchEngine.forDay(normalized, selectedDay).map { it.id }.toSet()
        return data.services
            .filter { it.id in activeIds }
            .sortedWith(
                compareBy<PassengerService> { day(it.date) }
                    .thenBy { service ->
                        val normalizedService = service.copy(date = day(service.date)?.toString() ?: service.date)
                        DispatchEngine.interval(normalizedService)?.first
                    }
                    .thenBy { it.id }
            )
    }

    fun outstanding(invoice: PassengerInvoice): Double {
        // A parseable remaining amount from the payment summary wins over the status. Otherwise a
        // PAID invoice counts as 0 and any other invoice counts as its full total.
        invoice.paymentSummary?.remainingAmount?.toDoubleOrNull()?.let { return it }
        return if (invoice.status == PassengerInvoiceStatus.PAID) 0.0 else invoice.totalAmount
    }

    fun overdue(invoice: PassengerInvoice, today: LocalDate): Boolean {
        // Only ISSUED invoices with a positive balance qualify, and the negated comparison also
        // rejects NaN. A due date equal to today, or one that cannot be parsed, is not overdue.
        if (!(outstanding(invoice) > 0.0) || invoice.status != PassengerInvoiceStatus.ISSUED) return false
        val due = day(invoice.dueDate)
        return due != null && due.isBefore(today)
    }

    fun preparedCount(
        data: PassengerOpsData,
        drivers: List<DriverAccess>,
        services: List<PassengerService>
    ): Int {
        val normalized = normalized(data)
        val normalizedById = normalized.services.associateBy { it.id }
        return services.count { service ->
            val normalizedService = normalizedById[service.id] ?: service.copy(date = day(service.date)?.toString() ?: service.date)
            // Completed services count as prepared without being checked for issues.
            normalizedService.status == PassengerServiceStatus.COMPLETED ||
                DispatchEngine.issues(normalized, drivers, normalizedService).isEmpty()
        }
    }

    fun priorities(
        data: PassengerOpsData,
        drivers: List<DriverAccess>,
        invoices: List<PassengerInvoice>,
        selectedDay: LocalDate,
        today: LocalDate = LocalDate.now()
    ): List<OperationsPriority> {
        val normalized = normalized(data)
        val todayIds = agenda(data, selectedDay).map { it.id }.toSet()
        // Open services are kept if they are on the day's agenda or fall within the seven days
        // from selectedDay through selectedDay plus 6, both ends included. Quotes, cancelled and
        // completed services are dropped.
        val activeServices = normalized.services.filter { service ->
            val serviceDay = day(service.date)
            service.status !in setOf(
                PassengerServiceStatus.QUOTE,
                PassengerServiceStatus.CANCELLED,
                PassengerServiceStatus.COMPLETED
            ) &&
                (service.id in todayIds || (serviceDay != null && !serviceDay.isBefore(selectedDay) && !serviceDay.isAfter(selectedDay.plusDays(6))))
        }
        // Services with no dispatch issues are left out. A service's entry is urgent when any one
        // of its issues is urgent.
        val serviceItems = activeServices.mapNotNull { service ->
            val issues = DispatchEngine.issues(normalized, drivers, service)
            if (issues.isEmpty()) null else
                OperationsPriority(
                    serviceResult(service),
                    issues.map { it.text },
                    issues.any { it.urgent },
                    day(service.date)
                )
        }
        // Every unresolved incident is listed, and only HIGH or CRITICAL severity makes it urgent.
        val incidentItems = data.incidents
            .filter { it.status != IncidentStatus.RESOLVED }
            .map { incident ->
                OperationsPriority(
                    WorkspaceResult(
                        WorkspaceEntity.INCIDENT,
                        incident.id,
                        incident.title.ifBlank { "Incidencia #${incident.id}" },
                        listOf(incident.date, incident.vehiclePlate, incident.driverName)
                            .filter { it.isNotBlank() }.joinToString(" · ")
                    ),
                    listOf(incident.description.ifBlank { "Pendiente de resolución" }, incident.severity.label),
                    setOf(IncidentSeverity.HIGH, IncidentSeverity.CRITICAL).contains(incident.severity),
                    day(incident.date)
                )
            }
        // Overdue invoices are never marked urgent. Their due date is never null here, because
        // overdue requires a parsed date.
        val invoiceItems = invoices
            .filter { overdue(it, today) }
            .map { invoice ->
                OperationsPriority(
                    invoiceResult(invoice),
                    listOf("Cobro vencido el ${day(invoice.dueDate)} · ${outstanding(invoice).operationalMoney()}"),
                    false,
                    day(invoice.dueDate)
                )
            }
        // Urgent entries come first, then services on the selected day's agenda, then the earliest
        // day with undated entries last, and finally the title alphabetically.
        return (serviceItems + incidentItems + invoiceItems).sortedWith(
            compareByDescending<OperationsPriority> { it.urgent }
                .thenBy { if (it.result.entity == WorkspaceEntity.SERVICE && it.result.id in todayIds) 0 else 1 }
                .thenBy { it.day ?: LocalDate.MAX }
                .thenBy { it.result.title }
        )
    }

    /**
     * The reference falls back to "#id", and blank fields are left out of the subtitle so no empty
     * separators appear.
     */
    fun serviceResult(service: PassengerService): WorkspaceResult {
        return WorkspaceResult(
            WorkspaceEntity.SERVICE,
            service.id,
            "${service.reference.ifBlank { "#${service.id}" }} · ${service.origin} → ${service.destination}",
            listOf(service.date, service.startTime, service.clientName, service.vehiclePlate, service.driverName)
                .filter { it.isNotBlank() }.joinToString(" · ")
        )
    }

    fun invoiceResult(invoice: PassengerInvoice): WorkspaceResult {
        return WorkspaceResult(
            WorkspaceEntity.INVOICE,
            invoice.id,
            invoice.invoiceNumber,
            "${invoice.customerName} · ${invoice.totalAmount.operationalMoney()} · ${invoice.status.label}"
        )
    }

    fun search(
        data: PassengerOpsData,
        documents: List<DecaDocument>,
        invoices: List<PassengerInvoice>,
        query: String,
        limit: Int = 60
    ): List<WorkspaceResult> {
        // A blank query or a limit of zero or less returns nothing, without scanning any data.
        if (query.isBlank() || limit <= 0) return emptyList()
        // Each list is filtered on its own, so a record appears at most once. Results from
        // different entity types are never merged.
        val results = buildList {
            data.services.filter {
                matches(query, listOf(it.reference, it.date, it.clientName, it.clientTaxId, it.origin, it.destination, it.vehiclePlate, it.driverName, it.contactPhone, it.tripName, it.intermediateStops, it.status.label))
            }.forEach { add(serviceResult(it)) }
            data.clients.filter {
                matches(query, listOf(it.name, it.taxId, it.contactName, it.phone, it.email, it.address))
            }.forEach {
                add(WorkspaceResult(WorkspaceEntity.CLIENT, it.id, it.name, listOf(it.taxId, it.contactName, it.phone).filter(String::isNotBlank).joinToString(" · ")))
            }
            data.vehicles.filter {
                matches(query, listOf(it.plate, it.internalName, it.makeModel, it.status.label))
            }.forEach {
                add(WorkspaceResult(WorkspaceEntity.VEHICLE, it.id, "${it.plate} · ${it.internalName.ifBlank { it.makeModel }}", "${it.seats} plazas · ${it.status.label}"))
            }
            documents.filter {
                matches(query, listOf(it.id.toString(), it.matricula, it.fechaServicio, it.empresaContratante, it.conductor, it.origen, it.destino))
            }.forEach {
                // The subtitle marks whether the document is current or has been replaced.
                add(WorkspaceResult(WorkspaceEntity.DOCUMENT, it.id, "DeCA #${it.id} · ${it.origen} → ${it.destino}", "${it.fechaServicio} · ${it.matricula} · ${if(it.isCurrent)"Vigente" else "Sustituida"}"))
            }
            invoices.filter {
                matches(query, listOf(it.invoiceNumber, it.customerName, it.customerTaxId, it.issueDate, it.concept))
            }.forEach { add(invoiceResult(it)) }
            data.incidents.filter {
                matches(query, listOf(it.title, it.description, it.date, it.vehiclePlate, it.driverName))
            }.forEach {
                add(WorkspaceResult(WorkspaceEntity.INCIDENT, it.id, it.title.ifBlank { "Incidencia #${it.id}" }, "${it.date} · ${it.status.label}"))
            }
        }
        // Only surrounding whitespace is trimmed from the query, so inner double spaces stop exact
        // and prefix matches from ranking high.
        val normalizedQuery = searchKey(query.trim())
        return results.sortedWith(
            compareBy<WorkspaceResult> {
                val title = searchKey(it.title)
                when {
                    // A title scores 0 when it equals the query, or when its part before the first
                    // " · " does, so "#12" ranks first for "#12 · A → B". A title that only starts
                    // with the query scores 1, and any other scores 2.
                    title == normalizedQuery || title.substringBefore(" · ") == normalizedQuery -> 0
                    title.startsWith(normalizedQuery) -> 1
                    else -> 2
                }
            }.thenBy { it.entity.ordinal }.thenByDescending { it.id }
        ).take(limit)
    }
}
