/*
 * Turns passenger-service data into filtered report snapshots, per-client, per-vehicle or
 * per-driver groupings, totals and semicolon-separated CSV exports. `build` is the entry point. It
 * picks the matching services by date range, status scope, client, vehicle, driver, service kind
 * and free-text words, then converts each one into a line with integer cent amounts. `groups` and
 * `totals` work on those lines. `csv` renders either groups, incidents or per-service rows, and
 * `exportCsv` writes that text to a new file without overwriting existing ones. Grouping keys come
 * from `clientKey`, `plate` and `drivers`, so filter keys must be produced by the same functions
 * (usually via `choices`) to match.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.isSchoolRoute
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.time.LocalDate
import java.util.Locale

object PassengerReportAnalysis {
    /**
     * Used for case folding, sorting and number formatting so decimals use a comma and `%,` groups
     * thousands with dots.
     */
    private val spanishLocale = Locale("es", "ES")

    /**
     * Accepts only ISO dates such as "2024-03-01"; any other text yields null instead of throwing.
     */
    fun date(value: String): LocalDate? = runCatching { LocalDate.parse(value) }.getOrNull()
    /**
     * Normalises plates for comparison by dropping spaces, dashes and other symbols: "12-34 abc"
     * becomes "1234ABC".
     */
    fun plate(value: String): String = value.filter { it.isLetterOrDigit() }.uppercase(Locale.ROOT)

    /**
     * Chooses the most reliable identity available. A positive id wins, then the trimmed,
     * upper-cased tax id, then the lower-cased name, so clientId 0 with tax id " b123 " gives
     * "tax:B123".
     */
    fun clientKey(s: PassengerService): String = when {
        s.clientId > 0L -> "id:${s.clientId}"
        s.clientTaxId.isNotBlank() -> "tax:${s.clientTaxId.trim().uppercase(Locale.ROOT)}"
        else -> "name:${s.clientName.trim().lowercase(Locale.ROOT)}"
    }

    /**
     * Returns zero, one or two driver choices; an empty list means the service has no driver at
     * all.
     */
    fun drivers(s: PassengerService): List<PassengerReportChoice> {
        val result = mutableListOf<PassengerReportChoice>()
        // A primary driver is keyed by membership id when positive, otherwise by lower-cased name;
        // with neither, nothing is added.
        if (s.driverMembershipId > 0L) {
            result += PassengerReportChoice(
                key = "id:${s.driverMembershipId}",
                label = s.driverName.ifBlank { "Conductor #${s.driverMembershipId}" },
            )
        } else if (s.driverName.isNotBlank()) {
            result += PassengerReportChoice("name:${s.driverName.trim().lowercase(Locale.ROOT)}", s.driverName)
        }
        // The second driver counts only when `teamDriving` is set; otherwise any secondary fields
        // are ignored.
        if (s.teamDriving && s.secondaryDriverMembershipId > 0L) {
            result += PassengerReportChoice(
                key = "id:${s.secondaryDriverMembershipId}",
                label = s.secondaryDriverName.ifBlank { "Conductor #${s.secondaryDriverMembershipId}" },
            )
        } else if (s.teamDriving && s.secondaryDriverName.isNotBlank()) {
            result += PassengerReportChoice("name:${s.secondaryDriverName.trim().lowercase(Locale.ROOT)}", s.secondaryDriverName)
        }
        // If both slots carry the same key, for example the same membership id twice, only the
        // first entry survives.
        return result.distinctBy { it.key }
    }

    /**
     * A service is a taxi either by its type text, case-insensitively, or because its normalised
     * plate matches a vehicle flagged as taxi; a blank plate never matches.
     */
    fun isTaxi(data: PassengerOpsData, service: PassengerService): Boolean =
        service.serviceType.equals("taxi", true) ||
            (service.vehiclePlate.isNotBlank() && data.vehicles.any {
                it.isTaxi && plate(it.plate) == plate(service.vehiclePlate)
            })

    /**
     * Rounds half-up to cents through BigDecimal built from the double's decimal text, so 12.345
     * becomes 1235. NaN or infinite amounts make `BigDecimal.valueOf` throw, and values beyond
     * Long range make `longValueExact` throw.
     */
    fun moneyCents(amount: Double): Long =
        BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact()

    /**
     * For example 12345678 cents is shown as "123.456,78 €".
     */
    fun euros(cents: Long): String = String.format(spanishLocale, "%,.2f €", cents / 100.0)
    /**
     * Keeps a plain two-decimal figure without grouping for CSV cells: 1235 becomes "12,35" and -5
     * becomes "-0,05".
     */
    fun decimal(cents: Long): String = BigDecimal.valueOf(cents, 2).toPlainString().replace('.', ',')

    /** Suma con detección de desbordamiento. */
    private fun sum(values: Iterable<Long>): Long = values.fold(0L) { total, value ->
        Math.addExact(total, value)
    }

    /**
     * Builds the option list for one grouping view, using the same keys that `build` compares
     * against `filter.clientKey`, `vehicleKey` and `driverKey`. Views other than the three
     * groupings produce no options.
     */
    fun choices(data: PassengerOpsData, view: PassengerReportView): List<PassengerReportChoice> {
        val candidates = when (view) {
            // One candidate per service; duplicates are removed below, so the first service seen
            // decides the label for a key.
            PassengerReportView.CLIENTS -> data.services.map { service ->
                PassengerReportChoice(
                    key = clientKey(service),
                    label = buildString {
                        append(service.clientName.ifBlank { "Sin cliente" })
                        if (service.clientTaxId.isNotBlank()) append(" · ${service.clientTaxId}")
                    },
                )
            }
            // Services without a plate share the key "unassigned", which `build` recognises in the
            // vehicle filter.
            PassengerReportView.VEHICLES -> data.services.map { service ->
                PassengerReportChoice(
                    plate(service.vehiclePlate).ifBlank { "unassigned" },
                    service.vehiclePlate.ifBlank { "Sin vehículo" },
                )
            }
            // Services with no driver get the "unassigned" key, which `build` also treats as a
            // special driver filter value.
            PassengerReportView.DRIVERS -> data.services.flatMap { service ->
                drivers(service).ifEmpty { listOf(PassengerReportChoice("unassigned", "Sin conductor")) }
            }
            else -> emptyList()
        }.distinctBy { it.key }

        // Labels that repeat across different keys are made distinct by appending the key: two
        // clients "Ana" keyed id:4 and id:9 become "Ana · 4" and "Ana · 9", while name or tax keys
        // keep their prefix.
        val duplicateLabels = candidates.groupingBy { it.label }.eachCount()
        return candidates.map { choice ->
            if ((duplicateLabels[choice.label] ?: 0) > 1) {
                choice.copy(label = "${choice.label} · ${choice.key.removePrefix("id:")}")
            } else {
                choice
            }
        }.sortedWith(compareBy { it.label.lowercase(spanishLocale) })
    }

    /**
     * Produces the snapshot for one filter. Services with unparsable dates are counted but never
     * included, and amounts are converted to cents here so later sums are exact.
     */
    fun build(
        data: PassengerOpsData,
        filter: PassengerReportFilter,
        allowances: AllowanceReportCosts?,
    ): PassengerReportSnapshot {
        // Equal dates are allowed, giving a single-day report; an inverted range throws
        // IllegalArgumentException.
        require(!filter.until.isBefore(filter.from)) { "La fecha final debe ser igual o posterior a la inicial." }
        // Incidents without a positive service id are left out of this lookup, so they can only
        // appear as standalone incidents.
        val incidentsByService = data.incidents
            .filter { it.serviceId > 0L }
            .groupBy { it.serviceId }
        // An empty or blank query yields no words, and `all` on an empty list is true, so every
        // service passes the text test.
        val words = filter.query.trim().lowercase(spanishLocale).split(Regex("\\s+")).filter { it.isNotBlank() }
        // Counted over every service in the data, not just those in the date range.
        val invalidDates = data.services.count { date(it.date) == null }

        // All conditions must hold, and both date bounds are inclusive.
        val matchedServices = data.services.filter { service ->
            val serviceDate = date(service.date)
            val taxi = isTaxi(data, service)
            val kindAccepted = when (filter.kind) {
                PassengerReportKind.ALL -> true
                PassengerReportKind.BUS -> !taxi
                PassengerReportKind.TAXI -> taxi
                PassengerReportKind.SCHOOL -> service.isSchoolRoute
            }
            serviceDate != null &&
                !serviceDate.isBefore(filter.from) &&
                !serviceDate.isAfter(filter.until) &&
                filter.scope.includes(service.status) &&
                (filter.clientKey.isEmpty() || clientKey(service) == filter.clientKey) &&
                (filter.vehicleKey.isEmpty() || plate(service.vehiclePlate).ifBlank { "unassigned" } == filter.vehicleKey) &&
                (
                    filter.driverKey.isEmpty() ||
                        drivers(service).any { it.key == filter.driverKey } ||
                        filter.driverKey == "unassigned" && drivers(service).isEmpty()
                    ) &&
                kindAccepted &&
                words.all { word ->
                    val searchable = listOf(
                        service.reference,
                        service.clientName,
                        service.clientTaxId,
                        service.origin,
                        service.destination,
                        service.vehiclePlate,
                        service.driverLabel,
                        service.details,
                        service.tripName,
                    ).joinToString(" ").lowercase(spanishLocale)
                    // Each word must appear as a substring somewhere in the joined fields, so "ana
                    // madrid" needs both words but not in the same field.
                    word in searchable
                }
        }.sortedWith(compareBy(PassengerService::date, PassengerService::startTime, PassengerService::id))

        // Turns each matched service into a report line with its own incidents and cent amounts.
        val lines = matchedServices.map { service ->
            val linked = incidentsByService[service.id].orEmpty().distinctBy { it.id }
            // Each cost is rounded to cents separately before being summed, so the line total
            // equals the sum of the per-field figures shown in the CSV.
            PassengerReportLine(
                service = service,
                taxi = isTaxi(data, service),
                incidents = linked,
                priceCents = moneyCents(service.salePrice),
                manualCostCents = sum(
                    listOf(
                        service.fuelCost,
                        service.tollCost,
                        service.parkingCost,
                        service.driverCost,
                        service.otherCost,
                    ).map(::moneyCents),
                ),
                incidentCostCents = sum(linked.map { moneyCents(it.cost) }),
                allowanceCents = allowances?.centsFor(service.id),
            )
        }

        // Uses every known service id, not only the matched ones. An incident tied to a service
        // outside the filter is therefore not shown as standalone.
        val includedServiceIds = data.services.map(PassengerService::id).toSet()
        // Standalone incidents honour the date range, vehicle and driver filters, but ignore
        // client, kind, scope and text filters. A driver filter keyed by name can never match
        // them, because only membership ids are compared.
        val standaloneIncidents = data.incidents.filter { incident ->
            val incidentDate = date(incident.date)
            incidentDate != null &&
                !incidentDate.isBefore(filter.from) &&
                !incidentDate.isAfter(filter.until) &&
                incident.serviceId !in includedServiceIds && (
                    filter.vehicleKey.isEmpty() ||
                        plate(incident.vehiclePlate).ifBlank { "unassigned" } == filter.vehicleKey
                    ) && (
                    filter.driverKey.isEmpty() ||
                        "id:${incident.driverMembershipId}" == filter.driverKey ||
                        filter.driverKey == "unassigned" && incident.driverMembershipId <= 0L
                    )
        }

        return PassengerReportSnapshot(filter, lines, standaloneIncidents, invalidDates, allowances)
    }

    /**
     * Aggregates lines; with no lines every sum is zero and the allowance total is 0 rather than
     * null.
     */
    fun totals(
        lines: List<PassengerReportLine>,
        allowancesVerified: Boolean = lines.all { it.allowanceCents != null },
    ): PassengerReportTotals = PassengerReportTotals(
        count = lines.size,
        passengers = lines.sumOf { it.service.passengers.toLong() },
        priceCents = sum(lines.map { it.priceCents }),
        manualCostCents = sum(lines.map { it.manualCostCents }),
        incidentCostCents = sum(lines.map { it.incidentCostCents }),
        allowanceCents = if (allowancesVerified && lines.all { it.allowanceCents != null }) {
            // The non-null assertion is guarded by the `all` check in the condition just above.
            sum(lines.map { it.allowanceCents!! })
        } else {
            // A single line without verified allowances blanks the whole allowance total, so a
            // partial sum is never reported.
            null
        },
        estimatedKm = lines.sumOf { it.service.estimatedKm },
    )

    /**
     * Buckets report lines by the selected view and sorts the groups by agreed price, highest
     * first, then by label. A team-driven service lands in both drivers' groups, so driver group
     * totals can add up to more than the report total.
     */
    fun groups(report: PassengerReportSnapshot, view: PassengerReportView): List<PassengerReportGroup> {
        // Insertion-ordered map of key to first-seen label and its lines; the first line seen for
        // a key fixes that group's label.
        val groups = linkedMapOf<String, Pair<String, MutableList<PassengerReportLine>>>()
        report.lines.forEach { line ->
            val service = line.service
            val choices = when (view) {
                PassengerReportView.CLIENTS -> listOf(
                    PassengerReportChoice(
                        key = clientKey(service),
                        label = buildString {
                            append(service.clientName.ifBlank { "Sin cliente" })
                            if (service.clientTaxId.isNotBlank()) append(" · ${service.clientTaxId}")
                        },
                    ),
                )
                // The vehicle label is marked as taxi according to the first line that creates the
                // group.
                PassengerReportView.VEHICLES -> listOf(
                    PassengerReportChoice(
                        plate(service.vehiclePlate).ifBlank { "unassigned" },
                        service.vehiclePlate.ifBlank { "Sin vehículo" } + (if (line.taxi) " · Taxi" else ""),
                    ),
                )
                PassengerReportView.DRIVERS ->
                    drivers(service).ifEmpty { listOf(PassengerReportChoice("unassigned", "Sin conductor")) }
                else -> emptyList()
            }
            // A line with two driver choices is appended to two groups.
            choices.forEach { choice ->
                groups.getOrPut(choice.key) { choice.label to mutableListOf() }.second += line
            }
        }
        // Same duplicate-label rule as `choices`, applied to group labels.
        val labels = groups.values.groupingBy { it.first }.eachCount()
        return groups.map { (key, value) ->
            val label = if ((labels[value.first] ?: 0) > 1) "${value.first} · ${key.removePrefix("id:")}" else value.first
            PassengerReportGroup(key, label, value.second.toList())
        }.sortedWith(compareByDescending<PassengerReportGroup> { it.totals.priceCents }.thenBy { it.label })
    }

    /** Neutraliza fórmulas de hoja de cálculo salvo en valores numéricos. */
    internal fun csvCell(value: Any?): String {
        // Null becomes an empty cell.
        val text = value?.toString().orEmpty()
        // Plain numbers such as "-12,5" or "+3" count as numeric and are never prefixed, even
        // though they start with a sign.
        val numeric = value is Number || text.matches(Regex("[+-]?[0-9]+([.,][0-9]+)?"))
        // Text starting with a formula character after leading whitespace, or with a tab or line
        // break, is treated as a possible spreadsheet formula.
        val dangerous = text.trimStart().firstOrNull() in listOf('=', '+', '-', '@') ||
            text.firstOrNull() in listOf('\t', '\r', '\n')
        // A leading apostrophe stops spreadsheets from evaluating the cell: "=SUM(A1)" becomes
        // "'=SUM(A1)".
        val safe = if (dangerous && !numeric) "'$text" else text
        // Every cell is quoted and inner quotes are doubled, so semicolons and line breaks inside
        // values do not split cells.
        return "\"${safe.replace("\"", "\"\"")}\""
    }

    /**
     * Produces one of three layouts depending on the view: group summaries, the incident list, or
     * one row per service.
     */
    fun csv(report: PassengerReportSnapshot, view: PassengerReportView): String = buildString {
        // A byte-order mark lets spreadsheet programs detect UTF-8 and show accented headers
        // correctly.
        append('\uFEFF')
        // Rows use ";" as separator and CRLF line endings.
        fun row(values: List<Any?>) {
            append(values.joinToString(";", transform = ::csvCell))
            append("\r\n")
        }
        // A null amount, such as unverified allowances, is written as a marker text instead of an
        // empty cell or zero.
        fun amount(value: Long?): String = value?.let(::decimal) ?: "Sin comprobar"

        when (view) {
            PassengerReportView.CLIENTS,
            PassengerReportView.VEHICLES,
            PassengerReportView.DRIVERS,
            -> {
                // Header order must match the value order in the row below it.
                row(listOf("Desde", "Hasta", "Análisis", "Agrupación", "Identificador", "Nombre", "Servicios", "Viajeros", "Días con autocar", "KM previstos", "Precio acordado", "Coste ficha", "Incidencias vinculadas", "Dietas aprobadas", "Coste total estimado", "Margen estimado", "Criterio"))
                // One row per group in the order returned by `groups`, meaning highest agreed
                // price first.
                groups(report, view).forEach { group ->
                    val totals = group.totals
                    row(listOf(
                        report.filter.from,
                        report.filter.until,
                        report.filter.scope.label,
                        view.label,
                        group.key,
                        group.label,
                        totals.count,
                        totals.passengers,
                        group.busServiceDays,
                        String.format(spanishLocale, "%.1f", totals.estimatedKm),
                        amount(totals.priceCents),
                        amount(totals.manualCostCents),
                        amount(totals.incidentCostCents),
                        amount(totals.allowanceCents),
                        amount(totals.totalCostCents),
                        amount(totals.marginCents),
                        if (view == PassengerReportView.DRIVERS) {
                            "Servicios asociados: conducción en equipo figura en ambos conductores; no sumar filas"
                        } else {
                            "Importes operativos; no acreditan facturación ni cobro"
                        },
                    ))
                }
            }
            // Incidents linked to services in the analysis come first, followed by the unassigned
            // ones, each row tagged with where it was allocated.
            PassengerReportView.INCIDENTS -> {
                row(listOf("Desde", "Hasta", "Imputación", "ID incidencia", "ID servicio", "Fecha incidencia", "Título", "Descripción", "Estado", "Severidad", "Vehículo", "Conductor", "Coste", "Resolución"))
                (report.linkedIncidents.map { it to "Servicio del análisis" } +
                    report.unassignedIncidents.map { it to "Sin servicio localizable · fuera del margen" }).forEach { (incident, allocation) ->
                    row(listOf(report.filter.from, report.filter.until, allocation, incident.id, incident.serviceId, incident.date, incident.title, incident.description, incident.status.label, incident.severity.label, incident.vehiclePlate, incident.driverName, amount(moneyCents(incident.cost)), incident.resolution))
                }
            }
            else -> {
                // Per-service rows, used for any view not handled above. The header order must
                // stay aligned with the value list below.
                row(listOf("Desde", "Hasta", "Análisis", "ID", "Referencia", "Estado", "Fecha", "Inicio", "Fin", "Cliente", "NIF/CIF", "Origen", "Destino", "Detalle", "Paradas", "Viajeros", "Tipo", "Vehículo", "Conductor", "Segundo conductor", "Precio acordado", "Combustible", "Peajes", "Parking", "Conductor (coste manual)", "Otros costes", "Coste ficha", "Incidencias vinculadas", "Dietas aprobadas", "Coste total estimado", "Margen estimado", "KM previstos", "KM finales registrados", "Cobro en mano solicitado (no confirma pago)", "DeCA", "Estado conductor", "Recepción", "Inicio real", "Fin real", "Observaciones"))
                // Rows follow the snapshot's line order, which `build` sorted by date, start time
                // and id.
                report.lines.forEach { line ->
                    val service = line.service
                    row(listOf(
                        report.filter.from,
                        report.filter.until,
                        report.filter.scope.label,
                        service.id,
                        service.reference,
                        service.status.label,
                        service.date,
                        service.startTime,
                        service.endTime,
                        service.clientName,
                        service.clientTaxId,
                        service.origin,
                        service.destination,
                        service.details,
                        service.intermediateStops,
                        service.passengers,
                        if (line.taxi) "Taxi" else if (service.isSchoolRoute) "Escolar" else service.serviceType,
                        service.vehiclePlate,
                        service.driverName,
                        if (service.teamDriving) service.secondaryDriverName else "",
                        amount(line.priceCents),
                        amount(moneyCents(service.fuelCost)),
                        amount(moneyCents(service.tollCost)),
                        amount(moneyCents(service.parkingCost)),
                        amount(moneyCents(service.driverCost)),
                        amount(moneyCents(service.otherCost)),
                        amount(line.manualCostCents),
                        amount(line.incidentCostCents),
                        amount(line.allowanceCents),
                        amount(line.totalCostCents),
                        amount(line.marginCents),
                        String.format(spanishLocale, "%.1f", service.estimatedKm),
                        service.finalMileageKm.takeIf { it > 0 },
                        if (service.collectCash) "Sí" else "No",
                        line.documentLabel,
                        service.driverState,
                        service.driverSeenAt,
                        service.driverStartedAt,
                        service.driverFinishedAt,
                        service.notes,
                    ))
                }
            }
        }
    }

    /**
     * Writes the CSV into the folder (by default "Downloads" under the user's home) and returns
     * the file actually created.
     */
    fun exportCsv(
        report: PassengerReportSnapshot,
        view: PassengerReportView,
        folder: File = File(System.getProperty("user.home"), "Downloads"),
    ): File {
        // Creates missing parent folders; an existing folder is not an error.
        Files.createDirectories(folder.toPath())
        // The file name includes the view and the date range, for example
        // "Informe-clientes-2024-01-01-2024-01-31".
        val stem = "Informe-${view.label.lowercase(Locale.ROOT)}-${report.filter.from}-${report.filter.until}"
        var sequence = 0
        // Tries the bare name first, then "-1", "-2" and so on until a name is free.
        while (true) {
            val suffix = if (sequence == 0) "" else "-$sequence"
            val target = File(folder, "$stem$suffix.csv")
            try {
                // CREATE_NEW fails instead of overwriting when the name is taken, so an existing
                // report is never replaced. The CSV text is generated only after the file has been
                // created.
                Files.newBufferedWriter(
                    target.toPath(),
                    Charsets.UTF_8,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                ).use { it.write(csv(report, view)) }
                // Returns only after the writer is closed, so the content has been flushed.
                return target
            } catch (_: FileAlreadyExistsException) {
                // Name taken; try the next suffix.
                sequence += 1
            } catch (error: Exception) {
                // Any other failure, including an error while building the CSV text, removes the
                // partially written file before the error is rethrown.
                target.delete()
                throw error
            }
        }
    }
}
