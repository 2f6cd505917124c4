/*
 * Works on the local archive of tachograph originals for one account and company. The screen has
 * three sections: the archive (card reader, import, list, detail, export, technical check,
 * copies), the activity review, and a guide. Each long task goes through
 * `tachographCompanyScreenOperation`, which starts it only when nothing is running. It resets the
 * notice and the shared stop flag, and at the end clears `busy` and the reading, verifying and
 * importing flags that callers set beforehand to choose the progress text. Background tasks report
 * progress through two `StateFlow`s that the progress row collects. Importing takes two steps:
 * files are scanned into a plan, and a dialog must confirm the plan before it is imported.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.tachograph.ArchiveResult
import es.rentatec.decatransportes.tachograph.ReadProgress
import es.rentatec.decatransportes.tachograph.ReaderScan
import es.rentatec.decatransportes.tachograph.TachoArchiveItem
import es.rentatec.decatransportes.tachograph.TachoBulkProgress
import es.rentatec.decatransportes.tachograph.TachoBulkStatus
import es.rentatec.decatransportes.tachograph.TachoImportPlan
import es.rentatec.decatransportes.tachograph.TachoOverview
import es.rentatec.decatransportes.tachograph.TachoTechnicalReport
import es.rentatec.decatransportes.tachograph.TachographArchive
import es.rentatec.decatransportes.tachograph.TachographArchiveTools
import es.rentatec.decatransportes.tachograph.TachographData
import es.rentatec.decatransportes.tachograph.TachographPackages
import es.rentatec.decatransportes.tachograph.TachographTechnicalReview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * «Tacógrafo y lectores»: the company's local archive of originals (card reader, import, list,
 * detail, export, technical review, copies), the activity review and the guide.
 */
@Composable
fun TachographCompanyScreen(accountId: Long, companyId: Long, modifier: Modifier = Modifier) {
    // A new archive object is created when the account or company changes, and every state keyed
    // on `archive` below is reset with it.
    val archive = remember(accountId, companyId) { TachographArchive(accountId, companyId) }
    val scope = rememberCoroutineScope()
    var section by remember(archive) { mutableStateOf(TachographWorkspaceSection.ARCHIVE) }
    // These flags and the stop flag are not keyed on the archive; they are shared by every
    // operation on the screen.
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val noticeError = remember { mutableStateOf(false) }
    // An atomic flag because background tasks receive it while the "Detener" button sets it on the
    // UI thread.
    val cancel = remember { AtomicBoolean(false) }
    val reading = remember { mutableStateOf(false) }
    val verifying = remember { mutableStateOf(false) }
    val importing = remember { mutableStateOf(false) }
    // One list state is shared by the archive list and the detail view, so opening an original
    // scrolls it back to the top.
    val listState = rememberLazyListState()
    val selected = remember(archive) { mutableStateOf<TachoArchiveItem?>(null) }
    val overview = remember(archive) { mutableStateOf<TachoOverview?>(null) }
    val technicalReport = remember(archive) { mutableStateOf<TachoTechnicalReport?>(null) }
    val archiveOpen = remember(archive) { mutableStateOf(false) }
    val originals = remember(archive) { mutableStateOf<List<TachoArchiveItem>>(emptyList()) }
    val readers = remember(archive) { mutableStateOf<ReaderScan?>(null) }
    // Written by the card reading task; it starts as an empty step at 0 of 0.
    val readProgress = remember { MutableStateFlow(ReadProgress("", 0, 0)) }
    // Written by the import scan and the import itself; null until an import starts.
    val importProgress = remember { MutableStateFlow<TachoBulkProgress?>(null) }
    val pendingPlan = remember { mutableStateOf<TachoImportPlan?>(null) }
    // Created once per archive and handed to the review section, so it outlives switching between
    // sections.
    val cache = remember(archive) { TachographReviewCache() }
    // Binds this screen's states to the shared runner; callers pass only the work to do.
    val operation = { block: suspend () -> Unit ->
        tachographCompanyScreenOperation(busy, scope, notice, noticeError, cancel, reading, verifying, importing, block)
    }
    // Replaces the whole list with a fresh read done on the IO dispatcher.
    val reload: suspend () -> Unit = { originals.value = withContext(Dispatchers.IO) { runImportArchiveList(archive) } }
    // On opening, and after an archive change, the list is loaded and then the readers are scanned
    // in one operation; if loading fails, the scan is skipped.
    LaunchedEffect(archive) {
        operation {
            reload()
            readers.value = withContext(Dispatchers.IO) { scanTachographCard() }
        }
    }
    Column(modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PageHeader("Tacógrafo y lectores", "Archivo local de originales · cuenta $accountId · empresa $companyId · sin servidor")
        // Switching sections is disabled while an operation runs.
        TachographSectionNavigation(section, { section = it }, enabled = !busy.value)
        // The notice stays until it is closed or another operation starts. `noticeError` picks the
        // danger title and tone.
        notice.value?.let {
            Row(verticalAlignment = Alignment.Top) {
                GuidanceCard(if (noticeError.value) "No se ha completado" else "Aviso", it, Modifier.weight(1f), tone = if (noticeError.value) "danger" else "info")
                TextButton({ notice.value = null }) { Text("Cerrar") }
            }
        }
        // Reading is checked first, then importing, then verifying. For example, a read shows its
        // step text followed by "3 / 10" from its progress counts.
        if (busy.value) {
            val read by readProgress.collectAsState()
            val bulk by importProgress.collectAsState()
            LinearProgressIndicator(Modifier.fillMaxWidth())
            val step = when {
                reading.value -> "${read.step} · ${read.completed} / ${read.total}"
                // Shows nothing until the import has posted its first progress value.
                importing.value -> bulk?.let { "${it.phase} · ${it.done} / ${it.total} ${it.current}" }.orEmpty()
                verifying.value -> "Revisión técnica en curso"
                else -> ""
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(step, color = textMuted, fontSize = 12.sp, modifier = Modifier.weight(1f))
                // Only card reads and imports can be stopped. Both receive `cancel` as a
                // parameter, and the runner clears it again before the next operation.
                if (reading.value || importing.value) TextButton({ cancel.set(true) }) { Text("Detener") }
            }
        }
        when (section) {
            TachographWorkspaceSection.ARCHIVE -> {
                val item = selected.value
                // The detail is shown only while the open flag is set and an original is selected;
                // Back only clears the flag.
                if (archiveOpen.value && item != null) {
                    TachographArchiveItemDetail(item, overview.value, technicalReport.value, busy.value, listState,
                        onBack = { archiveOpen.value = false },
                        onVerify = {
                            verifying.value = true
                            operation {
                                // Reads the stored bytes by their hash and runs the technical
                                // check on the IO dispatcher; the result appears as an extra card
                                // in the detail.
                                technicalReport.value = withContext(Dispatchers.IO) { TachographTechnicalReview.review(archive.read(item.hash)) }
                            }
                        },
                        onExport = {
                            val target = chooseOriginalExport(item) ?: return@TachographArchiveItemDetail
                            operation {
                                // The target file is chosen before the operation starts, and a
                                // cancelled chooser ends the click without running anything.
                                withContext(Dispatchers.IO) { exportArchive(archive, item, target) }
                                notice.value = "Original exportado sin cambios: ${target.absolutePath}"
                            }
                        })
                } else {
                    TachographArchiveSection(
                        originals.value, readers.value, busy.value, listState,
                        onScan = { operation { readers.value = withContext(Dispatchers.IO) { scanTachographCard() } } },
                        onRead = { name ->
                            reading.value = true
                            operation {
                                // The reading task fills this holder with its archive result;
                                // "duplicate" there adds the "already in the archive" note.
                                val saved = Ref.ObjectRef<ArchiveResult?>()
                                val result = withContext(Dispatchers.IO) { CardDownloadTask(name, cancel, readProgress, saved, archive).execute() }
                                // The list is reloaded after each read, so the new original
                                // appears at once.
                                reload()
                                notice.value = "Tarjeta leída y guardada: ${result.overview.identity?.displayName.orEmpty()}" +
                                    if (saved.element?.duplicate == true) " · ya estaba en el archivo." else "."
                            }
                        },
                        onImport = { folder ->
                            importing.value = true
                            operation {
                                // The chooser is modal: it runs as its own event-thread task, outside the screen's frame clock.
                                val files = withContext(Dispatchers.Main) { selectImportFiles(folder) }
                                // An empty selection, such as a cancelled chooser, ends the
                                // operation without a plan or dialog.
                                if (files.isNotEmpty()) {
                                    // Scans the chosen files into a plan without importing
                                    // anything. Setting `pendingPlan` opens the confirmation
                                    // dialog below.
                                    pendingPlan.value = withContext(Dispatchers.IO) { selectImportPlan(archive, files, cancel, importProgress) }
                                }
                            }
                        },
                        onAudit = {
                            operation {
                                // Checks every stored original; the notice gives the counts and
                                // one line per failure.
                                val result = withContext(Dispatchers.IO) { TachographPackages.audit(archive) }
                                notice.value = "Comprobados ${result.total} originales: ${result.intact} íntegros, " +
                                    "${result.metadataPending} con metadatos pendientes." +
                                    result.failures.joinToString("") { "\n${it.fileName}: ${it.reason}" }
                                // The notice is marked as an error only when some original failed
                                // the check.
                                noticeError.value = result.failures.isNotEmpty()
                            }
                        },
                        onTools = {
                            TachographArchiveTools.open(archive)
                            operation { reload() }
                        },
                        onOpen = { item ->
                            ArchiveOperationAction(item, listState, selected, overview, technicalReport, archive, archiveOpen,
                                scope, busy, notice, noticeError, cancel, reading, verifying, importing).invoke()
                        },
                    )
                }
            }
            // The review works on the list already loaded here and keeps its results in `cache`;
            // its link returns to the archive section.
            TachographWorkspaceSection.REVIEW ->
                TachographComplianceScreen(archive, originals.value, cache, onOpenArchive = { section = TachographWorkspaceSection.ARCHIVE })
            TachographWorkspaceSection.GUIDE ->
                TachographGuideScreen(onOpenArchive = { section = TachographWorkspaceSection.ARCHIVE })
        }
    }
    // The import confirmation. `confirmed` is keyed on the plan, so each new plan starts unticked.
    pendingPlan.value?.let { plan ->
        var confirmed by remember(plan) { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { pendingPlan.value = null },
            title = { Text("Importar originales") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(plan.summary(), fontSize = 13.sp)
                    // Lists at most 20 issues, so a large folder keeps the dialog short.
                    plan.issues.take(20).forEach { Text("${it.fileName}: ${it.reason}", color = textMuted, fontSize = 12.sp) }
                    // The ownership checkbox appears only for plans that can be imported; the
                    // button needs both conditions.
                    if (plan.canImport) Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(confirmed, { confirmed = it })
                        Text("He comprobado que estos originales pertenecen a esta empresa.", fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                Button(enabled = plan.canImport && confirmed, onClick = {
                    pendingPlan.value = null
                    importing.value = true
                    operation {
                        // Imports the confirmed plan on the IO dispatcher with the same stop flag
                        // and progress flow used by the scan.
                        val report = withContext(Dispatchers.IO) { runImportReport(archive, plan, cancel, importProgress) }
                        // Reloads even when some files failed, so those that were imported show in
                        // the list.
                        reload()
                        // The count lines, then each file that was not imported, as the archive window shows them.
                        notice.value = (report.text().lines().drop(3).take(3) +
                            report.scanIssues.map { "${it.fileName}: ${it.reason}" } +
                            report.records.filter { it.status == TachoBulkStatus.FAILED || it.status == TachoBulkStatus.NOT_PROCESSED }
                                .map { "${it.status.label} · ${it.path}: ${it.detail}" }).joinToString("\n").trim()
                        // The notice is marked as an error when the report asks for attention.
                        noticeError.value = report.needsAttention
                    }
                }) { Text("Importar ${plan.files.size}") }
            },
            dismissButton = { TextButton({ pendingPlan.value = null }) { Text("Cancelar") } },
        )
    }
}

/**
 * Runs one screen operation at a time: clears the notice and the stop flag, and reports a failure
 * in the notice instead of ending the screen.
 */
internal fun tachographCompanyScreenOperation(
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    notice: MutableState<String?>,
    noticeError: MutableState<Boolean>,
    cancel: AtomicBoolean,
    reading: MutableState<Boolean>,
    verifying: MutableState<Boolean>,
    importing: MutableState<Boolean>,
    block: suspend () -> Unit,
) {
    // A request made while another operation runs is dropped, not queued.
    if (busy.value) return
    busy.value = true
    notice.value = null
    noticeError.value = false
    // Clears a stop left over from the last run, so a new run is not stopped at once.
    cancel.set(false)
    scope.launch {
        try {
            block()
        } catch (error: CancellationException) {
            // Leaving the screen cancels the scope; only a stop asked by the user is reported.
            if (!isActive) throw error
            // A stop asked for by the user is shown as a plain notice, not as an error.
            notice.value = error.message ?: "Operación cancelada."
        } catch (error: Exception) {
            // A failure without a message is named by its exception class.
            notice.value = error.message ?: error.javaClass.simpleName
            noticeError.value = true
        } finally {
            // Every progress flag is cleared after success, a stop or a failure, since each caller
            // sets only its own flag.
            busy.value = false
            reading.value = false
            verifying.value = false
            importing.value = false
        }
    }
}

/** Opens one original: reads and checks it off the screen thread, then shows its detail. */
internal suspend fun tachographCompanyScreenDisplay(
    listState: LazyListState,
    selected: MutableState<TachoArchiveItem?>,
    overview: MutableState<TachoOverview?>,
    technicalReport: MutableState<TachoTechnicalReport?>,
    archive: TachographArchive,
    archiveOpen: MutableState<Boolean>,
    item: TachoArchiveItem,
) {
    // Reads and parses on the IO dispatcher before any state changes, so a failure leaves the
    // previous selection and view as they were.
    val parsed = withContext(Dispatchers.IO) { TachographData.read(archive.read(item.hash)) }
    selected.value = item
    overview.value = parsed
    // Drops the technical report of the last original shown, so it is not displayed for this one.
    technicalReport.value = null
    archiveOpen.value = true
    // Suspends until the shared list has scrolled to the top of the detail.
    listState.scrollToItem(0)
}

/** Search by holder, file name or hash, and the type filter of the archive list. */
internal fun tachoArchiveFilter(items: List<TachoArchiveItem>, query: String, type: String): List<TachoArchiveItem> =
    items.filter {
        (query.isBlank() || "${it.displayName} ${it.sourceName} ${it.hash}".contains(query.trim(), true)) &&
            when (type) {
                "Conductores" -> it.type.startsWith("Tarjeta del conductor")
                "Vehículos" -> it.type.startsWith("Unidad del vehículo")
                "Pendientes" -> it.recoveryNeeded
                else -> true
            }
    }

/**
 * Parses an ISO instant and formats it in the system time zone; text that does not parse gives
 * "fecha de archivo pendiente".
 */
internal fun String.tachoSavedDate(): String =
    runCatching { DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(this)) }
        .getOrDefault("fecha de archivo pendiente")

@Composable
internal fun TachoMetric(label: String, minutes: Int) {
    Column {
        Text(label, color = textMuted, fontSize = 12.sp)
        Text(TachographData.hhmm(minutes), color = brandNavy, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ColumnScope.TachographArchiveSection(
    originals: List<TachoArchiveItem>,
    readers: ReaderScan?,
    busy: Boolean,
    listState: LazyListState,
    onScan: () -> Unit,
    onRead: (String) -> Unit,
    onImport: (Boolean) -> Unit,
    onAudit: () -> Unit,
    onTools: () -> Unit,
    onOpen: (TachoArchiveItem) -> Unit,
) {
    // Search text and type filter belong to the list itself and are not kept in the screen's
    // state.
    var query by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("Todos") }
    // Filters again only when the list, the query or the type changes. The query is trimmed and
    // matched without case; a blank query keeps every item, and "Pendientes" keeps only items that
    // need recovery.
    val visible = remember(originals, query, type) { tachoArchiveFilter(originals, query, type) }
    // `weight(1f)` gives the list the height left in the screen's column.
    LazyColumn(Modifier.weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            TachographReviewCard {
                Text("Lector de tarjetas PC/SC", color = brandNavy, fontWeight = FontWeight.Bold)
                // The scan's own problem, such as finding no reader, shows only when it is not
                // blank.
                readers?.problem?.takeIf { it.isNotBlank() }?.let { Text(it, color = textMuted, fontSize = 13.sp) }
                readers?.devices?.forEach { device ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(device.name, color = brandInk, modifier = Modifier.weight(1f))
                        ErpStatusPill(if (device.cardPresent) "Tarjeta insertada" else "Sin tarjeta", if (device.cardPresent) "success" else "neutral")
                        // Reading needs a card in that reader and no running operation; the
                        // reader's name identifies it to the task.
                        Button({ onRead(device.name) }, enabled = !busy && device.cardPresent) { Text("Leer tarjeta") }
                    }
                    if (device.problem.isNotBlank()) Text(device.problem, color = alertRed, fontSize = 12.sp)
                }
                OutlinedButton(onScan, enabled = !busy) { Text("Buscar lectores") }
            }
        }
        item {
            TachographReviewCard {
                Text("Importar desde llave USB o archivo", color = brandNavy, fontWeight = FontWeight.Bold)
                Text("Originales .DDD, .TGD, .C1B o .V1B; se guardan solo en este PC, sin modificar la unidad.", color = textMuted, fontSize = 13.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ onImport(false) }, enabled = !busy) { Text("Elegir archivos") }
                    OutlinedButton({ onImport(true) }, enabled = !busy) { Text("Elegir carpeta o unidad") }
                    // Checking is disabled while the archive is empty.
                    OutlinedButton(onAudit, enabled = !busy && originals.isNotEmpty()) { Text("Comprobar archivo") }
                    OutlinedButton(onTools, enabled = !busy) { Text("Copias, ZIP y restauración") }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Buscar por titular, archivo o huella") }, singleLine = true)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("Todos", "Conductores", "Vehículos", "Pendientes").forEach { option ->
                        FilterChip(type == option, { type = option }, label = { Text(option) })
                    }
                }
                // Counts items after and before filtering.
                Text("${visible.size} visibles / ${originals.size} originales", color = textMuted, fontSize = 12.sp)
            }
        }
        // Items are keyed by hash, so each hash may appear only once in the list.
        items(visible, key = { it.hash }) { item ->
            TachographReviewCard(Modifier.clickable(enabled = !busy) { onOpen(item) }) { ArchiveItemRow(item) }
        }
    }
}

@Composable
private fun ColumnScope.TachographArchiveItemDetail(
    item: TachoArchiveItem,
    overview: TachoOverview?,
    report: TachoTechnicalReport?,
    busy: Boolean,
    listState: LazyListState,
    onBack: () -> Unit,
    onVerify: () -> Unit,
    onExport: () -> Unit,
) {
    LazyColumn(Modifier.weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            TachographReviewCard {
                // Falls back to the source file name when there is no display name.
                Text(item.displayName.ifBlank { item.sourceName }, color = brandNavy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("${item.type} · ${overview?.generation.orEmpty()} · ${item.sourceName}", color = textMuted, fontSize = 13.sp)
                overview?.identity?.let { Text("Tarjeta ${it.maskedNumber} · válida ${it.validFrom} – ${it.validUntil}", color = brandInk, fontSize = 13.sp) }
                Text("Huella SHA-256: ${item.hash}", color = textMuted, fontSize = 12.sp)
                // Without a parsed overview, these counts read 0 and the status is empty.
                Text("${overview?.days?.size ?: 0} días de actividad · ${overview?.signatureCount ?: 0} firmas · ${overview?.signatureStatus.orEmpty()}", color = textMuted, fontSize = 12.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onBack, enabled = !busy) { Text("← Volver al archivo") }
                    Button(onVerify, enabled = !busy) { Text("Verificar original") }
                    OutlinedButton(onExport, enabled = !busy) { Text("Exportar original") }
                }
            }
        }
        // The technical result card appears only after a verification has run for this original.
        report?.let { item { TachographReviewCard { TachographTechnicalResult(it) } } }
        // The warnings card is shown whenever the overview has a warnings list.
        overview?.warnings?.let { warnings -> item { GuidanceCard("Avisos del original", warnings.joinToString("\n"), tone = "warning") } }
        // Days are shown in reverse of the overview's order and keyed by date, so each date may
        // appear only once.
        items(overview?.days.orEmpty().reversed(), key = { it.date.toString() }) { day ->
            TachographReviewCard { TachoDayExpanded(day, item) }
        }
    }
}
