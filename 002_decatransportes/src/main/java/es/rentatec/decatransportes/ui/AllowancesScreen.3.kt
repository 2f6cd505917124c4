package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DriverAccess

import java.math.BigDecimal
import java.time.YearMonth
import java.util.prefs.Preferences

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Matches exactly 64 lowercase hex characters. Uppercase digits or any other length fail, and such
 * an entry never takes the correction path for that reason.
 */
private val allowanceRevision = Regex("^[0-9a-f]{64}$")
private val DietasMuted = Color(0xFF5D6F82)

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
    val scope = rememberCoroutineScope()
    var month by remember { mutableStateOf(YearMonth.now()) }
    var snapshot by remember { mutableStateOf<AllowanceSnapshot?>(null) }
    var loadedMonth by remember { mutableStateOf<YearMonth?>(null) }
    var loadedDriverId by remember { mutableStateOf<Long?>(null) }
    // Starts at -1, which differs from the initial offset of 0, so no snapshot counts as loaded
    // until the first load reports its offset.
    var loadedServiceOffset by remember { mutableIntStateOf(-1) }
    var companyDrivers by remember { mutableStateOf<List<DriverAccess>>(emptyList()) }
    var directoryError by remember { mutableStateOf("") }
    var loadingDirectory by remember { mutableStateOf(true) }
    var directoryRevision by remember { mutableIntStateOf(0) }
    var showSettings by remember { mutableStateOf(false) }
    var showGuide by remember { mutableStateOf(false) }
    var detailTab by remember { mutableStateOf("dietas") }
    var listLimit by remember { mutableIntStateOf(40) }

    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf("all") }
    var driverSearch by remember { mutableStateOf("") }
    var selectedDriverId by remember { mutableStateOf<Long?>(null) }
    var driverMenu by remember { mutableStateOf(false) }
    var serviceOffset by remember { mutableIntStateOf(0) }
    var editingConcept by remember { mutableStateOf<AllowanceConcept?>(null) }
    var creatingConcept by remember { mutableStateOf(false) }
    var reviewing by remember { mutableStateOf<AllowanceEntry?>(null) }
    var historyEntry by remember { mutableStateOf<AllowanceEntry?>(null) }
    var historyItems by remember { mutableStateOf<List<AllowanceEntry>>(emptyList()) }
    var confirmDisableData by remember { mutableStateOf(false) }

    val pendingConceptKey = "concept_$companyId"
    // Read once per company. runCatching turns a Preferences failure into a null store, which
    // disables saving new concepts and shows the warning further down.
    val pendingInit = remember(companyId) {
        runCatching {
            val store = Preferences.userRoot().node("es/rentatec/deca/allowances")
            store to store.get(pendingConceptKey, "")
        }
    }
    val pendingStore = pendingInit.getOrNull()?.first
    // Keyed to companyId so that switching company drops the draft and starts from that company's
    // stored value, or empty.
    var pendingConcept by remember(companyId) {
        mutableStateOf(pendingInit.getOrNull()?.second.orEmpty())
    }

    // Runs again whenever directoryRevision is bumped, which is how the refresh button reloads the
    // team.
    LaunchedEffect(token, companyId, directoryRevision) {
        directoryError = ""
        loadingDirectory = true
        try {
            companyDrivers = withContext(Dispatchers.IO) { loadDrivers(api, token, companyId) }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a load replaced by a newer one is not reported as a
            // failure.
            throw error
        } catch (_: Exception) {
            // On failure the list is empty, so the driver map below is built only from drivers who
            // have entries this month.
            companyDrivers = emptyList()
            directoryError = "No se pudo cargar el equipo completo. Se muestran los conductores con registros de este mes."
        } finally {
            loadingDirectory = false
        }
    }

    LaunchedEffect(month, selectedDriverId, serviceOffset) {
        busy = true
        // The old snapshot is cleared first so that figures from the previous month, driver or
        // offset never show while the new load runs.
        snapshot = null
        loadedMonth = null
        error = ""
        notice = ""
        try {
            loadCurrent(
                month, selectedDriverId, serviceOffset, api, token, companyId,
                { snapshot = it }, { loadedMonth = it }, { loadedDriverId = it },
                { loadedServiceOffset = it }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "No se pudieron cargar las dietas."
        } finally {
            busy = false
        }
    }

    // A snapshot is used only if its month, driver and offset all match the current choice. A late
    // result from an earlier choice stays hidden.
    val data = snapshot
        ?.takeIf {
            loadedMonth == month && loadedDriverId == selectedDriverId &&
                loadedServiceOffset == serviceOffset
        }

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
                ) { settingsIconContent(showSettings) }
                OutlinedButton(
                    onClick = {
                        directoryRevision++
                        reload(
                            scope, { busy = it }, { error = it }, { month }, { month = it },
                            { selectedDriverId }, { serviceOffset },
                            api, token, companyId, { snapshot = it },
                            { loadedMonth = it }, { loadedDriverId = it },
                            { loadedServiceOffset = it }
                        )
                    },
                    enabled = !busy
                ) { allowancesSingleton2051875487() }
            }
        }

        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        if (notice.isNotBlank()) Text(notice, color = MaterialTheme.colorScheme.primary)
        if (pendingStore == null) {
            Text(
                "No se puede guardar de forma segura un nuevo concepto en este equipo. Puedes consultar y revisar los registros existentes.",
                color = MaterialTheme.colorScheme.error
            )
        }
        if (pendingConcept.isNotEmpty()) {
            Card(Modifier.fillMaxWidth()) {
                pendingConceptCard(scope, pendingStore, pendingConcept, { pendingConcept = it }, pendingConceptKey,
                    api, token, companyId, { b -> busy = b }, { e -> error = e }, { n -> notice = n },
                    { month }, { m -> month = m }, { selectedDriverId }, { serviceOffset },
                    { snapshot = it }, { loadedMonth = it }, { loadedDriverId = it },
                    { loadedServiceOffset = it })
            }
        }
        data?.let { safeData ->
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                monthToolbarContent(safeData, showSettings, serviceOffset, { serviceOffset = it },
                    { listLimit = it }, month, { month = it }, busy)
            }
            val grouped = safeData.entries.groupBy { it.driverId }
            val allDrivers = buildMap {
                // Team members come first, skipping non-positive ids. Their entries are attached
                // even when they have none this month.
                companyDrivers.filter { it.membershipId > 0 }.forEach { driver ->
                    put(driver.membershipId, AllowanceDriverItem(
                        driver.membershipId,
                        driver.driverName,
                        driver.active,
                        grouped[driver.membershipId].orEmpty()
                    ))
                }
                // Drivers who appear only in entries are added with an unknown active state
                // (null). putIfAbsent keeps the team record when the id is already present.
                safeData.entries.filter { it.driverId > 0 }.forEach { entry ->
                    putIfAbsent(entry.driverId, AllowanceDriverItem(entry.driverId, entry.driver, null, grouped[entry.driverId].orEmpty()))
                }
            }
            // Both the name and the search text go through allowanceSearch before comparing.
            // Drivers with active == true sort first, and inactive and unknown drivers sort
            // together after them. Name, then id, keeps the order stable when names are equal.
            val visibleDrivers = allDrivers.values
                .filter { allowanceSearch(it.name).contains(allowanceSearch(driverSearch)) }
                .sortedWith(
                    compareByDescending<AllowanceDriverItem> { it.active == true }
                        .thenBy { allowanceSearch(it.name) }
                        .thenBy { it.id }
                )
            val selectedName = selectedDriverId?.let { allDrivers[it]?.name }.orEmpty()

            // The totals use these driver-scoped entries, not visibleEntries, so the status filter
            // never changes the summary figures.
            val scopedEntries = safeData.entries.filter {
                selectedDriverId == null || it.driverId == selectedDriverId
            }
            val visibleEntries = scopedEntries.filter {
                filter == "all" || it.status == filter
            }
            // Entries whose status is not approved, pending or rejected count toward none of the
            // three sums.
            val approved = scopedEntries
                .filter { it.status == "approved" }.sumOf { it.total }
            val pending = scopedEntries
                .filter { it.status == "pending" }.sumOf { it.total }
            val rejected = scopedEntries
                .filter { it.status == "rejected" }.sumOf { it.total }

            if (showSettings) {
                AllowancePanel(Modifier.fillMaxWidth()) {
                    allowancePanelContent(safeData, scope, pendingStore, pendingConcept,
                        { pendingConcept = it }, pendingConceptKey, api, token, companyId,
                        { confirmDisableData = it }, { b -> busy = b }, { e -> error = e },
                        { n -> notice = n }, { month }, { m -> month = m }, { selectedDriverId },
                        { serviceOffset }, { snapshot = it }, { loadedMonth = it },
                        { loadedDriverId = it }, { loadedServiceOffset = it }, { showGuide = it },
                        { creatingConcept = it }, { editingConcept = it })
                }
            }
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                summaryTotalsContent(approved, scopedEntries, pending, rejected)
            }
            Text(
                "Importes de ${selectedName.ifBlank { if (selectedDriverId == null) "todo el equipo" else "el conductor seleccionado" }} · Aprobar no registra el pago.",
                color = DietasMuted,
                style = MaterialTheme.typography.bodySmall
            )

            val driverPanel: @Composable (Modifier) -> Unit = { modifier ->
                driverPanelContent(modifier, visibleDrivers, allDrivers, driverSearch, { driverSearch = it },
                    { selectedDriverId = it }, { b -> busy = b }, { serviceOffset }, { detailTab = it },
                    { listLimit = it }, safeData, directoryError, { directoryRevision = it },
                    loadingDirectory)
            }
            val detailPanel: @Composable (Modifier) -> Unit = { modifier ->
                detailPanelContent(modifier, selectedName, safeData, visibleEntries, selectedDriverId,
                    { month = it }, detailTab, serviceOffset, { busy = it }, { filter = it },
                    { listLimit = it }, scope, api, token, companyId, { reviewing = it },
                    { error = it }, { historyItems = it }, { historyEntry = it })
            }
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                driverDetailLayout(driverPanel, detailPanel)
            }
        }
    }
    if (creatingConcept || editingConcept != null) {
        val concept = editingConcept
        // Fields are keyed to the concept id, so opening another concept resets them. Creating a
        // concept (null id) starts empty, with unit "day" and active set to true.
        var name by remember(concept?.id) { mutableStateOf(concept?.name.orEmpty()) }
        var price by remember(concept?.id) {
            mutableStateOf(
                concept?.let {
                    // Cents become a comma-decimal string. For example, 1250 becomes BigDecimal
                    // 12.50, which prints as "12,50".
                    BigDecimal.valueOf(it.cents, 2).toPlainString().replace('.', ',')
                }.orEmpty()
            )
        }
        var unit by remember(concept?.id) { mutableStateOf(concept?.unit ?: "day") }
        var conceptActive by remember(concept?.id) { mutableStateOf(concept?.active ?: true) }
        var showPriceGuide by remember(concept?.id) { mutableStateOf(false) }
        val cents = parseAllowanceMoney(price)
        AlertDialog(
            onDismissRequest = {
                creatingConcept = false
                editingConcept = null
            },
            title = { conceptDialogTitle(concept) },
            text = { conceptDialogText(showPriceGuide, concept, name, { name = it }, cents,
                price, { price = it }, unit, { unit = it }, conceptActive, { conceptActive = it },
                { showPriceGuide = it }) },
            confirmButton = { conceptDialogContent(cents, name, unit, conceptActive, concept, scope,
                pendingStore, { pendingConcept = it }, pendingConceptKey, api, token, companyId,
                { b -> busy = b }, { creatingConcept = it }, { editingConcept = it },
                { e -> error = e }, { n -> notice = n }, { month }, { m -> month = m },
                { selectedDriverId }, { serviceOffset }, { snapshot = it }, { loadedMonth = it },
                { loadedDriverId = it }, { loadedServiceOffset = it }) },
            dismissButton = { conceptDialogButtons({ creatingConcept = it }, { editingConcept = it }) }
        )
    }
    reviewing?.let { entry ->
        val requiresCorrection = entry.status != "pending" ||
            entry.correctionCount > 0 && (data?.correctionsVersion ?: 0) >= 1 &&
            allowanceRevision.matches(entry.revision)
        var comment by remember(entry.id, entry.revision) { mutableStateOf("") }
        val allChoices = listOf(
            "approved" to "Aprobado",
            "rejected" to "Rechazado",
            "pending" to "Pendiente"
        )
        var selectedStatus by remember(entry.id, entry.revision) {
            // In correction mode no status is preselected, so the reviewer must choose one. A
            // normal review defaults to approved.
            mutableStateOf(if (requiresCorrection) "" else "approved")
        }
        // The current status is never offered. "pending" is offered only in correction mode, so a
        // normal review can only approve or reject.
        val choices = allChoices.filter { it.first != entry.status &&
            (requiresCorrection || it.first != "pending") }
        // A correction always needs a comment, and so does a rejection.
        val commentRequired = requiresCorrection || selectedStatus == "rejected"
        AlertDialog(
            onDismissRequest = { if (!busy) reviewing = null },
            title = { reviewDialogTitle(requiresCorrection) },
            text = { reviewDialogText(entry, requiresCorrection, commentRequired, comment,
                { comment = it }, choices, selectedStatus, { selectedStatus = it }) },
            confirmButton = { reviewDialogContent(requiresCorrection, entry, selectedStatus, comment,
                scope, pendingStore, { pendingConcept = it }, pendingConceptKey, api, token,
                companyId, choices, commentRequired, { reviewing = it }, { b -> busy = b },
                { e -> error = e }, { n -> notice = n }, { month }, { m -> month = m },
                { selectedDriverId }, { serviceOffset }, { snapshot = it }, { loadedMonth = it },
                { loadedDriverId = it }, { loadedServiceOffset = it }) },
            dismissButton = { reviewDialogDismiss({ reviewing = it }, busy) }
        )
    }
    historyEntry?.let { entry ->
        AlertDialog(
            onDismissRequest = { historyEntry = null },
            confirmButton = { historyDialogConfirm { historyEntry = null } },
            title = { allowancesSingleton1546037864() },
            text = { historyDialogText(entry, historyItems) }
        )
    }
    if (confirmDisableData) {
        AlertDialog(
            onDismissRequest = { confirmDisableData = false },
            title = { allowancesSingleton1208232448() },
            text = {
                allowancesSingleton448773793()
            },
            confirmButton = {
                disablingDialogContent(scope, pendingStore, { pendingConcept = it }, pendingConceptKey,
                    api, token, companyId, { confirmDisableData = it }, { b -> busy = b },
                    { e -> error = e }, { n -> notice = n }, { month }, { m -> month = m },
                    { selectedDriverId }, { serviceOffset }, { snapshot = it }, { loadedMonth = it },
                    { loadedDriverId = it }, { loadedServiceOffset = it })
            },
            dismissButton = { disablingDialogText { confirmDisableData = false } }
        )
    }
}
