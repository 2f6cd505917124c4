/*
 * Builds the operations dashboard from the loaded passenger data, drivers and invoices, and
 * supplies the search dialog opened from it. operationsAlerts gathers today's dispatch issues,
 * unresolved incidents and overdue invoices into alerts, with critical ones first. The dashboard
 * shows these alerts on both its summary tab and its Hoy tab. The four tabs share one Column: the
 * summary, priorities and company tabs each return early, so only the Hoy tab reaches the code
 * after the when. The search dialog reruns its query on every keystroke and opens a result through
 * the same WorkspaceResult callback the hub uses.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import es.rentatec.decatransportes.util.WorkspaceEntity
import androidx.compose.ui.Alignment
import androidx.compose.material3.FilterChip
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.IncidentSeverity
import es.rentatec.decatransportes.model.IncidentStatus
import es.rentatec.decatransportes.model.OpsAlert
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.util.DispatchEngine
import es.rentatec.decatransportes.util.OperationsHubEngine
import es.rentatec.decatransportes.util.WorkspaceResult
import es.rentatec.decatransportes.util.operationalMoney
import java.time.LocalDate

/** The tone of a service's status pill. */
internal fun statusTone(status: PassengerServiceStatus): String = when (status) {
    // Confirmed and completed services share the success tone, and any status not listed here
    // falls to warning.
    PassengerServiceStatus.COMPLETED, PassengerServiceStatus.CONFIRMED -> "success"
    PassengerServiceStatus.IN_PROGRESS -> "info"
    PassengerServiceStatus.CANCELLED -> "danger"
    else -> "warning"
}

/**
 * What needs attention today, each pointing at the screen that resolves it: today's services that
 * dispatch still finds unprepared, unresolved incidents and overdue invoices. Urgent issues and
 * high or critical incidents are "critical"; the rest are "warning".
 */
internal fun operationsAlerts(
    data: PassengerOpsData,
    drivers: List<DriverAccess>,
    invoices: List<PassengerInvoice>,
    today: LocalDate,
): List<OpsAlert> = buildList {
    // Only services that still have issues produce an alert. The alert is critical when any of its
    // issues is urgent, and it carries the "dispatch" key the hub uses to navigate.
    DispatchEngine.forDay(data, today).forEach { service ->
        val issues = DispatchEngine.issues(data, drivers, service)
        if (issues.isNotEmpty()) add(OpsAlert(
            if (issues.any { it.urgent }) "critical" else "warning",
            "${service.startTime} · ${service.reference.ifBlank { "#${service.id}" }} · ${service.origin} → ${service.destination}",
            issues.joinToString(" · ") { it.text },
            "dispatch",
        ))
    }
    // Only HIGH and CRITICAL incidents are critical. The detail joins date, plate and severity
    // label, skipping any that are blank.
    data.incidents.filter { it.status != IncidentStatus.RESOLVED }.forEach { incident ->
        add(OpsAlert(
            if (incident.severity in setOf(IncidentSeverity.HIGH, IncidentSeverity.CRITICAL)) "critical" else "warning",
            "Incidencia · ${incident.title.ifBlank { "#${incident.id}" }}",
            listOf(incident.date, incident.vehiclePlate, incident.severity.label).filter { it.isNotBlank() }.joinToString(" · "),
            "incidents",
        ))
    }
    // OperationsHubEngine decides which invoices are overdue and how much is outstanding. sortedBy
    // is stable, so the final sort only lifts critical alerts to the top and keeps each group in
    // the order added: services, then incidents, then invoices.
    invoices.filter { OperationsHubEngine.overdue(it, today) }.forEach { invoice ->
        add(OpsAlert("warning", "Cobro vencido · ${invoice.invoiceNumber}", "${invoice.customerName} · ${OperationsHubEngine.outstanding(invoice).operationalMoney()}", "invoices"))
    }
}.sortedBy { if (it.level == "critical") 0 else 1 }

/** The priorities filter of the hub: all, urgent, or one kind of record. */
private val priorityFilters = listOf("Todas", "Urgentes", "Servicios", "Incidencias", "Cobros")

/**
 * The «dashboard» screen: the hub (the selected day's agenda and the week's priorities), today's
 * operations with their alerts, and the company's summary with the new-sheet button.
 */
@Composable
internal fun ViajerosOperationsCenter(
    data: PassengerOpsData,
    drivers: List<DriverAccess>,
    invoices: List<PassengerInvoice>,
    reminderBusy: Boolean,
    reminderAvailableAt: Map<Long, Long>,
    onRemindDriver: (PassengerService) -> Unit,
    summary: @Composable () -> Unit,
    onOpenResult: (WorkspaceResult) -> Unit,
    onNewService: (LocalDate) -> Unit,
    onPrepareDay: (LocalDate) -> Unit,
    onGo: (String) -> Unit,
    onSearch: () -> Unit,
) {
    // Only the tab index is saveable. The selected day and the priority filter use plain remember,
    // so they reset to today and Todas whenever the screen's state is recreated.
    val tab = rememberSaveable { mutableStateOf(0) }
    // Read on every composition, so the Hoy and Mañana buttons and all today-based lists follow
    // the current date.
    val today = LocalDate.now()
    val selectedDay = remember { mutableStateOf(today) }
    val filter = remember { mutableStateOf(priorityFilters.first()) }
    // A service opens by being turned into a workspace result, the same path that search and
    // priorities take.
    val onOpenService: (PassengerService) -> Unit = { onOpenResult(OperationsHubEngine.serviceResult(it)) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PageHeader("Centro de operaciones", "Hoy y avisos de la empresa") {
            TextButton(onClick = onSearch) { Text("Buscar (Ctrl+K)") }
        }
        TabRow(tab.value) {
            listOf("Resumen", "Prioridades", "Hoy", "Empresa").forEachIndexed { index, label ->
                Tab(tab.value == index, { tab.value = index }, text = { Text(label) })
            }
        }
        // Index 2 (Hoy) has no branch here. It falls through to the today section after the when,
        // which the other tabs skip with return@Column.
        when (tab.value) {
            0 -> {
                val agenda = OperationsHubEngine.agenda(data, selectedDay.value)
                // The alerts always use today, while the agenda beside them follows the selected
                // day.
                val alerts = operationsAlerts(data, drivers, invoices, today)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { selectedDay.value = today }) { Text("Hoy") }
                    TextButton(onClick = { selectedDay.value = today.plusDays(1) }) { Text("Mañana") }
                    // Keyed on the selected day so the buttons rewrite the text. Text that doesn't
                    // parse leaves the day unchanged and is flagged as an error.
                    val dayText = remember(selectedDay.value) { mutableStateOf(selectedDay.value.toString()) }
                    OutlinedTextField(dayText.value, { text -> dayText.value = text; OperationsHubEngine.day(text)?.let { selectedDay.value = it } },
                        Modifier.width(150.dp), label = { Text("Fecha") }, singleLine = true, isError = OperationsHubEngine.day(dayText.value) == null)
                    // preparedCount gets the agenda of the selected day, so the ratio is for that
                    // day, for example "3 de 5 preparados".
                    Text("${OperationsHubEngine.preparedCount(data, drivers, agenda)} de ${agenda.size} preparados", color = textMuted, modifier = Modifier.weight(1f))
                    TextButton(onClick = { onNewService(selectedDay.value) }) { Text("Nuevo servicio") }
                    TextButton(onClick = { onPrepareDay(selectedDay.value) }) { Text("Preparar salidas") }
                }
                Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    SectionCard(Modifier.weight(1.5f)) {
                        Text("Agenda (${agenda.size})", color = brandNavy)
                        if (agenda.isEmpty()) Text("No hay servicios este día.", color = textMuted)
                        val row = HubAgendaItem(agenda, onOpenService, selectedDay.value, reminderBusy, reminderAvailableAt, onRemindDriver)
                        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 2000.dp)) {
                            // Agenda rows have no key, so they are identified by position. Only
                            // their content type comes from a lookup over the agenda.
                            items(agenda.size, contentType = HubAgendaContentTypeLookup(HubAgendaNullKey, agenda)) { row(this, it) }
                        }
                    }
                    SectionCard(Modifier.weight(1f)) {
                        Text("Avisos de hoy (${alerts.size})", color = brandNavy)
                        val row = PassengerAlertItem(alerts, onGo)
                        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 2000.dp)) {
                            items(alerts.size, contentType = PassengerAlertContentTypeAt(PassengerAlertNullKey, alerts)) { row(this, it) }
                        }
                    }
                }
                return@Column
            }
            1 -> {
                // Priorities depend on both the selected day and today, so changing the day on the
                // summary tab also changes this list.
                val all = OperationsHubEngine.priorities(data, drivers, invoices, selectedDay.value, today)
                // Urgentes keeps only urgent entries, and each of the other names keeps one entity
                // kind. Todas, and any name that matches no branch, keeps everything.
                val shown = all.filter {
                    when (filter.value) {
                        "Urgentes" -> it.urgent
                        "Servicios" -> it.result.entity == WorkspaceEntity.SERVICE
                        "Incidencias" -> it.result.entity == WorkspaceEntity.INCIDENT
                        "Cobros" -> it.result.entity == WorkspaceEntity.INVOICE
                        else -> true
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    priorityFilters.forEach { name ->
                        FilterChip(filter.value == name, { filter.value = name }, label = { Text(name) })
                    }
                }
                if (shown.isEmpty()) Text("Sin prioridades pendientes.", color = textMuted)
                val row = HubPriorityItem(shown, onOpenResult, data.services, reminderBusy, reminderAvailableAt, onRemindDriver)
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    items(shown.size, contentType = HubPrioritiesContentTypeLookup(HubPrioritiesNullKey, shown)) { row(this, it) }
                }
                return@Column
            }
            3 -> {
                // The company tab shows only what the caller passes in as summary.
                summary()
                return@Column
            }
        }
        // Computed for today whatever day is selected, matching the alerts shown beside it.
        val services = DispatchEngine.forDay(data, today)
        val alerts = operationsAlerts(data, drivers, invoices, today)
        Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            SectionCard(Modifier.weight(1.3f)) {
                Row {
                    Text("Servicios de hoy (${services.size})", color = brandNavy, modifier = Modifier.weight(1f).padding(top = 12.dp))
                    // Remembered on onGo, so the click object stays the same for as long as the
                    // callback does.
                    TextButton(onClick = remember(onGo) { TodayServicesClick(onGo) }) { Text("Ver servicios") }
                }
                if (services.isEmpty()) Text("No hay servicios hoy.", color = textMuted)
                val row = DashboardTodayItemContent(services, onOpenService)
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 2000.dp)) {
                    // Rows are keyed through DashboardTodayItemKey with a lambda that casts its
                    // argument to PassengerService and takes its id.
                    items(services.size, key = DashboardTodayItemKey({ (it as PassengerService).id }, services), contentType = DashboardTodayItemContentType(DashboardTodayDefaultKey, services)) { row(this, it) }
                }
            }
            SectionCard(Modifier.weight(1f)) {
                Text("Avisos (${alerts.size})", color = brandNavy)
                if (alerts.isEmpty()) Text("Nada pendiente.", color = textMuted)
                val row = DashboardAlertsItem(alerts, onGo)
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 2000.dp)) {
                    items(alerts.size, contentType = DashboardAlertsItemsContentTypeLookup(DashboardAlertsItemsDefaultKey, alerts)) { row(this, it) }
                }
            }
        }
    }
}

/**
 * Ctrl+K: searches the loaded services, clients, coaches, DeCA sheets, invoices and incidents;
 * Enter opens the first result, Esc closes.
 */
@Composable
internal fun WorkspaceSearchDialog(
    data: PassengerOpsData,
    documents: List<DecaDocument>,
    invoices: List<PassengerInvoice>,
    onOpen: (WorkspaceResult) -> Unit,
    onDismiss: () -> Unit,
) {
    // The query starts empty each time the dialog opens, since it is held in plain remember.
    val query = remember { mutableStateOf("") }
    // The results are recomputed from all the loaded data on every composition, so each keystroke
    // reruns the search.
    val results = OperationsHubEngine.search(data, documents, invoices, query.value)
    val focus = remember { FocusRequester() }
    // Focus is requested once, after the dialog first composes, so typing goes straight into the
    // field.
    LaunchedEffect(Unit) { focus.requestFocus() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Buscar en la empresa") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    query.value, { query.value = it },
                    Modifier.fillMaxWidth().focusRequester(focus).onPreviewKeyEvent { event ->
                        when {
                            // Only key-down events are handled. Key-up and other events pass on
                            // unconsumed, so the field still receives them.
                            event.type != KeyEventType.KeyDown -> false
                            // Enter is consumed even when there are no results, in which case it
                            // does nothing, so it never reaches the text field.
                            event.key == Key.Enter -> { results.firstOrNull()?.let(onOpen); true }
                            // Esc closes through the same onDismiss as the Cerrar button and the
                            // dialog's dismiss request.
                            event.key == Key.Escape -> { onDismiss(); true }
                            else -> false
                        }
                    },
                    placeholder = { Text("Servicio, cliente, matrícula, hoja, factura…") },
                    singleLine = true,
                )
                // The empty notice needs a non-blank query, so an empty field shows nothing rather
                // than "Sin resultados".
                if (query.value.isNotBlank() && results.isEmpty()) Text("Sin resultados.", color = textMuted)
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    items(results.size) { index ->
                        val result = results[index]
                        // Each row opens its own result through WorkspaceResultOpenAction.
                        TextButton(onClick = WorkspaceResultOpenAction(onOpen, result), modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.fillMaxWidth()) {
                                Text("${result.entity.label} · ${result.title}", color = brandNavy)
                                Text(result.detail, color = textMuted)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
    )
}
