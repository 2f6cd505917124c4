/*
 * Shows a company's school routes, the selected route's trips for one month, and dialogs to create
 * or edit a route and to assign a trip to a driver and coach. Two effects do the reads: the first
 * loads the routes and keeps the selection by id, and the second loads the selected route's trips
 * for the month shown. Every write goes through `mutate`, which calls `executePlanningMutation` on
 * "school_routes.php". After a success it bumps `reload`, so both effects run again and the page
 * shows what the server now holds. Most of the state is keyed on `companyId`, so switching company
 * starts from empty lists and the current month.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.SchoolHolidayRegion
import es.rentatec.decatransportes.model.SchoolOccurrence
import es.rentatec.decatransportes.model.SchoolPlanning
import es.rentatec.decatransportes.model.SchoolRoute
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The "school_routes" screen: routes, their month of trips, assignment, days off and the monthly PDF. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SchoolRoutesScreen(
    api: DecaApiClient,
    token: String,
    companyId: Long,
    companyName: String,
    drivers: List<DriverAccess>,
    writable: Boolean,
    planningPending: JSONObject?,
    executePlanningMutation: suspend (endpoint: String, body: JSONObject, retry: Boolean) -> JSONObject
) {
    // Coroutine scope tied to this composition; `mutate` and the PDF export launch in it.
    val scope = rememberCoroutineScope()
    // This flag is not keyed on `companyId`, unlike the state below. It is also handed to each
    // trip card, so the page and the cards share one flag that disables their buttons during a
    // save.
    val busy = remember { mutableStateOf(false) }
    // Each `remember(companyId)` below is reset to its initial value whenever the company changes.
    var routes by remember(companyId) { mutableStateOf<List<SchoolRoute>>(emptyList()) }
    var selected by remember(companyId) { mutableStateOf<SchoolRoute?>(null) }
    // Starts at the current month. The state object itself, not its value, is passed to
    // `SchoolOccurrenceRequest`.
    val month = remember(companyId) { mutableStateOf(YearMonth.now()) }
    var trips by remember(companyId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Counter whose only job is to be an effect key: each successful save adds one, which re-runs
    // both loading effects.
    var reload by remember(companyId) { mutableIntStateOf(0) }
    var message by remember(companyId) { mutableStateOf("") }
    var failed by remember(companyId) { mutableStateOf(false) }
    // Passed as a state to `SchoolOccurrenceCard`, which can set it. While it is non-null, the
    // assignment dialog below is shown for that trip.
    val assigning = remember(companyId) { mutableStateOf<SchoolOccurrence?>(null) }
    // Draft JSON for the route dialog: null hides the dialog, a copied route edits it, and a new
    // object creates one.
    var editing by remember(companyId) { mutableStateOf<JSONObject?>(null) }

    // Each call replaces the previous message; `isError` only picks its colour.
    fun report(text: String, isError: Boolean = false) { message = text; failed = isError }
    // Runs one save in `scope`, using `busy` to disable buttons meanwhile. `done` runs only after
    // the server accepts the save, so a failed save leaves its dialog open with the error message
    // shown on the page. The `finally` clears `busy` on both paths.
    fun mutate(body: JSONObject, retry: Boolean = false, done: () -> Unit = {}) {
        scope.launch {
            busy.value = true
            try {
                executePlanningMutation("school_routes.php", body, retry)
                done()
                reload += 1
                report("Planificación guardada.")
            } catch (e: Exception) {
                report(e.message ?: "No se pudo guardar la planificación.", true)
            } finally {
                busy.value = false
            }
        }
    }
    // Builds the common request body. Each call draws a new random `request_key`, so every fresh
    // attempt carries its own key; the pending retry instead resends its stored body unchanged.
    fun request(action: String) = JSONObject().put("company_id", companyId).put("request_key", UUID.randomUUID().toString()).put("action", action)

    // Re-runs on a new company, a new token or a bumped `reload`. A failure keeps the previous
    // routes and only reports the error.
    LaunchedEffect(companyId, token, reload) {
        runCatching { withContext(Dispatchers.IO) { SchoolRouteRequest(api, token, companyId)(this) } }
            .onSuccess { json ->
                val array = json.optJSONArray("routes") ?: JSONArray()
                // Replaces the whole list, so routes removed on the server disappear here.
                routes = (0 until array.length()).map { SchoolRoute(array.getJSONObject(it)) }
                // Keeps the same route selected by id, picking up its refreshed object. For
                // example, with route 7 selected and a reply holding routes 3 and 7, the new route
                // 7 is selected. If that route is gone, the first route is selected; with no
                // routes the selection is null.
                selected = routes.firstOrNull { it.id == selected?.id } ?: routes.firstOrNull()
            }
            .onFailure { report(it.message ?: "No se pudieron cargar las rutas escolares.", true) }
    }
    // Keyed on the selected id rather than the object, so a reload that only refreshes the route
    // object does not fetch twice. `reload` is a key of its own.
    LaunchedEffect(companyId, selected?.id, month.value, reload) {
        // With no route selected, no request is made and the trip list is emptied.
        val route = selected ?: return@LaunchedEffect run { trips = emptyList() }
        runCatching { withContext(Dispatchers.IO) { SchoolOccurrenceRequest(api, token, companyId, route, month)(this) } }
            .onSuccess { json ->
                val array = json.optJSONArray("occurrences") ?: JSONArray()
                // Trips stay raw JSON. Each card wraps its own in `SchoolOccurrence` again, and
                // the PDF export does the same for the whole list.
                trips = (0 until array.length()).map { array.getJSONObject(it) }
            }
            .onFailure { report(it.message ?: "No se pudieron cargar los trayectos del mes.", true) }
    }

    ScrollablePage {
        PageHeader("Rutas escolares", "Rutas, trayectos del mes, asignaciones y días sin ruta") {
            // A new route starts active with weekdays 1–5, Monday to Friday in the chip numbering
            // used by the route dialog.
            if (writable) Button(onClick = { editing = JSONObject().put("active", true).put("weekdays", JSONArray(listOf(1, 2, 3, 4, 5))) }, enabled = !busy.value) { Text("Nueva ruta") }
        }
        // Errors use the theme's error colour; confirmations use `brandNavy`.
        if (message.isNotBlank()) Text(message, color = if (failed) MaterialTheme.colorScheme.error else brandNavy)
        // `planningPending` comes from the caller, and its "body" is the stored request.
        if (planningPending != null) {
            SectionCard(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
                Text("Hay una operación pendiente de comprobar con la misma clave.", fontWeight = FontWeight.SemiBold)
                // Resends that stored body with `retry = true`, so the same request key is checked
                // again rather than sending a new request.
                Button(onClick = { mutate(planningPending.getJSONObject("body"), retry = true) }, enabled = !busy.value) { Text("Comprobar operación pendiente") }
            }
        }
        // The empty-list text and the chips below are drawn on every pass; the chip row is simply
        // empty when there are no routes.
        if (routes.isEmpty()) Text("No hay rutas escolares.", color = textMuted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            routes.forEach { route ->
                FilterChip(selected = route.id == selected?.id, onClick = { selected = route }, label = { Text(route.name + if (route.active) "" else " · Pausada") })
            }
        }
        // Without a selected route, the page stops here and shows no month bar, trips or PDF
        // button.
        val route = selected ?: return@ScrollablePage
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Changing `month.value` is a key of the trips effect, so each step reloads that
            // month's trips.
            OutlinedButton(onClick = { month.value = month.value.minusMonths(1) }) { Text("‹") }
            Text(schoolMonthLabel(month.value), fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.padding(top = 8.dp))
            OutlinedButton(onClick = { month.value = month.value.plusMonths(1) }) { Text("›") }
            // Edits a copy made through `toString`, so typing in the dialog never changes
            // `route.json` until the save comes back.
            if (writable) TextButton(onClick = { editing = JSONObject(route.json.toString()) }, enabled = !busy.value) { Text("Editar ruta") }
            TextButton(onClick = {
                scope.launch {
                    // Writes to a "Downloads" folder under the user's home, creating it when
                    // missing. The name is "Ruta-", the route id, "-" and the `YearMonth` text,
                    // plus ".pdf".
                    val target = File(File(System.getProperty("user.home"), "Downloads").apply { mkdirs() }, "Ruta-${route.id}-${month.value}.pdf")
                    // The usual driver is the one whose membership id equals the route's default.
                    // When no driver matches (including a missing field, which `optLong` reads as
                    // 0), an empty name is passed.
                    val usual = drivers.firstOrNull { it.membershipId == route.json.optLong("default_driver_membership_id") }?.driverName.orEmpty()
                    // Uses the trips currently on screen, so the PDF matches the month shown.
                    // Building the file runs on the IO dispatcher.
                    runCatching { withContext(Dispatchers.IO) { SchoolRoutePdfExport(target, companyId, companyName, route to trips.map(::SchoolOccurrence), usual, month.value)(this) } }
                        .onSuccess { report("PDF guardado en ${it.absolutePath}") }
                        .onFailure { report(it.message ?: "No se pudo crear el PDF.", true) }
                }
            }) { Text("PDF del mes") }
        }
        // Shown when the selected route has no trips in the month shown.
        if (trips.isEmpty()) Text("No hay trayectos preparados para esta ruta en este mes.", color = textMuted)
        trips.forEach { trip ->
            val occurrence = SchoolOccurrence(trip)
            // The pending operation is passed only to the card whose trip id matches its
            // `occurrence_id`; every other card gets null.
            val pending = planningPending?.optJSONObject("body")?.takeIf { it.optLong("occurrence_id") == occurrence.id }
            SectionCard(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                SchoolOccurrenceCard(trip, occurrence, assigning, writable, pending, busy)
            }
        }
    }

    // The assignment dialog; dismissing it or pressing Cancel just clears `assigning`.
    assigning.value?.let { occurrence ->
        var driver by remember(occurrence) { mutableStateOf<DriverAccess?>(null) }
        // `remember(occurrence)` starts driver and plate empty again for each trip opened.
        var plate by remember(occurrence) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { assigning.value = null },
            title = { Text("Asignar trayecto · ${schoolDisplayDate(occurrence.date)}") },
            text = {
                androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only active drivers can be chosen.
                    SimplePicker("Conductor", drivers.filter { it.active }, driver, { it.driverName }, { driver = it })
                    // The plate is upper-cased as it is typed and trimmed when sent.
                    PremiumTextField(plate, { plate = it.uppercase() }, "Autocar (matrícula)")
                }
            },
            confirmButton = {
                Button(onClick = {
                    val chosen = driver ?: return@Button report("Selecciona conductor y autocar.", true)
                    if (plate.isBlank()) return@Button report("Selecciona conductor y autocar.", true)
                    mutate(request("assign_occurrence").put("occurrence_id", occurrence.id).put("expected_revision", occurrence.revision)
                        .put("driver_membership_id", chosen.membershipId).put("vehicle_plate", plate.trim())) { assigning.value = null }
                }, enabled = !busy.value) { Text("Asignar") }
            },
            dismissButton = { TextButton(onClick = { assigning.value = null }) { Text("Cancelar") } }
        )
    }

    // Route editor. The form state is keyed on the draft, so opening another route or a new one
    // starts a fresh form.
    editing?.let { draft ->
        var form by remember(draft) { mutableStateOf(draft) }
        // Validation message shown inside the dialog, apart from the page's `message`.
        var error by remember(draft) { mutableStateOf("") }
        // Copies the JSON before each `put`. A new object is a new state value, which forces
        // recomposition; changing the same object in place would not.
        fun set(key: String, value: Any) { form = JSONObject(form.toString()).put(key, value) }
        // The route's days off as a set of date strings, read anew from the form on each
        // recomposition.
        val excluded = (0 until (form.optJSONArray("excluded_dates")?.length() ?: 0)).map { form.getJSONArray("excluded_dates").getString(it) }.toSet()
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(if (form.optLong("id") > 0) "Editar ruta" else "Nueva ruta") },
            text = {
                DialogScrollArea {
                    PremiumTextField(form.optString("name"), { set("name", it) }, "Nombre de la ruta")
                    PremiumTextField(form.optString("client_name"), { set("client_name", it) }, "Cliente / centro")
                    ServiceDateField(form.optString("start_date"), { set("start_date", it) }, "Inicio")
                    ServiceDateField(form.optString("end_date"), { set("end_date", it) }, "Final")
                    // Weekday numbers kept in the form; the chips map 1 to "L" (Monday) through 7
                    // to "D" (Sunday).
                    val days = (0 until (form.optJSONArray("weekdays")?.length() ?: 0)).map { form.getJSONArray("weekdays").getInt(it) }.toSet()
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("L", "M", "X", "J", "V", "S", "D").forEachIndexed { index, label ->
                            val day = index + 1
                            // Toggles the day and stores the set sorted. For example, {1,2,3,4,5}
                            // plus a tap on "S" (6) stores [1,2,3,4,5,6]; tapping "S" again stores
                            // [1,2,3,4,5].
                            FilterChip(selected = day in days, onClick = { set("weekdays", JSONArray((if (day in days) days - day else days + day).sorted())) }, label = { Text(label) })
                        }
                    }
                    PremiumTextField(form.optString("origin"), { set("origin", it) }, "Origen")
                    PremiumTextField(form.optString("destination"), { set("destination", it) }, "Destino")
                    ServiceTimeField(form.optString("start_time"), { set("start_time", it) }, "Salida ida")
                    ServiceTimeField(form.optString("end_time"), { set("end_time", it) }, "Llegada ida")
                    ServiceTimeField(form.optString("return_start_time"), { set("return_start_time", it) }, "Salida vuelta")
                    ServiceTimeField(form.optString("return_end_time"), { set("return_end_time", it) }, "Llegada vuelta")
                    // Text that is not a whole number, including an empty field, is stored as -1
                    // and shown back as "-1".
                    PremiumTextField(form.opt("passengers")?.toString().orEmpty(), { set("passengers", it.toIntOrNull() ?: -1) }, "Viajeros")
                    // Same rule as the passengers field: text that is not a whole number is stored
                    // as -1.
                    PremiumTextField(form.opt("notification_days_before")?.toString().orEmpty(), { set("notification_days_before", it.toIntOrNull() ?: -1) }, "Aviso (días antes)")
                    ServiceTimeField(form.optString("notification_time"), { set("notification_time", it) }, "Hora del aviso")
                    PremiumTextField(form.optString("billing_amount"), { set("billing_amount", it) }, "Importe de facturación")
                    // The days-off editor gets the route's date range and current set. Whatever
                    // set it returns is stored sorted under "excluded_dates".
                    SchoolDaysOffEditor(api, token, companyId, form.optString("start_date"), form.optString("end_date"), excluded, { set("excluded_dates", JSONArray(it.sorted())) }, busy.value)
                    // Only the validation message from Save appears here; server errors go to the
                    // page message.
                    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                Button(onClick = {
                    error = SchoolPlanning.validate(form) ?: ""
                    if (error.isBlank()) {
                        // A new route has no "id" or "revision", so it is sent with `route_id` 0
                        // and an empty `expected_revision`. The whole form goes as "route", and
                        // the dialog closes only when the save succeeds.
                        mutate(request("save_route").put("route_id", form.optLong("id")).put("expected_revision", form.optString("revision")).put("route", form)) { editing = null }
                    }
                }, enabled = !busy.value && writable) { Text("Guardar") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("Cancelar") } }
        )
    }
}

/**
 * Shows an ISO date as a Spanish short weekday plus dd/MM/yyyy; text that does not parse is
 * returned unchanged.
 */
internal fun schoolDisplayDate(date: String): String =
    runCatching { LocalDate.parse(date).format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", java.util.Locale("es", "ES"))) }.getOrDefault(date)

/**
 * Spanish month names come out in lower case, so the first letter is raised: "marzo" becomes
 * "Marzo".
 */
internal fun schoolMonthLabel(month: YearMonth): String =
    month.format(DateTimeFormatter.ofPattern("MMMM yyyy", java.util.Locale("es", "ES"))).replaceFirstChar { it.uppercase() }

/**
 * Highlighted badges use the "warning" tone; the others are "neutral".
 */
@Composable
internal fun SchoolRouteBadge(text: String, highlight: Boolean = false) =
    ErpStatusPill(text, if (highlight) "warning" else "neutral")
