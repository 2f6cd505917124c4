/*
 * Renders the company side of the allowances feature in Compose. It parses the server's monthly
 * JSON snapshot and shows totals by status, a searchable driver list, and a detail panel of
 * entries or services. It also hosts the dialogs for creating or editing concepts, reviewing or
 * correcting entries, viewing correction history and disabling the feature.
 * AllowancesCompanyScreen keeps all state in remembered MutableState objects and hands those
 * objects down to small helpers, which read and write them directly. Loads go through
 * allowancesCompanyScreenLoadCurrent, and the screen shows a snapshot only while its recorded
 * month, driver and offset equal the current ones. Every change goes through
 * allowancesCompanyUpdate, which is guarded by the shared busy flag and reloads after sending; new
 * concepts are saved to a Preferences node before sending, so an interrupted create can be retried
 * with the same client_request_id.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DriverAccess
import java.math.BigDecimal
import java.text.Normalizer
import java.text.NumberFormat
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Anchored pattern for exactly 64 characters from 0-9 and a-f. Uppercase hex, a 63-character value
 * and the empty string that optString gives for a missing revision all fail it. The entry card and
 * the review dialog use it to decide whether an entry may be corrected.
 */
private val allowanceRevision = Regex("^[0-9a-f]{64}$")

/**
 * Colours shared by panels, metrics, pills and rows. DietasMuted holds the same value as Muted,
 * which is declared further down and used by StatusRow.
 */
private val DietasTeal = Color(0xFF087F8C)
private val DietasInk = Color(0xFF14283F)
private val DietasMuted = Color(0xFF5D6F82)
private val DietasBorder = Color(0xFFDFE7EF)

/**
 * Maps the server's status codes to Spanish labels. Any other code, including an empty one, gets
 * the generic "not recognised" label instead of failing, so an unexpected status still renders.
 */
private fun allowanceStatus(status: String) = when (status) {
    "approved" -> "Aprobado"
    "rejected" -> "Rechazado"
    "pending" -> "Pendiente de revisión"
    else -> "Estado no reconocido"
}

/**
 * BigDecimal.valueOf(cents, 2) places the decimal point two digits from the right without floating
 * point, so 1250 becomes 12.50. The es-ES currency format then shows it with a decimal comma and
 * the euro sign. A new formatter is built on every call.
 */
private fun allowanceMoney(cents: Long) =
    NumberFormat.getCurrencyInstance(Locale("es", "ES")).format(BigDecimal.valueOf(cents, 2))

/**
 * Builds the quantity text shown on entry cards from the raw JSON text of the quantity.
 */
private fun allowanceQuantityLabel(raw: String, unit: String, concept: String): String {
    // Commas become dots only for parsing. Text that still does not parse gives null, which makes
    // the label plural.
    val value = raw.replace(',', '.').toBigDecimalOrNull()
    // compareTo ignores scale, so "1", "1.0" and "1,00" all count as singular, while equals would
    // treat them as different.
    val singular = value?.compareTo(BigDecimal.ONE) == 0
    val quantity = raw.replace('.', ',')
    // Dots become commas for display. For example, "1.5" with unit hour gives "1,5 horas", "1"
    // gives "1 hora", and quantity 2 of a daily concept named Cena gives "2 × Cena".
    return if (unit == "hour") "$quantity ${if (singular) "hora" else "horas"}" else "$quantity × $concept"
}

/**
 * Parses a user price into cents and returns null on any failure. "12,5" becomes 12.5, then 1250
 * after moving the point. "12,345" leaves a fraction, so longValueExact throws and the result is
 * null. Blank text and thousands separators such as "1.234,56" also fail to parse. Only 0 to 10
 * 000 000 cents, that is up to 100 000,00, are accepted; negative values give null.
 */
internal fun parseAllowanceMoney(input: String): Long? = try {
    val value = BigDecimal(input.trim().replace(',', '.')).movePointRight(2).longValueExact()
    value.takeIf { it in 0..10_000_000 }
} catch (_: Exception) { null }

/**
 * Turns the allowances response into an AllowanceSnapshot. require throws IllegalArgumentException
 * carrying the Spanish message, and callers show that message as the screen error. A missing or
 * mistyped required field inside any item makes the getX call throw JSONException, so the whole
 * snapshot is rejected rather than partly loaded.
 */
internal fun allowanceSnapshot(json: JSONObject): AllowanceSnapshot {
    // optString gives an empty string when role is absent, so a response without a role fails this
    // check just like one with a driver role.
    require(json.optString("role") == "owner" || json.optString("role") == "company") {
        "La respuesta no confirma el acceso de empresa."
    }
    // Only checks that the keys exist. getBoolean and getJSONArray below still throw if the values
    // have the wrong type.
    require(json.has("enabled") && json.has("concepts") && json.has("entries")) {
        "No se pudieron comprobar los datos de dietas."
    }
    val concepts = json.getJSONArray("concepts")
    val entries = json.getJSONArray("entries")
    // The two version numbers default to 0 when absent. With 0, entry cards hide correction
    // actions and the services tab shows an upgrade message. The paging fields default to no more
    // pages and offset 0.
    return AllowanceSnapshot(
        enabled = json.getBoolean("enabled"),
        correctionsVersion = json.optInt("corrections_version", 0),
        servicesVersion = json.optInt("driver_services_version", 0),
        servicesMore = json.optBoolean("driver_services_has_more", false),
        nextOffset = json.optInt("driver_services_next_offset", 0),
        concepts = (0 until concepts.length()).map {
            val item = concepts.getJSONObject(it)
            // Every concept field is required: id, name, unit, price_cents and active, in the
            // order the AllowanceConcept constructor takes them.
            AllowanceConcept(item.getLong("id"), item.getString("name"), item.getString("unit"), item.getLong("price_cents"), item.getBoolean("active"))
        },
        entries = (0 until entries.length()).map {
            val item = entries.getJSONObject(it)
            // Identity, date, concept, unit, total and status are required. Driver and service
            // details, note, reasons and revision fall back to empty text or 0. A JSON null read
            // through org.json's optString can arrive as the text "null", which is why the card
            // and detail views also compare note and reasons against "null". The quantity is kept
            // as the raw value's text so allowanceQuantityLabel can parse it without floating
            // point.
            AllowanceEntry(
                item.getLong("id"),
                item.getLong("driver_membership_id"),
                item.optString("driver_name"),
                item.getLong("service_id"),
                item.optString("service_reference"),
                item.optString("service_date"),
                item.optString("service_origin"),
                item.optString("service_destination"),
                item.getString("date"),
                item.getString("concept_name"),
                item.getString("unit"),
                item.get("quantity").toString(),
                item.getLong("total_cents"),
                item.getString("status"),
                item.optString("note", ""),
                item.optString("decision_reason", ""),
                item.optString("revision", ""),
                item.optInt("correction_count", 0),
                item.optString("correction_reason", ""),
            )
        },
        services = json.optJSONArray("driver_services")?.let { list ->
            (0 until list.length()).map {
                val item = list.getJSONObject(it)
                // driver_services is optional: when absent, orEmpty gives an empty list.
                // start_time and end_time feed the service's start and end fields, which
                // ServiceSummary joins into a time range.
                AllowanceMonthlyService(
                    item.getLong("id"),
                    item.optString("reference"),
                    item.optString("date"),
                    item.optString("start_time"),
                    item.optString("end_time"),
                    item.optString("origin"),
                    item.optString("destination"),
                    item.optString("status"),
                )
            }
        }.orEmpty(),
    )
}

// Accent-insensitive, lower-case form used for searching.
private fun allowanceSearch(value: String): String {
    // NFD splits an accented letter into its base letter plus a combining mark, and \p{M}+ removes
    // the marks, so "Martínez" becomes "martinez". Kotlin's lowercase() is locale-independent, so
    // search and name sorting behave the same on every device locale.
    val withoutAccents = Normalizer.normalize(value, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
    return withoutAccents.lowercase().trim()
}

/**
 * take(10) cuts an ISO timestamp down to its yyyy-MM-dd part before parsing, and the result is
 * shown as dd/MM/yyyy.
 */
private fun allowanceDate(value: String): String {
    val iso = value.take(10)
    // If parsing fails, the raw first ten characters are shown instead. Only blank input becomes
    // "Sin fecha".
    return runCatching { LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) }.getOrElse { iso.ifBlank { "Sin fecha" } }
}

@Composable
private fun AllowancePanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // White bordered card whose content runs inside a padded ColumnScope with 12dp spacing, so
    // callers can use weight and column alignment inside it.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, DietasBorder),
    ) { Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content) }
}

/**
 * One total card: a small label, the amount formatted from cents by allowanceMoney, and a caption
 * line.
 */
@Composable
private fun AllowanceMetric(label: String, amount: Long, detail: String, modifier: Modifier = Modifier) =
    AllowancePanel(modifier) {
        Text(label, color = DietasMuted, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        Text(allowanceMoney(amount), color = DietasInk, fontSize = 28.sp, fontWeight = FontWeight.Black)
        Text(detail, color = DietasMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

@Composable
private fun AllowanceStatusPill(status: String) {
    // Approved and rejected get their own colours. Pending and any unknown status share the third
    // pair and are told apart only by the label from allowanceStatus.
    val (background, foreground) = when (status) {
        "approved" -> Color(0xFFE6F5EE) to Color(0xFF087553)
        "rejected" -> Color(0xFFFFEBE9) to Color(0xFFB42318)
        else -> Color(0xFFFFF3DA) to Color(0xFF8A5809)
    }
    Surface(shape = RoundedCornerShape(50), color = background) {
        Text(allowanceStatus(status), color = foreground, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp))
    }
}


/**
 * Public entry point of the company allowances view. Because of the key block, all remembered
 * state below is discarded when companyId or token changes: month, selection, dialogs and the
 * pending-concept record are rebuilt for the new company or session.
 */
@Composable fun AllowancesScreen(api: DecaApiClient, token: String, companyId: Long, drivers: List<DriverAccess>) {
    // Restart the company screen state whenever the company or session changes
    key(companyId, token) { AllowancesCompanyScreen(api, token, companyId, drivers) }
}


// Company view of the allowances: loads the team and the monthly snapshot, lays out the
// summary, driver list and detail panel, and hosts the concept, review, history and
// disabling dialogs.
@Composable
private fun AllowancesCompanyScreen(
    api: DecaApiClient,
    token: String,
    companyId: Long,
    drivers: List<DriverAccess>
) {
    // Coroutines launched from buttons (reload, updates, history) run in this composition-bound
    // scope and are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Starts at the current month. Any change to it restarts the snapshot load effect.
    val monthState = remember { mutableStateOf(YearMonth.now()) }
    var month by monthState
    val snapshotState = remember { mutableStateOf<AllowanceSnapshot?>(null) }
    var snapshot by snapshotState
    // loadedMonth, loadedDriverId and loadedServiceOffset record which selection the current
    // snapshot was loaded for. The offset starts at -1, so it can never match the initial offset 0
    // before the first load finishes.
    val loadedMonthState = remember { mutableStateOf<YearMonth?>(null) }
    var loadedMonth by loadedMonthState
    val loadedDriverIdState = remember { mutableStateOf<Long?>(null) }
    var loadedDriverId by loadedDriverIdState
    val loadedServiceOffsetState = remember { mutableIntStateOf(-1) }
    var loadedServiceOffset by loadedServiceOffsetState
    // Team list from the directory request. It is empty when that request fails, and then the
    // driver list is built only from drivers that have entries this month.
    var companyDrivers by remember { mutableStateOf<List<DriverAccess>>(emptyList()) }
    val directoryErrorState = remember { mutableStateOf("") }
    var directoryError by directoryErrorState
    val loadingDirectoryState = remember { mutableStateOf(true) }
    var loadingDirectory by loadingDirectoryState
    // Counter that only exists to restart the directory effect. Both the Actualizar and Reintentar
    // buttons increment it.
    val directoryRevisionState = remember { mutableIntStateOf(0) }
    var directoryRevision by directoryRevisionState
    val showSettingsState = remember { mutableStateOf(false) }
    var showSettings by showSettingsState
    val showGuideState = remember { mutableStateOf(false) }
    var showGuide by showGuideState
    // Either "dietas" or "servicios". It is reset to "dietas" whenever a driver row or the
    // all-drivers card is picked.
    val detailTabState = remember { mutableStateOf("dietas") }
    var detailTab by detailTabState
    // Number of entry cards rendered. It starts at 40, grows by 40 with each "Ver más", and goes
    // back to 40 when the month, status filter or driver selection changes.
    val listLimitState = remember { mutableIntStateOf(40) }
    var listLimit by listLimitState

    // One flag shared by every load and update. reload, allowancesCompanyUpdate and openHistory
    // return at once while it is set, and most buttons read it to disable themselves.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val noticeState = remember { mutableStateOf("") }
    var notice by noticeState
    // Either "all" or a status code. It narrows the entry list only; the totals ignore it.
    val filterState = remember { mutableStateOf("all") }
    var filter by filterState
    val driverSearchState = remember { mutableStateOf("") }
    var driverSearch by driverSearchState
    val selectedDriverIdState = remember { mutableStateOf<Long?>(null) }
    var selectedDriverId by selectedDriverIdState
    var driverMenu by remember { mutableStateOf(false) }
    // First row of the driver's services page requested from the server. It is part of the load
    // key, so changing it reloads the snapshot.
    val serviceOffsetState = remember { mutableIntStateOf(0) }
    var serviceOffset by serviceOffsetState
    val editingConceptState = remember { mutableStateOf<AllowanceConcept?>(null) }
    var editingConcept by editingConceptState
    val creatingConceptState = remember { mutableStateOf(false) }
    var creatingConcept by creatingConceptState
    val reviewingState = remember { mutableStateOf<AllowanceEntry?>(null) }
    var reviewing by reviewingState
    val historyEntryState = remember { mutableStateOf<AllowanceEntry?>(null) }
    var historyEntry by historyEntryState
    val historyItemsState = remember { mutableStateOf<List<AllowanceHistoryItem>>(emptyList()) }
    var historyItems by historyItemsState
    val confirmDisableDataState = remember { mutableStateOf(false) }
    var confirmDisableData by confirmDisableDataState

    // One key per company, so an unconfirmed create in one company does not block creating
    // concepts in another.
    val pendingConceptKey = "concept_$companyId"
    // Opening the Preferences node and reading the stored payload are wrapped in runCatching. If
    // either fails, pendingStore is null: creating concepts is then disabled and a warning is
    // shown, while reviewing existing entries still works. The result is remembered per company.
    val pendingInit = remember(companyId) {
        runCatching {
            val store = Preferences.userRoot().node("es/rentatec/deca/allowances")
            store to store.get(pendingConceptKey, "")
        }
    }
    val pendingStore = pendingInit.getOrNull()?.first
    // Seeded from the stored payload. A non-empty value means an earlier create was sent without
    // confirmation. It shows the retry card, disables "Añadir concepto" and makes
    // allowancesCompanyUpdate refuse any other new concept.
    val pendingConceptState = remember(companyId) {
        mutableStateOf(pendingInit.getOrNull()?.second.orEmpty())
    }
    var pendingConcept by pendingConceptState

    // Reloads the team whenever token, company or directoryRevision changes. CancellationException
    // is rethrown so that a cancelled run (key change or leaving the screen) is not shown as a
    // directory error. finally clears the loading flag in every case.
    LaunchedEffect(token, companyId, directoryRevision) {
        directoryError = ""
        loadingDirectory = true
        try {
            companyDrivers = withContext(Dispatchers.IO) { api.drivers(token, companyId) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            companyDrivers = emptyList()
            directoryError = "No se pudo cargar el equipo completo. Se muestran los conductores con registros de este mes."
        } finally {
            loadingDirectory = false
        }
    }

    // Runs on first composition and whenever month, driver or offset changes; Compose cancels the
    // previous run before starting the new one. The snapshot and loadedMonth are cleared first, so
    // data for the old selection disappears at once. The error and notice are cleared as well.
    LaunchedEffect(month, selectedDriverId, serviceOffset) {
        busy = true
        snapshot = null
        loadedMonth = null
        error = ""
        notice = ""
        try {
            allowancesCompanyScreenLoadCurrent(
                monthState, selectedDriverIdState, serviceOffsetState, api, token, companyId,
                snapshotState, loadedMonthState, loadedDriverIdState, loadedServiceOffsetState
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "No se pudieron cargar las dietas."
        } finally {
            busy = false
        }
    }

    // Shows the snapshot only if it was loaded for exactly the current month, driver and offset.
    // For example, after moving to the next month, the old month's snapshot fails this check and
    // nothing below renders until the new one arrives. reload does not clear the snapshot, so
    // during a refresh with unchanged keys the old data stays visible.
    val data = snapshot
        ?.takeIf {
            loadedMonth == month && loadedDriverId == selectedDriverId &&
                loadedServiceOffset == serviceOffset
        }

    // The whole screen scrolls vertically. Because of this, the driver LazyColumn further down is
    // given a fixed height.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Column(Modifier.weight(1f)) {
                Text("Dietas y nocturnidad", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Text(
                    "Control mensual por conductor, con sus dietas y servicios.",
                    color = DietasMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { showSettings = !showSettings }
                ) { SettingsToggleLabel(showSettings) }
                // Refresh reloads both the team (through directoryRevision) and the snapshot
                // (through reload). It is disabled while busy, and reload itself also ignores
                // calls while busy.
                OutlinedButton(
                    onClick = {
                        directoryRevision++
                        reload(
                            scope, busyState, errorState, monthState, selectedDriverIdState, serviceOffsetState,
                            api, token, companyId, snapshotState, loadedMonthState, loadedDriverIdState,
                            loadedServiceOffsetState
                        )
                    },
                    enabled = !busy
                ) { refreshButtonLabel() }
            }
        }

        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        if (notice.isNotBlank()) Text(notice, color = MaterialTheme.colorScheme.primary)
        // pendingStore is null only when the Preferences node could not be opened. Only creating
        // concepts depends on it.
        if (pendingStore == null) {
            Text(
                "No se puede guardar de forma segura un nuevo concepto en este equipo. Puedes consultar y revisar los registros existentes.",
                color = MaterialTheme.colorScheme.error
            )
        }
        // The retry card depends only on the stored payload, so it shows even before a snapshot
        // has loaded.
        if (pendingConcept.isNotEmpty()) {
            Card(Modifier.fillMaxWidth()) {
                pendingConceptCard(scope, pendingStore, pendingConceptState, pendingConceptKey,
                    api, token, companyId, busyState, errorState, noticeState,
                    monthState, selectedDriverIdState, serviceOffsetState,
                    snapshotState, loadedMonthState, loadedDriverIdState,
                    loadedServiceOffsetState)
            }
        }
        // Everything from here on needs a snapshot that matches the current selection.
        data?.let { safeData ->
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // First width-aware row: the enabled/disabled chip and the month switcher.
                AllowancesCompanyContent(safeData, showSettingsState, serviceOffsetState,
                    listLimitState, monthState, busyState)
            }
            // Groups entries by driver membership id, so each driver row gets only its own
            // entries.
            val grouped = safeData.entries.groupBy { it.driverId }
            // The directory's drivers come first; ids of zero or below are dropped. putIfAbsent
            // then adds drivers that appear only in entries, with active set to null (unknown).
            // For example, directory ids 5 and 10 plus entries for 10 and 12 give 5 (no entries),
            // 10 (directory name, its entries) and 12 (the entry's driver name, active null).
            val allDrivers = buildMap {
                companyDrivers.filter { it.membershipId > 0 }.forEach { driver ->
                    put(driver.membershipId, AllowanceDriverItem(
                        driver.membershipId,
                        driver.driverName,
                        driver.active,
                        grouped[driver.membershipId].orEmpty()
                    ))
                }
                safeData.entries.filter { it.driverId > 0 }.forEach { entry ->
                    putIfAbsent(entry.driverId, AllowanceDriverItem(entry.driverId, entry.driver, null, grouped[entry.driverId].orEmpty()))
                }
            }
            // Search is accent- and case-insensitive, and a blank search matches every driver
            // because every string contains "". compareByDescending on a Boolean puts active
            // drivers first, then inactive and unknown ones. Ties are ordered by normalised name
            // and then by id, so the order is stable.
            val visibleDrivers = allDrivers.values
                .filter { allowanceSearch(it.name).contains(allowanceSearch(driverSearch)) }
                .sortedWith(
                    compareByDescending<AllowanceDriverItem> { it.active == true }
                        .thenBy { allowanceSearch(it.name) }
                        .thenBy { it.id }
                )
            // Blank when no driver is selected or the selected id is not in the map. The captions
            // then use a generic or "#id" form.
            val selectedName = selectedDriverId?.let { allDrivers[it]?.name }.orEmpty()

            // scopedEntries, limited to the selected driver, drive the totals. visibleEntries also
            // apply the status filter and feed only the detail list.
            val scopedEntries = safeData.entries.filter {
                selectedDriverId == null || it.driverId == selectedDriverId
            }
            val visibleEntries = scopedEntries.filter {
                filter == "all" || it.status == filter
            }
            // Sums are in cents as Long, matching what allowanceMoney expects.
            val approved = scopedEntries
                .filter { it.status == "approved" }.sumOf { it.total }
            val pending = scopedEntries
                .filter { it.status == "pending" }.sumOf { it.total }
            val rejected = scopedEntries
                .filter { it.status == "rejected" }.sumOf { it.total }

            // The settings panel is inserted above the totals only while the settings toggle is
            // on.
            if (showSettings) {
                AllowancePanel(Modifier.fillMaxWidth()) {
                    AllowancesSettingsPanelContent(safeData, scope, pendingStore, pendingConceptState,
                        pendingConceptKey, api, token, companyId,
                        confirmDisableDataState, busyState, errorState,
                        noticeState, monthState, selectedDriverIdState,
                        serviceOffsetState, snapshotState, loadedMonthState,
                        loadedDriverIdState, loadedServiceOffsetState, showGuideState,
                        creatingConceptState, editingConceptState)
                }
            }
            // Second width-aware row: the three totals. This is the overload of
            // AllowancesCompanyContent that takes amounts instead of a snapshot.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                AllowancesCompanyContent(approved, scopedEntries, pending, rejected)
            }
            Text(
                "Importes de ${selectedName.ifBlank { if (selectedDriverId == null) "todo el equipo" else "el conductor seleccionado" }} · Aprobar no registra el pago.",
                color = DietasMuted,
                style = MaterialTheme.typography.bodySmall
            )

            // Each panel is a lambda that takes a Modifier, so AllowancesLayout can give it either
            // full width or a weighted share of a row.
            val driverPanel: @Composable (Modifier) -> Unit = { modifier ->
                DriverListPanel(visibleDrivers, allDrivers, driverSearchState,
                    selectedDriverIdState, busyState, serviceOffsetState, detailTabState,
                    listLimitState, safeData, directoryErrorState, directoryRevisionState,
                    loadingDirectoryState, modifier)
            }
            val detailPanel: @Composable (Modifier) -> Unit = { modifier ->
                DriverDetailPanel(selectedName, safeData, visibleEntries, selectedDriverIdState,
                    monthState, detailTabState, serviceOffsetState, busyState, filterState,
                    listLimitState, scope, api, token, companyId, reviewingState,
                    errorState, historyItemsState, historyEntryState, modifier)
            }
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                AllowancesLayout(driverPanel, detailPanel, this)
            }
        }
    }
    // Create mode is creatingConcept with no editingConcept. Edit mode is editingConcept set.
    // Dismissing clears both.
    if (creatingConcept || editingConcept != null) {
        val concept = editingConcept
        // Form fields are remembered per concept id, so opening a different concept starts from
        // its own saved values. Create mode uses the key null.
        val name = remember(concept?.id) { mutableStateOf(concept?.name.orEmpty()) }
        // Prefills the price with a decimal comma: 1250 cents becomes "12.50" and then "12,50".
        // toPlainString avoids scientific notation for any value.
        val price = remember(concept?.id) {
            mutableStateOf(
                concept?.let {
                    BigDecimal.valueOf(it.cents, 2).toPlainString().replace('.', ',')
                }.orEmpty()
            )
        }
        // A new concept defaults to a fixed daily amount and active.
        val unit = remember(concept?.id) { mutableStateOf(concept?.unit ?: "day") }
        val conceptActive = remember(concept?.id) { mutableStateOf(concept?.active ?: true) }
        val showPriceGuide = remember(concept?.id) { mutableStateOf(false) }
        // Parsed again on every recomposition. null both disables Guardar and marks the price
        // field as an error.
        val cents = parseAllowanceMoney(price.value)
        AlertDialog(
            onDismissRequest = {
                creatingConcept = false
                editingConcept = null
            },
            title = { AllowanceConceptTitle(concept) },
            text = { AllowancesCompanyScreenContent(showPriceGuide, concept, name, cents,
                price, unit, conceptActive) },
            confirmButton = { AllowanceSaveButton(cents, name, unit, conceptActive, concept, scope,
                pendingStore, pendingConceptState, pendingConceptKey, api, token, companyId,
                busyState, creatingConceptState, editingConceptState,
                errorState, noticeState, monthState,
                selectedDriverIdState, serviceOffsetState, snapshotState, loadedMonthState,
                loadedDriverIdState, loadedServiceOffsetState) },
            dismissButton = { CancelEditButton(creatingConceptState, editingConceptState) }
        )
    }
    // Correction mode applies to any non-pending entry. It also applies to a pending entry that
    // has been corrected before, but only when the server reports corrections version 1 or more
    // and the revision is valid; && binds tighter than ||. For example, an approved entry is
    // corrected, a pending entry with no corrections is reviewed, and a pending entry with two
    // corrections and a valid revision is corrected.
    reviewing?.let { entry ->
        val requiresCorrection = entry.status != "pending" ||
            entry.correctionCount > 0 && (data?.correctionsVersion ?: 0) >= 1 &&
            allowanceRevision.matches(entry.revision)
        // The comment resets when a different entry, or a newer revision of the same one, is
        // opened.
        val comment = remember(entry.id, entry.revision) { mutableStateOf("") }
        val allChoices = listOf(
            "approved" to "Aprobado",
            "rejected" to "Rechazado",
            "pending" to "Pendiente"
        )
        // Review starts with "approved" preselected. Correction starts with nothing chosen, so the
        // confirm button stays disabled until a status is picked.
        val selectedStatus = remember(entry.id, entry.revision) {
            mutableStateOf(if (requiresCorrection) "" else "approved")
        }
        // The current status is never offered, and "pending" is offered only in correction mode.
        // An approved entry being corrected offers rejected and pending; a pending entry under
        // review offers approved and rejected.
        val choices = allChoices.filter { it.first != entry.status &&
            (requiresCorrection || it.first != "pending") }
        // Every correction needs a reason, and so does a rejection. An approval in review mode
        // does not.
        val commentRequired = requiresCorrection || selectedStatus.value == "rejected"
        // The dialog cannot be dismissed while a request runs, so it stays open until the busy
        // flag clears.
        AlertDialog(
            onDismissRequest = { if (!busy) reviewing = null },
            title = { reviewDialogTitle(requiresCorrection) },
            text = { AllowanceDetail(entry, comment, selectedStatus, choices, commentRequired,
                requiresCorrection) },
            confirmButton = { reviewDialogContent(requiresCorrection, entry, selectedStatus.value, comment.value,
                scope, pendingStore, pendingConceptState, pendingConceptKey, api, token,
                companyId, choices, commentRequired, reviewingState, busyState,
                errorState, noticeState, monthState,
                selectedDriverIdState, serviceOffsetState, snapshotState, loadedMonthState,
                loadedDriverIdState, loadedServiceOffsetState) },
            dismissButton = { reviewDialogDismiss(reviewingState, busy) }
        )
    }
    // openHistory sets historyEntry only after the items are loaded, so this dialog never opens
    // empty-handed while a request is still running.
    historyEntry?.let { entry ->
        AlertDialog(
            onDismissRequest = { historyEntry = null },
            confirmButton = { historyDialogConfirm { historyEntry = null } },
            title = { historyDialogTitle() },
            text = { historyDialogText(entry, historyItems) }
        )
    }
    // Confirmation step for turning the feature off. Turning it on needs no confirmation.
    if (confirmDisableData) {
        AlertDialog(
            onDismissRequest = { confirmDisableData = false },
            title = { disableDialogTitle() },
            text = {
                disableDialogText()
            },
            confirmButton = {
                disablingDialogContent(scope, pendingStore, pendingConceptState, pendingConceptKey,
                    api, token, companyId, confirmDisableDataState, busyState,
                    errorState, noticeState, monthState,
                    selectedDriverIdState, serviceOffsetState, snapshotState, loadedMonthState,
                    loadedDriverIdState, loadedServiceOffsetState)
            },
            dismissButton = { disablingDialogText { confirmDisableData = false } }
        )
    }
}

// Written from the callers above: the reload action, the dialog parts and the labels.

// Reloads the current month, driver and offset, as the refresh button asks; ignored while
// another request runs.
private fun reload(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    month: MutableState<YearMonth>,
    selectedDriverId: MutableState<Long?>,
    serviceOffset: MutableIntState,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    snapshot: MutableState<AllowanceSnapshot?>,
    loadedMonth: MutableState<YearMonth?>,
    loadedDriverId: MutableState<Long?>,
    loadedOffset: MutableIntState,
) {
    if (busy.value) return
    // busy is set before launching, so a second tap that arrives before the coroutine starts still
    // returns early. Unlike the load effect, this path leaves the current snapshot and notice in
    // place while it reloads.
    busy.value = true
    scope.launch {
        error.value = ""
        try {
            allowancesCompanyScreenLoadCurrent(month, selectedDriverId, serviceOffset, api, token, companyId, snapshot, loadedMonth, loadedDriverId, loadedOffset)
        } catch (err: CancellationException) { throw err } catch (err: Exception) {
            // Snapshot validation errors from allowanceSnapshot carry Spanish messages, which are
            // shown as they are. The generic text is used only when the exception has no message.
            error.value = err.message ?: "No se pudieron cargar las dietas."
        } finally { busy.value = false }
    }
}

// Resends the stored payload of the pending concept unchanged, so the server sees the same
// client_request_id and does not save it twice.
private fun retryPendingConcept(
    pendingConcept: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    pendingStore: Preferences?,
    pendingKey: String,
    error: MutableState<String>,
    notice: MutableState<String>,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    month: MutableState<YearMonth>,
    selectedDriverId: MutableState<Long?>,
    serviceOffset: MutableIntState,
    snapshot: MutableState<AllowanceSnapshot?>,
    loadedMonth: MutableState<YearMonth?>,
    loadedDriverId: MutableState<Long?>,
    loadedOffset: MutableIntState,
) {
    // If the stored text is not valid JSON, JSONObject throws before anything is sent. The stored
    // value is left as it is, so the retry card stays visible with this error.
    try {
        saveConceptAndUpdate(pendingConcept.value) { payload, success ->
            allowancesCompanyUpdate(
                scope, busy, pendingStore, pendingKey, error, notice, pendingConcept, api, token, companyId,
                month, selectedDriverId, serviceOffset, snapshot, loadedMonth, loadedDriverId, loadedOffset,
                payload, success,
            )
        }
    } catch (err: JSONException) {
        error.value = "El envío pendiente no se puede leer."
    }
}

/**
 * Fixed Spanish texts split into small composables so they can be passed into button, title and
 * text slots.
 */
@Composable
private fun refreshButtonLabel() {
    Text("Actualizar")
}

@Composable
private fun historyDialogTitle() {
    Text("Historial de rectificaciones")
}

@Composable
private fun disableDialogTitle() {
    Text("¿Desactivar las dietas?")
}

@Composable
private fun disableDialogText() {
    Text("Los conductores dejarán de ver los conceptos y no podrán enviar solicitudes nuevas. Los registros existentes se conservan.")
}

@Composable
private fun historyDialogConfirm(onClose: () -> Unit) {
    TextButton(onClick = onClose) { Text("Cerrar") }
}

/**
 * Limited to 450dp and scrollable, so long histories fit inside the dialog. Each item shows the
 * previous and new status labels, the server's created_at text as received, and the reason.
 */
@Composable
private fun historyDialogText(entry: AllowanceEntry, historyItems: List<AllowanceHistoryItem>) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        text = "${entry.driver} · ${allowanceDate(entry.date)} · ${entry.concept}",
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (historyItems.isEmpty()) Text("No hay rectificaciones registradas.")
                    historyItems.forEach { item ->
                        HorizontalDivider()
                        Text("${allowanceStatus(item.previousStatus)} → ${allowanceStatus(item.status)}", fontWeight = FontWeight.SemiBold)
                        Text(item.createdAt, style = MaterialTheme.typography.bodySmall)
                        Text("Motivo: ${item.reason}")
                    }
                }
}

// Confirms the disabling: closes the dialog, then sends set_enabled false.
@Composable
private fun disablingDialogContent(
    scope: CoroutineScope,
    pendingStore: Preferences?,
    pendingConcept: MutableState<String>,
    pendingKey: String,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    disabling: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    month: MutableState<YearMonth>,
    selectedDriverId: MutableState<Long?>,
    serviceOffset: MutableIntState,
    snapshot: MutableState<AllowanceSnapshot?>,
    loadedMonth: MutableState<YearMonth?>,
    loadedDriverId: MutableState<Long?>,
    loadedOffset: MutableIntState,
) {
    // Clearing the flag first closes the dialog even when allowancesCompanyUpdate returns early
    // because another request is running; in that case nothing is sent.
    Button(
        onClick = {
            disabling.value = false
            allowancesCompanyUpdate(
                scope, busy, pendingStore, pendingKey, error, notice, pendingConcept, api, token, companyId,
                month, selectedDriverId, serviceOffset, snapshot, loadedMonth, loadedDriverId, loadedOffset,
                JSONObject().put("action", "set_enabled").put("enabled", false), "Función desactivada.",
            )
        },
        enabled = !busy.value,
    ) { Text("Desactivar") }
}

@Composable
private fun disablingDialogText(onCancel: () -> Unit) {
    TextButton(onClick = onCancel) { Text("Cancelar") }
}

@Composable
private fun reviewLabel() {
    Text("Revisar")
}

@Composable
private fun correctionLabel() {
    Text("Rectificar")
}

/**
 * Despite its name, this shows "Historial" and labels the correction-history button on entry
 * cards.
 */
@Composable
private fun pendingLabel() {
    Text("Historial")
}

@Composable
private fun DietasLabel() {
    Text("Dietas")
}

@Composable
private fun ServiciosLabel() {
    Text("Servicios")
}

@Composable
private fun PreviousServicesLabel() {
    Text("Anteriores")
}

@Composable
private fun MoreServicesLabel() {
    Text("Más servicios")
}

@Composable
private fun MoreEntriesLabel() {
    Text("Ver más")
}

@Composable
private fun SaveButtonLabel() {
    Text("Guardar")
}

@Composable
private fun CancelButtonLabel() {
    Text("Cancelar")
}

@Composable
private fun reasonLabel(requiresCorrection: Boolean) {
    Text(if (requiresCorrection) "Motivo de la rectificación · obligatorio" else "Motivo del rechazo · obligatorio")
}

/** Composable interno que pinta una tarjeta por conductor con sus pendientes y el importe aprobado. */
@Composable
internal fun AllowanceDriverRow(
    item: AllowanceDriverItem,
    selected: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit,
) {
    val container = if (selected) DietasBrandSoft else DietasSurface
    // Both figures come from this driver's entries in the loaded month. The amount is in cents.
    val pending = item.entries.count { it.status == "pending" }
    val approved = item.entries.filter { it.status == "approved" }.sumOf { it.total }
    // A 48dp minimum keeps the touch target usable. Clicks are ignored while enabled is false.
    // Selection is exposed through semantics as well as color and border, so accessibility
    // services report it.
    Surface(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics { this.selected = selected }.clickable(enabled = enabled, role = Role.Button, onClick = onSelect),
        shape = RoundedCornerShape(14.dp),
        color = container,
        border = BorderStroke(1.dp, if (selected) DietasTeal else DietasBorder)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // Falls back to "Conductor #id" for a blank name. " · Inactivo" is added only when
                // active is false, not when it is null, as it is for drivers known only from their
                // entries.
                Text((item.name.ifBlank { "Conductor #${item.id}" }) + if (item.active == false) " · Inactivo" else "", color = DietasInk, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                Text(
                    if (item.entries.isEmpty()) {
                        "Sin solicitudes este mes"
                    } else {
                        "$pending ${if (pending == 1) "pendiente" else "pendientes"} · ${item.entries.size} ${if (item.entries.size == 1) "solicitud" else "solicitudes"}"
                    },
                    color = DietasMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(allowanceMoney(approved), color = DietasInk, fontWeight = FontWeight.Bold)
                Text("aprobado", color = DietasMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

private val DietasBrandSoft = Color(0xFFE9F6F5)
private val DietasSurface = Color.White

private val Muted = Color(0xFF5D6F82)

@Composable
private fun SettingsToggleLabel(showSettings: Boolean) {
    Text(if (showSettings) "Cerrar configuración" else "Configuración")
}

/**
 * Shows whether the feature is enabled for the company, using the snapshot's enabled flag.
 */
@Composable
private fun StatusRow(snapshot: AllowanceSnapshot, showSettings: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Surface(
            color = if (snapshot.enabled) Color(0xFFE6F5EE) else Color(0xFFF1F3F5),
            shape = RoundedCornerShape(50)
        ) {
            Text(
                if (snapshot.enabled) "Dietas activadas" else "Dietas desactivadas",
                color = if (snapshot.enabled) Color(0xFF087553) else Muted,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
        // Disabled allowances: offer a shortcut that opens the settings panel
        if (!snapshot.enabled) {
            TextButton(onClick = { showSettings.value = true }) { Text("Configurar por primera vez") }
        }
    }
}

// The pending concept is stored as a JSON string and sent as the update payload
private fun saveConceptAndUpdate(pendingConcept: String, updateAllowances: (JSONObject, String) -> Unit) {
    // The JSONObject constructor throws JSONException for malformed text, and retryPendingConcept
    // catches it. The success notice is always "Concepto guardado.".
    updateAllowances(JSONObject(pendingConcept), "Concepto guardado.")
}


/**
 * Each arrow resets the service offset to 0 and the entry limit to 40 before changing the month.
 * All three writes happen in one click handler, so the load effect restarts once, with the new
 * month and the first services page. minusMonths and plusMonths roll over the year as needed.
 */
@Composable
private fun monthSwitcher(
    serviceOffsetDelegate: MutableIntState,
    entryLimitDelegate: MutableIntState,
    monthDelegate: MutableState<YearMonth>,
    busyDelegate: MutableState<Boolean>
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedButton(onClick = {
                            setServiceOffset(serviceOffsetDelegate,0)
                            setEntryLimit(entryLimitDelegate,40)
                            setMonth(monthDelegate, readMonth(monthDelegate).minusMonths(1))
                        }, enabled = !isBusy(busyDelegate)) { Text("◀") }
                        // Month name and year in the Spanish locale, using the "MMMM yyyy"
                        // pattern.
                        Text(readMonth(monthDelegate).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale("es","ES"))), color = DietasInk, fontWeight = FontWeight.SemiBold)
                        OutlinedButton(onClick = {
                            setServiceOffset(serviceOffsetDelegate,0)
                            setEntryLimit(entryLimitDelegate,40)
                            setMonth(monthDelegate, readMonth(monthDelegate).plusMonths(1))
                        }, enabled = !isBusy(busyDelegate)) { Text("▶") }
                    }
}

/**
 * Setting the edited concept is what opens the concept dialog in edit mode.
 */
private fun editConcept(
    concept: AllowanceConcept,
    editingDelegate: MutableState<AllowanceConcept?>
) {
    setEditing(editingDelegate,concept)
}

@Composable
private fun guideToggleLabel(
    showGuideDelegate: MutableState<Boolean>,
    textButtonScope: RowScope
) {
    // Toggle text that follows the guide's shown state.
    Text(if (isGuideShown(showGuideDelegate)) "Ocultar explicación de conceptos" else "¿Qué es cada concepto?")
}

private fun onDriverFilterChange(
    driverFilterDelegate: MutableState<String>,
    value: String
) {
    setDriverFilter(driverFilterDelegate,value)
}

/**
 * Marks the "all drivers" card as selected for accessibility services exactly when no driver is
 * selected.
 */
private fun allDriversSemantics(
    selectedDriverIdDelegate: MutableState<Long?>,
    it: SemanticsPropertyReceiver
) {
    it.selected = readSelectedDriverId(selectedDriverIdDelegate) == null
}

/**
 * Rows are keyed by driver id, so a row's identity follows the driver when search or sorting
 * reorders the list.
 */
private fun driverItemKey(item: AllowanceDriverItem): Long = item.id

private fun driverItems(
    displayedDrivers: List<AllowanceDriverItem>,
    selectedDriverIdDelegate: MutableState<Long?>,
    busyDelegate: MutableState<Boolean>,
    serviceOffsetDelegate: MutableIntState,
    detailTabDelegate: MutableState<String>,
    entryLimitDelegate: MutableIntState,
    lazyListScope: LazyListScope
) {
    // Builds the per-index row content once for this list. items then registers one lazy item per
    // driver, using the id key and a content type.
    val itemContent = AllowanceItemContent(displayedDrivers, selectedDriverIdDelegate, busyDelegate, serviceOffsetDelegate, detailTabDelegate, entryLimitDelegate)
    lazyListScope.items(displayedDrivers.size, key = ItemKeyAt({ item -> driverItemKey(item) }, displayedDrivers), contentType = ItemContentTypeAt({ null }, displayedDrivers)) { index -> itemContent(this, index) }
}


// Summary row of the company allowances list: team label and number of requests.
@Composable
private fun AllowancesCompanySummaryRow(data: AllowanceSnapshot) {
    // Counts every entry in the loaded snapshot, with the singular form for exactly one.
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text("Todo el equipo", color = DietasInk, fontWeight = FontWeight.SemiBold)
        Text(
            "${data.entries.size} ${if (data.entries.size == 1) "solicitud" else "solicitudes"}",
            color = DietasMuted, style = MaterialTheme.typography.bodySmall,
        )
    }
}





// Driver panel of the company view: header with the driver count, name filter,
// the "all drivers" card and the scrollable list of drivers.
@Composable
private fun ColumnScope.AllowancesDriverDirectory(
    displayedDrivers: List<AllowanceDriverItem>,
    allDrivers: Map<Long, AllowanceDriverItem>,
    driverFilter: MutableState<String>,
    selectedDriverId: MutableState<Long?>,
    busy: MutableState<Boolean>,
    serviceOffset: MutableIntState,
    detailTab: MutableState<String>,
    entryLimit: MutableIntState,
    data: AllowanceSnapshot,
    directoryError: MutableState<String>,
    directoryRevision: MutableIntState,
    directoryLoading: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Conductores",
                color = DietasInk,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "Selecciona uno para ver sus dietas y servicios",
                color = DietasMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Counts all known drivers, not just those matching the search.
        Text(allDrivers.size.toString(), color = DietasTeal, fontWeight = FontWeight.Bold)
    }

    OutlinedTextField(
        value = driverFilter.value,
        onValueChange = { onDriverFilterChange(driverFilter, it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Buscar conductor") },
        singleLine = true,
    )

    // The all-drivers card. A click clears the driver selection and resets the services page, tab,
    // entry limit and search. The selection and offset changes restart the snapshot load. Clicks
    // are ignored while busy.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { allDriversSemantics(selectedDriverId, this) }
            .clickable(enabled = !busy.value, role = Role.Button) {
                selectedDriverId.value = null
                serviceOffset.intValue = 0
                detailTab.value = "dietas"
                entryLimit.intValue = 40
                driverFilter.value = ""
            },
        shape = RoundedCornerShape(12.dp),
        color = if (selectedDriverId.value == null) Color(0xFFE9F6F5) else Color.White,
        border = BorderStroke(1.dp, if (selectedDriverId.value == null) DietasTeal else DietasBorder),
    ) {
        AllowancesCompanySummaryRow(data)
    }

    // The directory failure message comes with a retry that only bumps directoryRevision. That
    // reruns the team load without touching the snapshot.
    if (directoryError.value.isNotBlank()) {
        Text(
            directoryError.value,
            color = Color(0xFF9A5B09),
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(onClick = { directoryRevision.intValue = directoryRevision.intValue + 1 }) {
            Text("Reintentar")
        }
    }

    // The loading text takes precedence, so "no drivers" never flashes while the team is still
    // loading.
    if (directoryLoading.value) {
        Text(
            "Cargando conductores\u2026",
            color = DietasMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    } else if (displayedDrivers.isEmpty()) {
        Text(
            if (driverFilter.value.isBlank()) "No hay conductores disponibles."
            else "Ning\u00fan conductor coincide con la b\u00fasqueda.",
            color = DietasMuted,
        )
    }

    // Shown from seven drivers on, because the list height below stops growing at six rows.
    if (displayedDrivers.size > 6) {
        Text(
            "Despl\u00e1zate para ver m\u00e1s conductores.",
            color = DietasMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    if (displayedDrivers.isNotEmpty()) {
        // A LazyColumn inside a verticalScroll parent needs a bounded height, so it gets six rows'
        // worth at most and 90dp at least. For example, 1 driver gives 90dp, 3 give 234dp, and 10
        // give 468dp with scrolling.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .height((displayedDrivers.size.coerceAtMost(6) * 78).coerceAtLeast(90).dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Rows are keyed by driver id; each row is an AllowanceDriverRow.
            driverItems(displayedDrivers, selectedDriverId, busy, serviceOffset, detailTab, entryLimit, this)
        }
    }
}



@Composable
private fun ServiceSummary(service: AllowanceMonthlyService) {
    // Falls back to "Servicio #id" when there is no reference. Only status "completed" reads as
    // Finalizado; any other status, including a blank one, reads as En marcha. For example, a
    // start of 08:00 with a blank end shows "08:00 · En marcha".
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text("${service.reference.ifBlank { "Servicio #${service.id}" }} · ${allowanceDate(service.date)}", fontWeight = FontWeight.SemiBold, color = DietasInk)
        Text("${service.origin} → ${service.destination}", color = DietasInk)
        // Time range (skipping blank ends) and status, skipping blank parts
        Text(listOf(listOf(service.start, service.end).filter { !it.isBlank() }.joinToString(" – "), if (service.status == "completed") "Finalizado" else "En marcha").filter { !it.isBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = DietasMuted)
    }
}

private fun advanceOffset(data: AllowanceSnapshot, serviceOffset: MutableIntState) {
    // Moves to the offset the server reported for the next page instead of adding to the current
    // one. The offset change reloads the snapshot.
    setServiceOffset(serviceOffset, data.nextOffset)
}

/**
 * A new status filter always starts again from the first 40 entries.
 */
private fun selectFilter(id: String, selectedFilter: MutableState<String>, entryLimit: MutableIntState) {
    setSelectedFilter(selectedFilter, id)
    setEntryLimit(entryLimit, 40)
}

@Composable
private fun FilterChipLabel(label: String) {
    Text(label)
}

/**
 * Both this and reviewEntryFromMenu open the same dialog. That dialog decides between review and
 * correction mode from the entry itself.
 */
private fun reviewEntry(entry: AllowanceEntry, reviewing: MutableState<AllowanceEntry?>) {
    setReviewing(reviewing, entry)
}

private fun reviewEntryFromMenu(entry: AllowanceEntry, reviewing: MutableState<AllowanceEntry?>) {
    setReviewing(reviewing, entry)
}

private fun openHistoryFor(
    entry: AllowanceEntry,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    month: MutableState<YearMonth>,
    historyItems: MutableState<List<AllowanceHistoryItem>>,
    historyFor: MutableState<AllowanceEntry?>
) {
    // Only forwards. The busy guard and the loading are in openHistory.
    openHistory(scope, busy, error, api, token, companyId, month, historyItems, historyFor, entry)
}

// A correctable entry carries a 64-character lowercase hex revision.

@Composable
private fun allowanceEntryCard(
    entry: AllowanceEntry,
    data: AllowanceSnapshot,
    selectedDriverId: MutableState<Long?>,
    scope: CoroutineScope,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    reviewing: MutableState<AllowanceEntry?>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    month: MutableState<YearMonth>,
    historyItems: MutableState<List<AllowanceHistoryItem>>,
    historyFor: MutableState<AllowanceEntry?>
) {
    // Card for one entry: concept and status pill, quantity and amount, the linked service,
    // optional note and reasons, then the actions allowed by the entry's state and the server's
    // corrections version.
    Column(
        modifier = Modifier.padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(entry.concept, color = DietasInk, fontWeight = FontWeight.Bold)
                // The driver's name is shown only in the team view; with a driver selected, the
                // date alone is enough.
                Text(
                    if (selectedDriverId.value == null) "${entry.driver} · ${allowanceDate(entry.date)}"
                    else allowanceDate(entry.date),
                    color = DietasMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            AllowanceStatusPill(entry.status)
        }
        Text(
            text = "${allowanceQuantityLabel(entry.quantity, entry.unit, entry.concept)} · ${allowanceMoney(entry.total)}",
            color = DietasInk,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = "Servicio: ${entry.serviceReference.ifBlank { "#${entry.serviceId}" }} · ${allowanceDate(entry.serviceDate)}",
            color = DietasMuted,
            style = MaterialTheme.typography.bodySmall
        )
        if (entry.serviceOrigin.isNotBlank() || entry.serviceDestination.isNotBlank()) {
            Text(
                "${entry.serviceOrigin} → ${entry.serviceDestination}",
                color = DietasInk,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Both blank text and the literal text "null" from a JSON null are hidden.
        if (entry.note.isNotBlank() && entry.note != "null") {
            Text("Observación: ${entry.note}", color = DietasInk, style = MaterialTheme.typography.bodySmall)
        }
        if (entry.reason.isNotBlank() && entry.reason != "null") {
            Text("Motivo: ${entry.reason}", color = DietasInk, style = MaterialTheme.typography.bodySmall)
        }
        // The last correction reason is shown only when the server supports corrections and the
        // reason differs from the decision reason, so the same text is not printed twice.
        if (
            data.correctionsVersion >= 1 &&
            entry.correctionReason.isNotBlank() &&
            entry.correctionReason != "null" &&
            entry.correctionReason != entry.reason
        ) {
            Text(
                "Última rectificación: ${entry.correctionReason}",
                color = DietasMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // An entry can be corrected only when the server reports corrections version 1 or more and
        // the entry carries a revision matching allowanceRevision.
        val canCorrect = data.correctionsVersion >= 1 && allowanceRevision.matches(entry.revision)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A pending entry gets Revisar. The button is disabled if the entry was corrected
            // before but cannot be corrected, because the dialog will open in correction mode and
            // send the revision. Approved or rejected entries get Rectificar only when
            // correctable. Any other status gets no decision button.
            if (entry.status == "pending") {
                Button(
                    onClick = { reviewEntry(entry, reviewing) },
                    enabled = !busy.value && (entry.correctionCount == 0 || canCorrect)
                ) { reviewLabel() }
            } else if (canCorrect && entry.status in listOf("approved", "rejected")) {
                OutlinedButton(
                    onClick = { reviewEntryFromMenu(entry, reviewing) },
                    enabled = !busy.value
                ) { correctionLabel() }
            }
            // History exists only for entries that have been corrected at least once, and only
            // with servers that support corrections.
            if (data.correctionsVersion >= 1 && entry.correctionCount > 0) {
                TextButton(
                    onClick = {
                        openHistoryFor(
                            entry,
                            scope,
                            busy,
                            error,
                            api,
                            token,
                            companyId,
                            month,
                            historyItems,
                            historyFor
                        )
                    },
                    enabled = !busy.value
                ) { pendingLabel() }
            }
        }
    }
}


/**
 * Stateless body of the detail panel: it receives plain values and reports changes through
 * callbacks. On the services tab it returns early, so the status filters and entry cards are
 * skipped. The title falls back to "Conductor #id" when the selected driver has no known name.
 */
@Composable
private fun ColumnScope.AllowancesCompanyPanelContent(
    selectedName: String,
    data: AllowanceSnapshot,
    shownEntries: List<AllowanceEntry>,
    selectedDriverId: Long?,
    month: YearMonth,
    detailTab: String,
    serviceOffset: Int,
    isBusy: Boolean,
    selectedFilter: String,
    entryLimit: Int,
    onEntryLimitChange: (Int) -> Unit,
    onFilterChange: (String) -> Unit,
    onTabChange: (String) -> Unit,
    entryCard: @Composable (AllowanceEntry) -> Unit,
    onServiceOffset: (Int) -> Unit,
    onNextServices: (Int) -> Unit,
) {
    Text(
        text = when {
            selectedDriverId == null -> "Solicitudes del equipo"
            selectedName.isBlank() -> "Conductor #$selectedDriverId"
            else -> selectedName
        },
        color = DietasInk,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        text = if (selectedDriverId == null) {
            "Selecciona un conductor para consultar sus servicios."
        } else {
            "Dietas y servicios de ${month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale("es", "ES")))}."
        },
        color = DietasMuted,
        style = MaterialTheme.typography.bodySmall,
    )

    // Tabs appear only with a driver selected. The services branch also checks selectedDriverId,
    // so a leftover "servicios" tab value cannot show services in the team view.
    if (selectedDriverId != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(
                selected = detailTab == "dietas",
                onClick = { onTabChange("dietas") },
                label = { DietasLabel() },
            )
            FilterChip(
                selected = detailTab == "servicios",
                onClick = { onTabChange("servicios") },
                label = { ServiciosLabel() },
            )
        }
    }

    if (detailTab == "servicios" && selectedDriverId != null) {
        Text(
            text = "Servicios en marcha o finalizados según la asignación y fechas disponibles. Las dietas conservan el servicio original aunque se reasigne.",
            color = DietasMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        // Servers that report services version 0 (including ones that omit it) get this message
        // instead of a list.
        if (data.servicesVersion < 1) {
            Text("El listado de servicios necesita la actualización del servidor.", color = DietasMuted)
        } else {
            if (data.services.isEmpty()) {
                Text("No hay servicios en marcha o finalizados para este periodo.", color = DietasMuted)
            }
            data.services.forEach { service ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFF6F9FB),
                ) {
                    ServiceSummary(service)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // For example, offset 250 goes back to 150, and offset 40 goes back to 0.
                if (serviceOffset > 0) {
                    // Step back one page of 100 services, never below the first one
                    OutlinedButton(onClick = { onServiceOffset((serviceOffset - 100).coerceAtLeast(0)) }, enabled = !isBusy) {
                        PreviousServicesLabel()
                    }
                }
                if (data.servicesMore) {
                    // The callback wired in DriverDetailPanel ignores the value passed here and
                    // jumps to the snapshot's nextOffset.
                    OutlinedButton(onClick = { onNextServices(serviceOffset) }, enabled = !isBusy) {
                        MoreServicesLabel()
                    }
                }
            }
        }
        // Stops here so the services view never also shows the status filters and entries.
        return
    }

    // Choosing a chip changes the status filter and resets the visible count to 40.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        listOf(
            "all" to "Todas",
            "pending" to "Pendientes",
            "approved" to "Aprobadas",
            "rejected" to "Rechazadas",
        ).forEach { (value, label) ->
            FilterChip(
                selected = selectedFilter == value,
                onClick = {
                    onFilterChange(value)
                    onEntryLimitChange(40)
                },
                label = { FilterChipLabel(label) },
            )
        }
    }

    // The count covers all filtered entries, even though at most entryLimit cards are drawn.
    Text(
        text = "${shownEntries.size} ${if (shownEntries.size == 1) "solicitud" else "solicitudes"} · fecha de la dieta",
        color = DietasMuted,
        style = MaterialTheme.typography.bodySmall,
    )
    if (shownEntries.isEmpty()) {
        Text("No hay solicitudes para esta selección.", color = DietasMuted)
    }
    // For example, with 95 entries and a limit of 40, 40 cards and "Ver más" are shown. After two
    // taps the limit is 120, all 95 are drawn and the button disappears.
    shownEntries.take(entryLimit).forEach { entry ->
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFFF6F9FB),
        ) {
            entryCard(entry)
        }
    }
    if (shownEntries.size > entryLimit) {
        OutlinedButton(onClick = { onEntryLimitChange(entryLimit + 40) }, enabled = !isBusy) {
            MoreEntriesLabel()
        }
    }
}

// Card content shown when saving a concept was interrupted: explains the pending concept and
// offers a button that retries the same submission (disabled while busy).
@Composable
private fun ColumnScope.pendingConceptCard(
    scope: kotlinx.coroutines.CoroutineScope,
    pendingStore: Preferences?,
    pendingConcept: MutableState<String>,
    pendingKey: String,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    month: MutableState<YearMonth>,
    selectedDriverId: MutableState<Long?>,
    serviceOffset: MutableIntState,
    snapshot: MutableState<AllowanceSnapshot?>,
    loadedMonth: MutableState<YearMonth?>,
    loadedDriverId: MutableState<Long?>,
    loadedOffset: MutableIntState,
) {
    // The retry goes through allowancesCompanyUpdate. If the Preferences store could not be
    // opened, that call reports an error instead of sending.
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Concepto pendiente de confirmación", fontWeight = FontWeight.SemiBold)
        Text("La conexión se interrumpió al guardar. Reintenta el mismo envío sin duplicarlo antes de crear otro concepto.")
        OutlinedButton(
            onClick = { retryPendingConcept(pendingConcept, scope, busy, pendingStore, pendingKey, error, notice, api, token, companyId, month, selectedDriverId, serviceOffset, snapshot, loadedMonth, loadedDriverId, loadedOffset) },
            enabled = !busy.value,
        ) {
            Text("Reintentar el último envío")
        }
    }
}

// Content of the company screen's width-constrained box: the status chip and the month
// controls go side by side in a row when there is room, otherwise they are stacked in a column.
@Composable
private fun BoxWithConstraintsScope.AllowancesCompanyContent(
    data: AllowanceSnapshot,
    showSettings: MutableState<Boolean>,
    serviceOffset: MutableIntState,
    entryLimit: MutableIntState,
    month: MutableState<YearMonth>,
    busy: MutableState<Boolean>
) {
    // maxWidth is the width constraint of the enclosing BoxWithConstraints. At 650dp and above,
    // the Spacer's weight takes the free space, so the month switcher ends up at the right edge.
    if (maxWidth >= 650.dp) {
        // Wide: status chip on the left, month controls pushed to the right.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            StatusRow(snapshot = data, showSettings = showSettings)
            Spacer(Modifier.weight(1f))
            monthSwitcher(
                serviceOffset, entryLimit, month, busy
            )
        }
    } else {
        // Narrow: stack them in a column.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            StatusRow(snapshot = data, showSettings = showSettings)
            monthSwitcher(
                serviceOffset, entryLimit, month, busy
            )
        }
    }
}

// Content of the allowances panel: the header row with the enable or disable action, the
// guide toggle, and the list of concepts with their own edit and divider rows.
// Members used here but declared elsewhere in the file:
//   private fun allowanceMoney(cents: Long): String
//   fun allowancesCompanyUpdate(...)

@Composable
private fun ColumnScope.AllowancesSettingsPanelContent(
    data: AllowanceSnapshot,
    scope: CoroutineScope,
    pendingStore: Preferences?,
    pendingConcept: MutableState<String>,
    pendingKey: String,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    disabling: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    month: MutableState<YearMonth>,
    selectedDriverId: MutableState<Long?>,
    serviceOffset: MutableIntState,
    snapshot: MutableState<AllowanceSnapshot?>,
    loadedMonth: MutableState<YearMonth?>,
    loadedDriverId: MutableState<Long?>,
    loadedOffset: MutableIntState,
    showGuide: MutableState<Boolean>,
    creating: MutableState<Boolean>,
    editing: MutableState<AllowanceConcept?>
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                "Configuración de dietas",
                color = DietasInk,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                if (data.enabled) "Activada para esta empresa" else "Desactivada para esta empresa",
                color = DietasMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Turning the feature off only opens the confirmation dialog. Turning it on sends
        // set_enabled straight away through allowancesCompanyUpdate.
        if (data.enabled) {
            OutlinedButton(onClick = { disabling.value = true }, enabled = !busy.value) { Text("Desactivar") }
        } else {
            Button(
                onClick = {
                    val body = JSONObject().put("action", "set_enabled").put("enabled", true)
                    allowancesCompanyUpdate(
                        scope, busy, pendingStore, pendingKey, error, notice, pendingConcept, api, token, companyId,
                        month, selectedDriverId, serviceOffset, snapshot, loadedMonth, loadedDriverId, loadedOffset,
                        body, "Función activada. Configura los conceptos que utiliza tu empresa."
                    )
                },
                enabled = !busy.value
            ) { Text("Activar") }
        }
    }
    Text(
        "Activa solo lo que usa tu empresa. Los conductores no verán los conceptos desactivados. Cambiar una tarifa no modifica solicitudes anteriores.",
        color = DietasMuted,
        style = MaterialTheme.typography.bodySmall
    )
    TextButton(onClick = { showGuide.value = !showGuide.value }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Info, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(if (showGuide.value) "Ocultar guía" else "Ver guía completa")
        }
    }
    // Static explanation of each concept, shown below the toggle while it is on.
    if (showGuide.value) {
        Text(
            "Desayuno, almuerzo y cena se configuran por separado: activa solo los que utiliza tu empresa. Pernocta corresponde al concepto de noche fuera; nocturnidad, al complemento por trabajo nocturno. Cada concepto tiene su propia tarifa según las condiciones de la empresa. Los conductores solo pueden solicitar los activos, vinculados a su servicio.",
            color = DietasMuted,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Concepts can be listed and added only while the feature is enabled.
    if (data.enabled) {
        HorizontalDivider(color = DietasBorder)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Conceptos e importes", color = DietasInk, fontWeight = FontWeight.SemiBold)
            // New concepts wait until no other concept is pending and local storage is available.
            Button(
                onClick = { creating.value = true },
                enabled = !busy.value && pendingConcept.value.isEmpty() && pendingStore != null
            ) { Text("Añadir concepto") }
        }
        // Shown only when the company has no concepts at all.
        if (data.concepts.isEmpty()) {
            Text("Todavía no has añadido conceptos para tus conductores.", color = DietasMuted)
        }
        data.concepts.forEach { concept ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(concept.name, color = DietasInk, fontWeight = FontWeight.SemiBold)
                    // Hourly concepts read as a price per hour. Other units read as a fixed amount
                    // for each selection of that concept. Inactive concepts are marked as hidden
                    // from drivers.
                    Text(
                        allowanceMoney(concept.cents) +
                            (if (concept.unit == "hour") " por hora" else " · importe fijo por cada «${concept.name}»") +
                            (if (!concept.active) " · Oculto al conductor" else " · Activo"),
                        color = DietasMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Editing is disabled while a request runs. Unlike adding, it does not depend on
                // the pending store.
                TextButton(onClick = { editConcept(concept, editing) }, enabled = !busy.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Filled.Edit, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("Editar") }
                }
            }
            HorizontalDivider(color = DietasBorder)
        }
    }
}

// Approved, pending and rejected metrics: side by side on wide screens, stacked otherwise.
@Composable
private fun BoxWithConstraintsScope.AllowancesCompanyContent(approved: Long, scopeEntries: List<AllowanceEntry>, pending: Long, rejected: Long) {
    // Same breakpoint as the status row: at 650dp and above the three totals share a row equally;
    // below it they stack at full width. Approved and rejected captions switch between singular
    // and plural, so 1 gives "1 registro aprobado" and 3 gives "3 registros aprobados". The
    // pending caption always reads "por revisar".
    if (maxWidth >= 650.dp) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            AllowanceMetric(
                "Aprobado",
                approved,
                "${scopeEntries.count { it.status == "approved" }} ${if (scopeEntries.count { it.status == "approved" } == 1) "registro aprobado" else "registros aprobados"}",
                Modifier.weight(1f)
            )
            AllowanceMetric("Pendiente", pending, "${scopeEntries.count { it.status == "pending" }} por revisar", Modifier.weight(1f))
            AllowanceMetric(
                "Rechazado",
                rejected,
                "${scopeEntries.count { it.status == "rejected" }} ${if (scopeEntries.count { it.status == "rejected" } == 1) "registro rechazado" else "registros rechazados"}",
                Modifier.weight(1f)
            )
        }
    } else {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            AllowanceMetric(
                "Aprobado",
                approved,
                "${scopeEntries.count { it.status == "approved" }} ${if (scopeEntries.count { it.status == "approved" } == 1) "registro aprobado" else "registros aprobados"}",
                Modifier.fillMaxWidth()
            )
            AllowanceMetric("Pendiente", pending, "${scopeEntries.count { it.status == "pending" }} por revisar", Modifier.fillMaxWidth())
            AllowanceMetric(
                "Rechazado",
                rejected,
                "${scopeEntries.count { it.status == "rejected" }} ${if (scopeEntries.count { it.status == "rejected" } == 1) "registro rechazado" else "registros rechazados"}",
                Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * Wraps the driver directory in the shared white panel, using the modifier chosen by
 * AllowancesLayout.
 */
@Composable
private fun DriverListPanel(
    displayedDrivers: List<AllowanceDriverItem>,
    allDrivers: Map<Long, AllowanceDriverItem>,
    driverFilter: MutableState<String>,
    selectedDriverId: MutableState<Long?>,
    busy: MutableState<Boolean>,
    serviceOffset: MutableIntState,
    detailTab: MutableState<String>,
    entryLimit: MutableIntState,
    data: AllowanceSnapshot,
    directoryError: MutableState<String>,
    directoryRevision: MutableIntState,
    directoryLoading: MutableState<Boolean>,
    modifier: Modifier,
) = AllowancePanel(modifier) { AllowancesDriverDirectory(displayedDrivers, allDrivers, driverFilter, selectedDriverId, busy, serviceOffset, detailTab, entryLimit, data, directoryError, directoryRevision, directoryLoading) }

/**
 * Reads each state's value during composition, so any change recomposes the panel, and passes
 * write-back lambdas down. The filter callback goes through selectFilter, which also resets the
 * entry limit.
 */
@Composable
private fun DriverDetailPanel(
    selectedName: String,
    data: AllowanceSnapshot,
    shownEntries: List<AllowanceEntry>,
    selectedDriverId: MutableState<Long?>,
    month: MutableState<YearMonth>,
    detailTab: MutableState<String>,
    serviceOffset: MutableIntState,
    busy: MutableState<Boolean>,
    selectedFilter: MutableState<String>,
    entryLimit: MutableIntState,
    scope: CoroutineScope,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    reviewing: MutableState<AllowanceEntry?>,
    error: MutableState<String>,
    historyItems: MutableState<List<AllowanceHistoryItem>>,
    historyFor: MutableState<AllowanceEntry?>,
    modifier: Modifier,
) = AllowancePanel(modifier) {
    AllowancesCompanyPanelContent(
        selectedName, data, shownEntries, selectedDriverId.value, month.value, detailTab.value, serviceOffset.intValue,
        busy.value, selectedFilter.value, entryLimit.intValue, { entryLimit.intValue = it }, { selectFilter(it, selectedFilter, entryLimit) },
        { detailTab.value = it }, { entry -> allowanceEntryCard(entry, data, selectedDriverId, scope, api, token, companyId, reviewing, busy, error, month, historyItems, historyFor) },
        { serviceOffset.intValue = it }, { advanceOffset(data, serviceOffset) },
    )
}

// Wide layouts place the driver list beside the detail panel; narrow ones stack them.
@Composable
private fun AllowancesLayout(
    driverPanel: @Composable (Modifier) -> Unit,
    detailPanel: @Composable (Modifier) -> Unit,
    boxWithConstraints: BoxWithConstraintsScope,
) {
    // Below 900dp the two panels stack. At 900dp and above they share one row with weights 0.36
    // and 0.64, so the detail panel gets nearly twice the width of the driver list.
    val compact = boxWithConstraints.maxWidth < 900.dp
    if (compact) Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        driverPanel(Modifier.fillMaxWidth()); detailPanel(Modifier.fillMaxWidth())
    } else Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        driverPanel(Modifier.weight(0.36f)); detailPanel(Modifier.weight(0.64f))
    }
}

private fun saveConcept(
    cents: Long?,
    original: AllowanceConcept?,
    name: MutableState<String>,
    unit: MutableState<String>,
    active: MutableState<Boolean>,
    creating: MutableState<Boolean>,
    editing: MutableState<AllowanceConcept?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    pendingStore: Preferences?,
    pendingKey: String,
    error: MutableState<String>,
    notice: MutableState<String>,
    pendingConcept: MutableState<String>,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    month: MutableState<YearMonth>,
    selectedDriverId: MutableState<Long?>,
    serviceOffset: MutableIntState,
    snapshot: MutableState<AllowanceSnapshot?>,
    loadedMonth: MutableState<YearMonth?>,
    loadedDriverId: MutableState<Long?>,
    loadedOffset: MutableIntState,
) {
    // Builds the save_concept payload from the trimmed name, the unit, the cents and the active
    // flag. The save button is enabled only when cents is not null.
    val payload = JSONObject().put("action", "save_concept").put("name", name.value.trim()).put("unit", unit.value).put("price_cents", cents).put("active", active.value).also { request ->
        // New concepts carry a request id so a retried submission is not saved twice.
        if (original == null) request.put("client_request_id", "pc-${UUID.randomUUID()}") else request.put("id", original.id)
    }
    // The dialog closes before the request is sent. Its remembered form fields leave composition
    // with it, so reopening the dialog starts again from the concept's saved values.
    creating.value = false
    editing.value = null
    allowancesCompanyUpdate(
        scope, busy, pendingStore, pendingKey, error, notice, pendingConcept, api, token, companyId,
        month, selectedDriverId, serviceOffset, snapshot, loadedMonth, loadedDriverId, loadedOffset,
        payload, "Concepto guardado.",
    )
}

@Composable
private fun reviewDialogTitle(requiresCorrection: Boolean) {
            // The title follows the same correction-or-review decision as the dialog body.
            Text(if (requiresCorrection) "Rectificar estado" else "Revisar registro")
}

/**
 * Confirm button of the review or correction dialog. On confirm it closes the dialog by clearing
 * reviewing, then hands the payload and all shared state to allowancesCompanyUpdate.
 */
@Composable
private fun reviewDialogContent(
    requiresCorrection: Boolean,
    entry: AllowanceEntry,
    selectedStatus: String,
    comment: String,
    scope: CoroutineScope,
    pendingStore: Preferences?,
    pendingConcept: MutableState<String>,
    pendingKey: String,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    choices: List<Pair<String, String>>,
    reasonRequired: Boolean,
    reviewing: MutableState<AllowanceEntry?>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    month: MutableState<YearMonth>,
    selectedDriverId: MutableState<Long?>,
    serviceOffset: MutableIntState,
    snapshot: MutableState<AllowanceSnapshot?>,
    loadedMonth: MutableState<YearMonth?>,
    loadedDriverId: MutableState<Long?>,
    loadedOffset: MutableIntState,
) {
            // A correction carries the revision the dialog was opened with and a fresh
            // client_request_id on every click. A review carries the decision and expects the
            // entry to still be pending. The reason is always sent trimmed; for an approval it may
            // be empty. Enabled only when not busy, the chosen status is one of the offered
            // choices (so an empty choice in correction mode fails), and a required reason is not
            // blank.
            Button(
                onClick = {
                    val payload =
                        if (requiresCorrection) {
                            JSONObject()
                                .put("action", "correct")
                                .put("id", entry.id)
                                .put("expected_revision", entry.revision)
                                .put("status", selectedStatus)
                                .put("reason", comment.trim())
                                .put(
                                    "client_request_id",
                                    "pc-${UUID.randomUUID()}",
                                )
                        } else {
                            JSONObject()
                                .put("action", "review")
                                .put("id", entry.id)
                                .put("decision", selectedStatus)
                                .put("reason", comment.trim())
                                .put("expected_status", "pending")
                        }
                    reviewing.value = null
                    allowancesCompanyUpdate(
                        scope = scope,
                        busy = busy,
                        pendingStore = pendingStore,
                        pendingKey = pendingKey,
                        error = error,
                        notice = notice,
                        pendingConcept = pendingConcept,
                        api = api,
                        token = token,
                        companyId = companyId,
                        month = month,
                        selectedDriverId = selectedDriverId,
                        serviceOffset = serviceOffset,
                        snapshot = snapshot,
                        loadedMonth = loadedMonth,
                        loadedDriverId = loadedDriverId,
                        loadedOffset = loadedOffset,
                        payload = payload,
                        success =
                            if (requiresCorrection) "Estado rectificado."
                            else
                                if (selectedStatus == "approved") "Registro aprobado."
                                else "Registro rechazado.",
                    )
                },
                enabled =
                    !busy.value &&
                        choices.any { it.first == selectedStatus } &&
                        (!reasonRequired || comment.trim().isNotEmpty()),
            ) {
                Text(
                    if (requiresCorrection) "Guardar rectificación"
                    else
                        if (selectedStatus == "rejected") "Confirmar rechazo"
                        else "Aprobar",
                )
            }
}

@Composable
private fun reviewDialogDismiss(reviewing: MutableState<AllowanceEntry?>, busy: Boolean) {
            // Disabled while busy, matching the dialog's own dismiss rule.
            TextButton(
                onClick = { reviewing.value = null },
                enabled = !busy,
            ) { Text("Cancelar") }
}

// Sends an allowance change and reloads the company view. A new concept is kept in the pending
// store until the server has accepted it, so an interrupted send can be resolved later.
internal fun allowancesCompanyUpdate(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    pendingStore: Preferences?,
    pendingKey: String,
    error: MutableState<String>,
    notice: MutableState<String>,
    pendingConcept: MutableState<String>,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    month: MutableState<YearMonth>,
    selectedDriverId: MutableState<Long?>,
    serviceOffset: MutableIntState,
    snapshot: MutableState<AllowanceSnapshot?>,
    loadedMonth: MutableState<YearMonth?>,
    loadedDriverId: MutableState<Long?>,
    loadedOffset: MutableIntState,
    payload: JSONObject,
    success: String,
) {
    // Returns at once while another request runs. busy is set before the coroutine starts and is
    // cleared in finally on every path.
    if (busy.value) return
    busy.value = true
    scope.launch {
        error.value = ""
        notice.value = ""
        try {
            // Any save_concept without a positive id counts as a create; optLong returns 0 when id
            // is missing. Only creates use the pending store.
            val createConcept = payload.optString("action") == "save_concept" && payload.optLong("id") <= 0L
            val depositStore = pendingStore
            // Without a store, a create is refused before anything is sent.
            if (createConcept && depositStore == null) throw IllegalStateException("No se puede proteger el envío en este equipo. Vuelve a intentarlo más tarde.")
            val currentPending = pendingConcept.value
            // While one create is unconfirmed, only a payload whose text equals the stored text
            // may be sent, which is what the retry card sends.
            if (createConcept && currentPending.isNotEmpty() && currentPending != payload.toString()) throw IllegalStateException("Primero resuelve el envío pendiente.")
            // The payload is written and flushed before the network call, so it is still recorded
            // if the app stops mid-request. The in-memory state is updated afterwards.
            if (createConcept && currentPending.isEmpty()) {
                depositStore!!.put(pendingKey, payload.toString())
                depositStore.flush()
                pendingConcept.value = payload.toString()
            }
            withContext(Dispatchers.IO) { sendAllowanceUpdate(api, token, companyId, payload) }
            // The record is cleared only after the send returned without throwing. A failed create
            // keeps it, and the retry card stays visible.
            if (createConcept) {
                depositStore!!.remove(pendingKey)
                depositStore.flush()
                pendingConcept.value = ""
            }
            // A reload failure after a successful send is reported separately. The snapshot is
            // cleared so the screen does not show data from before the change.
            try {
                allowancesCompanyScreenLoadCurrent(month, selectedDriverId, serviceOffset, api, token, companyId, snapshot, loadedMonth, loadedDriverId, loadedOffset)
                notice.value = success
            } catch (err: CancellationException) { throw err } catch (err: Exception) {
                snapshot.value = null
                error.value = "La operación se ha enviado, pero no se ha podido actualizar la pantalla. Pulsa Actualizar para comprobar su estado."
            }
        } catch (err: CancellationException) { throw err } catch (err: Exception) {
            // A failed correction clears the snapshot and loadedMonth, so the panel stays hidden
            // until the next load, such as Actualizar. Failures of other actions leave the current
            // data on screen.
            if (payload.optString("action") == "correct") {
                snapshot.value = null
                loadedMonth.value = null
            }
            // The server's message, or a generic one, is always followed by advice to refresh
            // before trying again.
            error.value = (err.message ?: "No se pudo confirmar la operación.") + " Actualiza antes de volver a intentarlo."
        } finally { busy.value = false }
    }
}

// Loads the status history of an entry and opens it once loaded; ignored while another request runs.
internal fun openHistory(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    month: androidx.compose.runtime.MutableState<YearMonth>,
    historyItems: androidx.compose.runtime.MutableState<List<AllowanceHistoryItem>>,
    historyFor: androidx.compose.runtime.MutableState<AllowanceEntry?>,
    entry: AllowanceEntry
) {
    // Same busy guard as the other request helpers; busy is cleared in finally.
    if (busy.value) return
    busy.value = true
    scope.launch {
        error.value = ""
        try {
            val json =
                withContext(Dispatchers.IO) { loadAllowanceHistory(api, token, companyId, entry, month) }
            // Each history item needs previous_status, status, reason and created_at. Any missing
            // field throws and shows as an error.
            val array = json.getJSONArray("history")
            historyItems.value =
                (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    AllowanceHistoryItem(
                        item.getString("previous_status"),
                        item.getString("status"),
                        item.getString("reason"),
                        item.getString("created_at")
                    )
                }
            // The items are set before the entry, so the dialog opens already showing this entry's
            // history.
            historyFor.value = entry
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudo cargar el historial. Inténtalo de nuevo."
        } finally {
            busy.value = false
        }
    }
}

/**
 * Thin accessors over the concept form's remembered states.
 */
private fun readName(name: androidx.compose.runtime.MutableState<String>) =
    name.value

private fun writeName(name: androidx.compose.runtime.MutableState<String>, value: String) {
    name.value = value
}

private fun readPrice(price: androidx.compose.runtime.MutableState<String>) =
    price.value

private fun writePrice(price: androidx.compose.runtime.MutableState<String>, value: String) {
    price.value = value
}

private fun readUnit(unit: androidx.compose.runtime.MutableState<String>) =
    unit.value

private fun writeUnit(unit: androidx.compose.runtime.MutableState<String>, value: String) {
    unit.value = value
}

private fun readActive(active: androidx.compose.runtime.MutableState<Boolean>) =
    active.value

private fun writeActive(active: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    active.value = value
}

private fun readShowHelp(showHelp: androidx.compose.runtime.MutableState<Boolean>) =
    showHelp.value

private fun writeShowHelp(showHelp: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showHelp.value = value
}

// Enabled only with a non-blank name, a parsed price and no request running.
@Composable
private fun AllowanceSaveButton(
    cents: Long?,
    name: androidx.compose.runtime.MutableState<String>,
    unit: androidx.compose.runtime.MutableState<String>,
    active: androidx.compose.runtime.MutableState<Boolean>,
    original: AllowanceConcept?,
    scope: kotlinx.coroutines.CoroutineScope,
    pendingStore: Preferences?,
    pendingConcept: androidx.compose.runtime.MutableState<String>,
    pendingKey: String,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    creating: androidx.compose.runtime.MutableState<Boolean>,
    editing: androidx.compose.runtime.MutableState<AllowanceConcept?>,
    error: androidx.compose.runtime.MutableState<String>,
    notice: androidx.compose.runtime.MutableState<String>,
    month: androidx.compose.runtime.MutableState<YearMonth>,
    selectedDriverId: androidx.compose.runtime.MutableState<Long?>,
    serviceOffset: androidx.compose.runtime.MutableIntState,
    snapshot: androidx.compose.runtime.MutableState<AllowanceSnapshot?>,
    loadedMonth: androidx.compose.runtime.MutableState<YearMonth?>,
    loadedDriverId: androidx.compose.runtime.MutableState<Long?>,
    loadedOffset: androidx.compose.runtime.MutableIntState
) {
    // Hands every piece of form and shared state to saveConcept, which builds the payload, closes
    // the dialog and sends it.
    Button(
        onClick = {
            saveConcept(
                cents,
                original,
                name,
                unit,
                active,
                creating,
                editing,
                scope,
                busy,
                pendingStore,
                pendingKey,
                error,
                notice,
                pendingConcept,
                api,
                token,
                companyId,
                month,
                selectedDriverId,
                serviceOffset,
                snapshot,
                loadedMonth,
                loadedDriverId,
                loadedOffset
            )
        },
        enabled = name.value.trim().isNotEmpty() && cents != null && !busy.value
    ) { SaveButtonLabel() }
}

@Composable
private fun CancelEditButton(
    creating: androidx.compose.runtime.MutableState<Boolean>,
    editing: androidx.compose.runtime.MutableState<AllowanceConcept?>
) {
    // Same effect as dismissing the dialog: both flags are cleared, so neither mode stays open.
    TextButton(
        onClick = {
            creating.value = false
            editing.value = null
        }
    ) { CancelButtonLabel() }
}

@Composable
private fun AllowanceConceptTitle(original: AllowanceConcept?) {
    Text(if (original == null) "Añadir concepto" else "Editar concepto")
}

// Draws the detail content of a single allowance entry: its summary lines, an optional note,
// the decision choices as filter chips, and an optional reason field.
//
// Used here, declared elsewhere in the screen file:
//   private fun allowanceStatus(status: String): String
//   private fun allowanceMoney(cents: Long): String
//   @Composable private fun reasonLabel(requiresCorrection: Boolean)
@Composable
private fun AllowanceDetail(
    entry: AllowanceEntry,
    reason: MutableState<String>,
    selectedId: MutableState<String>,
    choices: List<Pair<String, String>>,
    requiresReason: Boolean,
    editing: Boolean
) {
    // Limited to 450dp and scrollable so long notes fit. The date is shown as received, without
    // allowanceDate formatting.
    Column(
        modifier = Modifier
            .heightIn(max = 450.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("${entry.driver} · ${entry.date}")
        Text("Servicio: ${entry.serviceReference.ifBlank { "#${entry.serviceId}" }}")
        Text(
            "${entry.concept} · ${allowanceMoney(entry.total)}",
            fontWeight = FontWeight.SemiBold
        )
        Text("Estado actual: ${allowanceStatus(entry.status)}")
        if (entry.note.isNotBlank() && entry.note != "null") {
            Text("Nota: ${entry.note}")
        }
        // editing is the requiresCorrection flag from the screen, so this extra explanation
        // appears only when correcting.
        if (editing) {
            Text(
                "El conductor verá el estado actualizado. El cambio y su motivo quedarán en el historial.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text(if (editing) "Nuevo estado" else "Decisión")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            choices.forEach { (id, label) ->
                FilterChip(
                    selected = selectedId.value == id,
                    onClick = { selectChoice(id, selectedId) },
                    label = { chipLabel(label) }
                )
            }
        }
        // The reason field appears only when the screen requires one: always for corrections and
        // for rejections. reasonLabel uses editing to pick its wording.
        if (requiresReason) {
            OutlinedTextField(
                value = reason.value,
                onValueChange = { updateReason(reason, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { reasonLabel(editing) },
                minLines = 2
            )
        }
    }
}

private fun selectChoice(identifier: String, selectedId: MutableState<String>) {
    selectedId.value = identifier
}

@Composable
private fun chipLabel(label: String) {
    Text(label)
}

private fun updateReason(reason: MutableState<String>, value: String) {
    reason.value = value
}

// State getters and setters used by the allowances company screen, and the suspend loader that
// fetches the current allowance snapshot.
private fun readMonth(monthDelegate: MutableState<YearMonth>): YearMonth =
    monthDelegate.value

private fun setMonth(monthDelegate: MutableState<YearMonth>, month: YearMonth) {
    monthDelegate.value = month
}

/**
 * Takes a non-null snapshot. The places that clear the snapshot write null to the state directly.
 */
private fun setSnapshot(snapshotDelegate: MutableState<AllowanceSnapshot?>, snapshot: AllowanceSnapshot) {
    snapshotDelegate.value = snapshot
}

private fun setLoadedMonth(loadedMonthDelegate: MutableState<YearMonth?>, month: YearMonth) {
    loadedMonthDelegate.value = month
}

private fun setLoadedDriverId(loadedDriverIdDelegate: MutableState<Long?>, driverId: Long?) {
    loadedDriverIdDelegate.value = driverId
}

private fun setLoadedOffset(loadedOffsetDelegate: MutableIntState, offset: Int) {
    loadedOffsetDelegate.intValue = offset
}

private fun isGuideShown(showGuideDelegate: MutableState<Boolean>): Boolean =
    showGuideDelegate.value

private fun setEntryLimit(entryLimitDelegate: MutableIntState, limit: Int) {
    entryLimitDelegate.intValue = limit
}

private fun isBusy(busyDelegate: MutableState<Boolean>): Boolean =
    busyDelegate.value

private fun setBusy(busyDelegate: MutableState<Boolean>, busy: Boolean) {
    busyDelegate.value = busy
}

private fun readError(errorDelegate: MutableState<String>): String =
    errorDelegate.value

private fun setError(errorDelegate: MutableState<String>, error: String) {
    errorDelegate.value = error
}

private fun readNotice(noticeDelegate: MutableState<String>): String =
    noticeDelegate.value

private fun setNotice(noticeDelegate: MutableState<String>, notice: String) {
    noticeDelegate.value = notice
}

private fun readSelectedFilter(selectedFilterDelegate: MutableState<String>): String =
    selectedFilterDelegate.value

private fun setSelectedFilter(selectedFilterDelegate: MutableState<String>, filter: String) {
    selectedFilterDelegate.value = filter
}

private fun readDriverFilter(driverFilterDelegate: MutableState<String>): String =
    driverFilterDelegate.value

private fun setDriverFilter(driverFilterDelegate: MutableState<String>, filter: String) {
    driverFilterDelegate.value = filter
}

private fun readSelectedDriverId(selectedDriverIdDelegate: MutableState<Long?>): Long? =
    selectedDriverIdDelegate.value

private fun setSelectedDriverId(selectedDriverIdDelegate: MutableState<Long?>, driverId: Long?) {
    selectedDriverIdDelegate.value = driverId
}

private fun isDriverMenuExpanded(driverMenuExpandedDelegate: MutableState<Boolean>): Boolean =
    driverMenuExpandedDelegate.value

private fun setDriverMenuExpanded(driverMenuExpandedDelegate: MutableState<Boolean>, expanded: Boolean) {
    driverMenuExpandedDelegate.value = expanded
}

private fun readServiceOffset(serviceOffsetDelegate: MutableIntState): Int =
    serviceOffsetDelegate.intValue

private fun setServiceOffset(serviceOffsetDelegate: MutableIntState, offset: Int) {
    serviceOffsetDelegate.intValue = offset
}

private fun readEditing(editingDelegate: MutableState<AllowanceConcept?>): AllowanceConcept? =
    editingDelegate.value

private fun setEditing(editingDelegate: MutableState<AllowanceConcept?>, concept: AllowanceConcept?) {
    editingDelegate.value = concept
}

private fun isCreating(creatingDelegate: MutableState<Boolean>): Boolean =
    creatingDelegate.value

private fun setCreating(creatingDelegate: MutableState<Boolean>, creating: Boolean) {
    creatingDelegate.value = creating
}

private fun readReviewing(reviewingDelegate: MutableState<AllowanceEntry?>): AllowanceEntry? =
    reviewingDelegate.value

private fun setReviewing(reviewingDelegate: MutableState<AllowanceEntry?>, entry: AllowanceEntry?) {
    reviewingDelegate.value = entry
}

private fun readHistoryFor(historyForDelegate: MutableState<AllowanceEntry?>): AllowanceEntry? =
    historyForDelegate.value

private fun setHistoryFor(historyForDelegate: MutableState<AllowanceEntry?>, entry: AllowanceEntry?) {
    historyForDelegate.value = entry
}

private fun readHistoryItems(historyItemsDelegate: MutableState<List<AllowanceHistoryItem>>): List<AllowanceHistoryItem> =
    historyItemsDelegate.value

private fun setHistoryItems(historyItemsDelegate: MutableState<List<AllowanceHistoryItem>>, list: List<AllowanceHistoryItem>) {
    historyItemsDelegate.value = list
}

private fun isDisabling(disablingDelegate: MutableState<Boolean>): Boolean =
    disablingDelegate.value

private fun setDisabling(disablingDelegate: MutableState<Boolean>, disabling: Boolean) {
    disablingDelegate.value = disabling
}

private fun readPendingConcept(pendingConceptDelegate: MutableState<String>): String =
    pendingConceptDelegate.value

private fun setPendingConcept(pendingConceptDelegate: MutableState<String>, concept: String) {
    pendingConceptDelegate.value = concept
}

// Loads the snapshot for the current selection; the result is applied only if the selection
// did not change while the request was running.
internal suspend fun allowancesCompanyScreenLoadCurrent(
    monthDelegate: MutableState<YearMonth>,
    selectedDriverIdDelegate: MutableState<Long?>,
    serviceOffsetDelegate: MutableIntState,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    snapshotDelegate: MutableState<AllowanceSnapshot?>,
    loadedMonthDelegate: MutableState<YearMonth?>,
    loadedDriverIdDelegate: MutableState<Long?>,
    loadedOffsetDelegate: MutableIntState
) {
    // The three keys are read before the request and used for it. The month is sent as YearMonth's
    // yyyy-MM text, and the driver may be null for the whole team. Parsing also runs on the IO
    // dispatcher, so validation errors reach the callers as exceptions.
    val selected = readMonth(monthDelegate)
    val selectedDriver = readSelectedDriverId(selectedDriverIdDelegate)
    val selectedOffset = readServiceOffset(serviceOffsetDelegate)
    val data = withContext(Dispatchers.IO) {
        allowanceSnapshot(api.allowances(token, companyId, selected.toString(), selectedDriver, selectedOffset))
    }
    // The keys are compared again after the request. If any changed meanwhile, the result is
    // dropped without a message, and the load for the new keys takes over. For example, a load for
    // offset 0 is discarded if "Más servicios" moved the offset to 100 before it returned.
    if (selected == readMonth(monthDelegate) && selectedDriver == readSelectedDriverId(selectedDriverIdDelegate) && selectedOffset == readServiceOffset(serviceOffsetDelegate)) {
        setSnapshot(snapshotDelegate, data)
        setLoadedMonth(loadedMonthDelegate, selected)
        setLoadedDriverId(loadedDriverIdDelegate, selectedDriver)
        setLoadedOffset(loadedOffsetDelegate, selectedOffset)
    }
}


// Form body for creating or editing a company allowance concept: name, price, unit and activation.
@Composable
private fun AllowancesCompanyScreenContent(
    showHelp: MutableState<Boolean>,
    original: AllowanceConcept?,
    name: MutableState<String>,
    cents: Long?,
    price: MutableState<String>,
    unit: MutableState<String>,
    active: MutableState<Boolean>,
) {
            // Limited to 450dp and scrollable so the form fits in the dialog on short screens.
            Column(
                modifier = Modifier
                    .heightIn(max = 450.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Configura el importe que aplica tu empresa. Los registros anteriores conservan el precio con el que se enviaron.")
                TextButton(onClick = { showHelp.value = !showHelp.value }) {
                    Text(if (showHelp.value) "Ocultar ayuda" else "Qué es cada concepto")
                }
                if (showHelp.value) {
                    Text(
                        "Desayuno, almuerzo y cena tienen importes independientes. Pernocta es un concepto por noche fuera y nocturnidad por trabajo nocturno. Elige importe fijo o por hora según las condiciones de tu empresa. Si conservas un concepto antiguo como Media dieta, su precio es propio: no se calcula como la mitad de otro.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Quick presets appear only when creating. Each fills in both the name and the
                // unit: Nocturnidad is hourly, the others are daily.
                if (original == null) {
                    Text("Elige una opción habitual o escribe otro nombre:")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton({ name.value = "Desayuno"; unit.value = "day" }) { Text("Desayuno") }
                        OutlinedButton({ name.value = "Almuerzo"; unit.value = "day" }) { Text("Almuerzo") }
                        OutlinedButton({ name.value = "Cena"; unit.value = "day" }) { Text("Cena") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton({ name.value = "Pernocta"; unit.value = "day" }) { Text("Pernocta") }
                        OutlinedButton({ name.value = "Nocturnidad"; unit.value = "hour" }) { Text("Nocturnidad") }
                    }
                }
                // The name is capped at 120 characters as it is typed.
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it.take(120) },
                    label = { Text("Concepto nuevo") },
                    singleLine = true,
                )
                // The price text is capped at 12 characters. It is marked as an error only when
                // non-empty and unparsable; an empty price shows no error but still keeps Guardar
                // disabled.
                OutlinedTextField(
                    value = price.value,
                    onValueChange = { price.value = it.take(12) },
                    label = { Text(if (unit.value == "hour") "Precio por hora" else "Precio") },
                    isError = price.value.isNotEmpty() && cents == null,
                    singleLine = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    FilterChip(unit.value == "day", { unit.value = "day" }, { Text("Importe fijo") })
                    FilterChip(unit.value == "hour", { unit.value = "hour" }, { Text("Por hora") })
                }
                Text(
                    if (unit.value == "hour") {
                        "El conductor indicará el tiempo; el importe se calcula con esta tarifa por hora."
                    } else {
                        "Una selección de «${name.value.trim().ifBlank { "este concepto" }}» cuenta como 1 y tiene el importe indicado."
                    },
                    color = DietasMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The worked example appears only once the price parses, using the same
                // allowanceMoney format as the cards.
                if (cents != null) {
                    val example = if (unit.value == "hour") {
                        "Ejemplo: 1 hora = ${allowanceMoney(cents)}"
                    } else {
                        "1 × ${name.value.trim().ifBlank { "concepto" }} = ${allowanceMoney(cents)}"
                    }
                    Text(example, color = DietasInk, fontWeight = FontWeight.SemiBold)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Unticking keeps the concept for the company but hides it from drivers, as
                    // the text below explains.
                    Checkbox(active.value, { active.value = it })
                    Text(
                        "Activado: el conductor puede solicitarlo",
                        modifier = Modifier.weight(1f),
                    )
                }
                if (!active.value) {
                    Text(
                        "Se conserva para la empresa, pero no aparece al crear una solicitud del conductor.",
                        color = DietasMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
}
