/*
 * Builds a standalone circuit sheet of several days from a form and sends it off the main thread
 * through send, which hands the attempt to standaloneCircuitLauncherSendResult. A LaunchedEffect
 * keyed on the company and a refresh counter reloads four things: availability, unseen accepted
 * receipts, open refused drafts and the pending attempt. Every send bumps that counter, so all
 * four lists reload afterwards. The screen shows the first view that applies, in this order: the
 * revision route, a linked correction waiting to be resent, the recovered-draft editor, or the
 * form page. changePlate copies the common plate to every day except those in plateExceptions, and
 * a day joins that list when its own plate is edited.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.parseDocument
import es.rentatec.decatransportes.util.AcceptedCircuitReceipt
import es.rentatec.decatransportes.util.SavedVehicle
import es.rentatec.decatransportes.util.StandaloneCircuitAcceptedStore
import es.rentatec.decatransportes.util.StandaloneCircuitAttempt
import es.rentatec.decatransportes.util.StandaloneCircuitJournal
import es.rentatec.decatransportes.util.StandaloneRejectedDraft
import es.rentatec.decatransportes.util.StandaloneRejectedDraftStore
import es.rentatec.decatransportes.util.StandaloneRestoredRejectedCircuit
import es.rentatec.decatransportes.util.StandaloneRevisionForm
import es.rentatec.decatransportes.util.StandaloneRevisionJourney
import es.rentatec.decatransportes.util.StandaloneRevisionSnapshot
import es.rentatec.decatransportes.util.parseStandaloneRevisionDetail
import es.rentatec.decatransportes.util.prepareRecoveredCircuit
import es.rentatec.decatransportes.util.prepareStandaloneRevision
import es.rentatec.decatransportes.util.restoreRejectedCircuit
import es.rentatec.decatransportes.util.validateStandaloneRevision
import java.nio.file.Path
import java.time.LocalDate
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Sets the common plate on every day that has no plate of its own. */
internal fun changePlate(
    byDate: SnapshotStateMap<String, StandaloneCircuitJourneyDraft>,
    plateExceptions: SnapshotStateList<String>,
    commonPlate: MutableState<String>,
    plate: String,
) {
    // The plate is stored uppercased in both places, so typing "ab12cd" leaves "AB12CD" in
    // commonPlate and in every copied journey.
    commonPlate.value = plate.uppercase()
    // filter returns a new list of keys, so writing to byDate inside forEach never changes the
    // collection being walked, and getValue cannot miss because each key comes from the map.
    byDate.keys.filter { it !in plateExceptions }.forEach { day -> byDate[day] = byDate.getValue(day).copy(vehiclePlate = plate.uppercase()) }
}

/**
 * The create request of a standalone circuit sheet, one journey a day, as StandaloneCircuitAttempt checks it; a day
 * that validateStandaloneRevision refuses (no origin or destination, a date outside the period…) throws its message.
 */
internal fun standaloneCircuitBody(companyId: Long, draft: StandaloneCircuitDraft): String {
    // Each journey is expanded with the circuit-wide contractor, service type and detail, so the
    // check sees the same per-day fields that are sent. A non-null message becomes an
    // IllegalArgumentException, which the caller's runCatching shows to the user.
    validateStandaloneRevision(StandaloneRevisionForm(draft.name, draft.periodStart, draft.periodEnd, draft.journeys.map { j ->
        StandaloneRevisionJourney(j.date, draft.contractorName, draft.contractorTaxId, j.origin, j.destination, draft.serviceType,
            draft.detail, j.stops, j.vehiclePlate, j.driverMembershipId, j.secondaryDriverMembershipId)
    }, draft.operationScope))?.let { throw IllegalArgumentException(it) }
    // request_id is a new random UUID on every call, so building the body twice gives two distinct
    // requests. Names, contractor, origin and destination are trimmed, while plates and driver ids
    // go out as the draft holds them.
    return JSONObject()
        .put("action", "create").put("company_id", companyId).put("request_id", UUID.randomUUID().toString())
        .put("client_platform", "windows").put("app_version", 222).put("circuit_name", draft.name.trim())
        .put("period_start", draft.periodStart).put("period_end", draft.periodEnd).put("operation_scope", draft.operationScope)
        .put("journeys", JSONArray(draft.journeys.map { journey ->
            JSONObject().put("date", journey.date).put("contractor_name", draft.contractorName.trim())
                .put("contractor_tax_id", draft.contractorTaxId.trim()).put("origin", journey.origin.trim())
                .put("destination", journey.destination.trim()).put("service_type", draft.serviceType).put("detail", draft.detail)
                .put("stops", journey.stops).put("vehicle_plate", journey.vehiclePlate).put("driver_membership_id", journey.driverMembershipId)
                .put("secondary_driver_membership_id", journey.secondaryDriverMembershipId)
        })).toString()
}

/**
 * The standalone circuit DeCA: a circuit of several days issued as one sheet without services. It
 * sends through the journal, shows the accepted sheets not yet seen, and keeps refused sendings as
 * drafts that can be corrected and sent again (StandaloneRecoveredCircuitEditor). With reviseDocumentId
 * it opens the sheet in force in StandaloneCircuitRevisionRoute to publish its new version; onClose
 * leaves that route.
 */
@Composable
fun StandaloneCircuitLauncher(
    api: DecaApiClient,
    token: String,
    accountId: Long,
    company: CompanyAccess,
    drivers: List<DriverAccess>,
    onDocument: (DecaDocument, String) -> Unit,
    reviseDocumentId: Long = 0L,
    savedVehicles: List<SavedVehicle> = emptyList(),
    onClose: () -> Unit = {},
    acceptedStore: StandaloneCircuitAcceptedStore = remember { StandaloneCircuitAcceptedStore() },
    rejectedStore: StandaloneRejectedDraftStore = remember { StandaloneRejectedDraftStore() },
    journal: StandaloneCircuitJournal = remember { StandaloneCircuitJournal(acceptedStore = acceptedStore, rejectedStore = rejectedStore) },
) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // null means not yet known. Only false hides the form and the revision route, and the key on
    // companyId resets it when the company changes.
    val available = remember(company.companyId) { mutableStateOf<Boolean?>(null) }
    val name = remember { mutableStateOf("") }
    val start = remember { mutableStateOf("") }
    val end = remember { mutableStateOf("") }
    val contractorName = remember { mutableStateOf("") }
    val contractorTaxId = remember { mutableStateOf("") }
    val driver = remember { mutableStateOf<DriverAccess?>(null) }
    // Keys are LocalDate.toString() values in ISO form, so a plain sorted() puts the days in
    // calendar order.
    val byDate = remember { mutableStateMapOf<String, StandaloneCircuitJourneyDraft>() }
    // These are the days whose plate was typed individually; changePlate leaves them untouched.
    val plateExceptions = remember { mutableStateListOf<String>() }
    val commonPlate = remember { mutableStateOf("") }
    val recovering = remember { mutableStateOf<StandaloneRejectedDraft?>(null) }
    val receipts = remember { mutableStateOf<List<Pair<Path, AcceptedCircuitReceipt>>>(emptyList()) }
    val drafts = remember { mutableStateOf<List<StandaloneRejectedDraft>>(emptyList()) }
    val pending = remember { mutableStateOf<StandaloneCircuitAttempt?>(null) }
    // Incremented after every send, which reruns the loading effect.
    val refresh = remember { mutableIntStateOf(0) }
    // Opens the revision route at start only for a positive reviseDocumentId, and is reset
    // whenever that id changes.
    val revisionOpen = remember(reviseDocumentId) { mutableStateOf(reviseDocumentId > 0L) }
    val restored = remember { mutableStateOf<StandaloneRestoredRejectedCircuit?>(null) }
    val fresh = remember { mutableStateOf<StandaloneRevisionSnapshot?>(null) }
    val linked = remember { mutableStateOf<StandaloneCircuitAttempt?>(null) }
    val actorRole = if (company.isOwner) StandaloneRevisionActorRole.OWNER else StandaloneRevisionActorRole.DRIVER
    // A driver's new version or correction is limited to the journeys assigned to them.
    val driverMembershipId = company.membershipId.takeIf { actorRole == StandaloneRevisionActorRole.DRIVER }

    // All four loads share one runCatching. The first failure stops the rest, keeps the values
    // already set, and shows its message.
    LaunchedEffect(company.companyId, refresh.intValue) {
        runCatching {
            withContext(Dispatchers.IO) {
                available.value = checkStandaloneCircuitAvailable(api, token, company)
                receipts.value = acceptedStore.listUnseen(accountId, company.companyId, company.membershipId)
                // Only the second element of each stored pair is kept as the draft shown in the
                // list.
                drafts.value = rejectedStore.listOpen(accountId, company.companyId, company.membershipId).map { it.second }
                pending.value = loadCircuitAttempt(journal, accountId, company)
            }
        }.onFailure { message.value = it.message ?: "No se pudo consultar los circuitos." }
    }

    // busy disables every button while the coroutine runs. It is cleared only after the editors
    // are closed and the result is handled.
    fun send(attempt: StandaloneCircuitAttempt) = scope.launch {
        busy.value = true
        // gate is handed to the send helper. On failure, a text it holds is shown instead of the
        // exception's own message.
        val gate = Ref.ObjectRef<String?>()
        runCatching {
            withContext(Dispatchers.IO) {
                // The recovered draft, if any, is wrapped in a fresh Ref on each call, and the
                // helper receives it through that Ref.
                standaloneCircuitLauncherSendResult(Ref.ObjectRef<StandaloneRejectedDraft?>().apply { element = recovering.value }, rejectedStore, accountId, company, journal, attempt, api, token, gate)
            }
        }.onSuccess { result ->
            if (result.opt("ok") == true) {
                // Reached only when opt("ok") is the Boolean true. A missing key or any other
                // value falls to the refusal branch.
                message.value = "Hoja de circuito emitida."
                onDocument(parseDocument(result.getJSONObject("document")), "")
            } else {
                // Any non-ok result is treated as a refusal: the server's message is shown and the
                // user is told it was kept as a draft.
                message.value = "${result.optString("message")} Se guarda como borrador para corregirlo."
            }
        }.onFailure { message.value = gate.element ?: (it.message ?: "No se pudo enviar; el envío queda pendiente.") }
        // Whatever the outcome, the editors close: a refusal is listed as a draft, a failure as the pending sending.
        recovering.value = null; restored.value = null; linked.value = null; revisionOpen.value = false
        busy.value = false
        // Bumping the counter makes the effect reload, so a new draft, receipt or pending sending
        // appears in the lists.
        refresh.intValue += 1
    }

    // Both states are read once per composition, so the null checks below and the lambdas that use
    // them see the same values.
    val circuit = restored.value
    val link = linked.value
    // A null availability still lets the revision route open; only a known false blocks it.
    if (available.value != false && revisionOpen.value) {
        // The new version is sent as snapshot.documentVersion + 1, with journeys limited to
        // driverMembershipId when the actor is a driver.
        StandaloneCircuitRevisionRoute(company.companyId, reviseDocumentId, 0L, drivers, savedVehicles, actorRole, company.membershipId, busy.value,
            loadDetail = { companyId, documentId -> api.standaloneCircuitDetail(token, companyId, documentId) },
            onCancel = circuitContentCloseRoute1(reviseDocumentId, onClose, revisionOpen)) { snapshot, form, why ->
            send(StandaloneCircuitAttempt.fromFrozen(accountId, company.companyId, company.membershipId,
                prepareStandaloneRevision(snapshot, form, why, 222, driverMembershipId = driverMembershipId), snapshot.documentVersion + 1))
        }
    } else if (link != null) {
        // A linked correction is resent unchanged. Going back clears both linked and recovering,
        // which returns to the form page.
        StandaloneRecoveredCircuitPending(busy.value, onBack = { linked.value = null; recovering.value = null }) { send(link) }
    } else if (circuit != null) {
        // The corrected draft goes through rejectedStore.claimResume before sending, and fresh
        // supplies the sheet in force when the draft replaced one.
        StandaloneRecoveredCircuitEditor(circuit, fresh.value, drivers, savedVehicles, actorRole, company.membershipId, busy.value,
            onCancel = { restored.value = null; recovering.value = null }) { draft, form, why ->
            send(rejectedStore.claimResume(draft.source, prepareRecoveredCircuit(draft, form, why, 222, fresh = fresh.value, driverMembershipId = driverMembershipId)))
        }
    } else ScrollablePage {
        PageHeader("Circuito sin servicios", "Una hoja DeCA para un circuito de varios días")
        if (message.value.isNotBlank()) Text(message.value, color = brandNavy, modifier = Modifier.padding(bottom = 8.dp))
        // With no subscription, the page stops after the header and message, so neither the lists
        // nor the form are shown.
        if (available.value == false) {
            Text("Los circuitos sin servicios necesitan una suscripción activa.", color = MaterialTheme.colorScheme.error)
            return@ScrollablePage
        }
        // The same attempt object is resent, so its stored body and request id are reused rather
        // than rebuilt.
        pending.value?.let { attempt ->
            SectionCard(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                Text("Hay un envío pendiente de confirmar.", fontWeight = FontWeight.SemiBold)
                Button(onClick = { send(attempt) }, enabled = !busy.value) { Text("Reenviar el mismo envío") }
            }
        }
        receipts.value.forEach { (path, receipt) ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The name shown is read back from the accepted attempt's request body.
                Text("Hoja aceptada: ${receipt.attempt.body().optString("circuit_name")}", modifier = Modifier.padding(top = 12.dp))
                TextButton(onClick = {
                    scope.launch {
                        // The receipt's path, the receipts state, message and busy are all passed
                        // in, so the helper can update the list and the flags itself.
                        showAcceptedCircuit(receipt, onDocument, {}, rejectedStore, accountId, company, acceptedStore, path, receipts, message, busy)
                    }
                }, enabled = !busy.value) { Text("Ver hoja") }
            }
        }
        drafts.value.forEach { draft ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Rechazado: ${draft.message}", color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f).padding(top = 12.dp))
                TextButton(onClick = {
                    // A draft whose correction was already linked is checked again as it is; otherwise it opens in the
                    // editor, a refused new version with the sheet it replaces as it stands now.
                    scope.launch {
                        runCatching {
                            withContext(Dispatchers.IO) {
                                // A stored resume means the correction was already linked. Only
                                // when there is none is the circuit restored for editing.
                                val resume = rejectedStore.loadResume(draft)
                                val recovered = if (resume == null) restoreRejectedCircuit(draft) else null
                                // The live sheet is fetched only for a restored draft that has a
                                // priorDocumentId; otherwise live stays null.
                                val live = recovered?.priorDocumentId?.let {
                                    parseStandaloneRevisionDetail(api.standaloneCircuitDetail(token, company.companyId, it), company.companyId, it)
                                }
                                Triple(resume, recovered, live)
                            }
                        }.onSuccess { (resume, recovered, live) ->
                            recovering.value = draft; fresh.value = live; linked.value = resume; restored.value = recovered
                        }.onFailure { message.value = it.message ?: "No se pudo recuperar el borrador." }
                    }
                }, enabled = !busy.value) { Text("Recuperar y corregir") }
            }
        }
        SectionCard(Modifier.fillMaxWidth()) {
            PremiumTextField(name.value, { name.value = it }, "Nombre del circuito")
            ServiceDateField(start.value, { start.value = it }, "Primer día")
            ServiceDateField(end.value, { end.value = it }, "Último día")
            PremiumTextField(contractorName.value, { contractorName.value = it }, "Contratante")
            PremiumTextField(contractorTaxId.value, { contractorTaxId.value = it }, "CIF/NIF del contratante")
            SimplePicker("Conductor", drivers.filter { it.active }, driver.value, { it.driverName }, { driver.value = it })
            PremiumTextField(commonPlate.value, ChangePlateHandler(byDate, plateExceptions, commonPlate), "Matrícula de todos los días")
            // The button builds every day from start to end inclusive, capped at 31 days, and a
            // parse failure yields an empty list. An end before the start also gives no days and
            // the warning. Days already present keep their entries, new days take the common
            // plate, and days outside the range are removed.
            OutlinedButton(onClick = {
                val days = runCatching { generateSequence(LocalDate.parse(start.value)) { it.plusDays(1) }.takeWhile { !it.isAfter(LocalDate.parse(end.value)) }.take(31).toList() }.getOrDefault(emptyList())
                if (days.isEmpty()) message.value = "Revisa el primer y el último día."
                days.forEach { day -> byDate.getOrPut(day.toString()) { StandaloneCircuitJourneyDraft(date = day.toString(), vehiclePlate = commonPlate.value) } }
                byDate.keys.filter { key -> days.none { it.toString() == key } }.forEach { byDate.remove(it) }
            }, enabled = !busy.value) { Text("Preparar las jornadas") }
            // Days are shown in date order because the keys are ISO strings.
            byDate.keys.sorted().forEach { day ->
                val journey = byDate.getValue(day)
                Text(day, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PremiumTextField(journey.origin, { byDate[day] = byDate.getValue(day).copy(origin = it) }, "Origen", Modifier.weight(1f))
                    PremiumTextField(journey.destination, { byDate[day] = byDate.getValue(day).copy(destination = it) }, "Destino", Modifier.weight(1f))
                    PremiumTextField(journey.vehiclePlate, {
                        // Editing a day's plate marks that day as an exception so later
                        // common-plate changes skip it, and the membership check prevents
                        // duplicates.
                        byDate[day] = byDate.getValue(day).copy(vehiclePlate = it.uppercase())
                        if (day !in plateExceptions) plateExceptions += day
                    }, "Matrícula", Modifier.weight(1f))
                }
            }
            // A driver and at least one prepared day are required. Every journey gets the chosen
            // driver's membershipId, and the service type, empty detail and operation scope are
            // fixed.
            Button(onClick = {
                val chosen = driver.value
                if (chosen == null || byDate.isEmpty()) {
                    message.value = "Elige el conductor y prepara las jornadas."
                    return@Button
                }
                val draft = StandaloneCircuitDraft(name.value, start.value, end.value, contractorName.value, contractorTaxId.value, "discrecional", "",
                    byDate.keys.sorted().map { byDate.getValue(it).copy(driverMembershipId = chosen.membershipId) }, "mainland_balearics")
                runCatching {
                    // standaloneCircuitBody throws when validation fails, so the failure branch
                    // shows that message and nothing is sent.
                    StandaloneCircuitAttempt.fromFrozen(accountId, company.companyId, company.membershipId, standaloneCircuitBody(company.companyId, draft))
                }.onSuccess { send(it) }.onFailure { message.value = it.message ?: "Revisa el circuito antes de enviarlo." }
            }, enabled = !busy.value && pending.value == null) { Text("Emitir la hoja del circuito") }
        }
    }
}
