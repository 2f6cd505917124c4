/*
 * Hosts the goods workspace for one account: from the session's owned companies it resolves one
 * company, loads that company's drivers, vehicles, trailers, documents and billing catalog, and
 * shows one screen at a time beside a sidebar. All state lives in remembered holders in
 * MercanciasWorkspace and is passed down as MutableState objects, so sub-screens and the shared
 * action helpers write busy, message, error and reloadKey directly. Bumping reloadKey makes the
 * loading effect run again. Screens other than the company panel open only under an active
 * subscription whose plan allows them. Fleet edits go through a generic text-field dialog whose
 * fields and results are matched by position.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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

import es.rentatec.decatransportes.api.PcBillingCatalog
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckDefaults
import es.rentatec.decatransportes.model.TruckDocument
import es.rentatec.decatransportes.model.TruckDriver
import es.rentatec.decatransportes.model.TruckSession
import es.rentatec.decatransportes.model.TruckTrailer
import es.rentatec.decatransportes.model.TruckVehicle
import es.rentatec.decatransportes.model.toDefaults
import es.rentatec.decatransportes.util.DesktopCloseCoordinator
import es.rentatec.decatransportes.util.DesktopFiles

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Screens of the goods workspace, in sidebar order; "company" always opens. */
private val MercanciasScreens = listOf(
    "documents" to "Documentos DeCA",
    "new" to "Nuevo DeCA",
    "drivers" to "Camioneros",
    "fleet" to "Vehículos y remolques",
    "company" to "Empresa y suscripción",
)

/**
 * Goods workspace: company picker, company panel, documents, the DeCA form, drivers and fleet.
 * Only companies the account owns are managed here.
 */
@Composable
fun MercanciasWorkspace(session: TruckSession, onLogout: () -> Unit) {
    // Remembered so the same client serves every recomposition and every coroutine launched from
    // this workspace.
    val api = remember { TruckApiClient() }
    val token = session.token.orEmpty()
    val scope = rememberCoroutineScope()
    // Only owned companies are kept. The list is remembered without a key, so it is built once
    // from the session and afterwards replaced only by the helpers that receive this holder, such
    // as acceptTerms and the subscription refresh.
    val companies = remember { mutableStateOf(session.companies.filter { it.isOwner }) }
    // 0L stands for no selection when the account owns no company; company below then resolves to
    // null.
    val selectedCompanyId = remember { mutableStateOf(companies.value.firstOrNull()?.companyId ?: 0L) }
    // Falls back to the first company when the selected id is no longer in the list, so company is
    // null only when the list is empty.
    val company = companies.value.firstOrNull { it.companyId == selectedCompanyId.value } ?: companies.value.firstOrNull()
    // The screen requested, not necessarily the one shown: opens() decides that later, so this may
    // name a screen the plan does not allow and still be kept for when it does.
    val screen = remember { mutableStateOf("documents") }
    // Set while an action runs. It disables most buttons and logout, shows the progress bar, and
    // makes the window close handler refuse to exit.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val error = remember { mutableStateOf(false) }
    // Incrementing this counter restarts the loading effect below. The drivers, fleet and
    // subscription helpers receive it so they can force a reload after changing data.
    val reloadKey = remember { mutableIntStateOf(0) }
    val drivers = remember { mutableStateOf(emptyList<TruckDriver>()) }
    val vehicles = remember { mutableStateOf(emptyList<TruckVehicle>()) }
    val trailers = remember { mutableStateOf(emptyList<TruckTrailer>()) }
    val documents = remember { mutableStateOf(emptyList<TruckDocument>()) }
    // draft (repeat) and revision (rectify) are set one at a time by the list callbacks. Both are
    // cleared when switching company, opening a blank form or cancelling the form.
    val draft = remember { mutableStateOf<TruckDocument?>(null) }
    val revision = remember { mutableStateOf<TruckDocument?>(null) }
    // Set by a list item's QR button and consumed by the effect near the end, which clears it
    // again.
    val qrDoc = remember { mutableStateOf<TruckDocument?>(null) }
    val secureTitle = remember { mutableStateOf("") }
    // A non-blank URL shows SecurePaymentDialog at the end; clearing it hides the dialog.
    val secureUrl = remember { mutableStateOf("") }
    // Pairs a company id with the defaults built from the last request submitted for it, so they
    // are reused only for that same company.
    val lastDefaults = remember { mutableStateOf<Pair<Long, TruckDefaults>?>(null) }
    // Stays null when the catalog call fails, because the failure is turned into null by
    // getOrNull.
    val catalog = remember { mutableStateOf<PcBillingCatalog?>(null) }

    // Keyed on Unit, so the close handler is installed once. It reads busy.value when a close is
    // requested, not when it is installed. MercanciasWorkspaceDisposable() is the block's last
    // expression and so supplies the disposal result.
    DisposableEffect(Unit) {
        DesktopCloseCoordinator.handler = { exit, onBlocked ->
            if (busy.value) onBlocked("Espera a que termine la operación en curso.") else exit()
        }
        MercanciasWorkspaceDisposable()
    }
    // Runs again whenever the resolved company or the reload counter changes, and cancels any run
    // still in progress when it does.
    LaunchedEffect(company?.companyId, reloadKey.intValue) {
        if (company == null) return@LaunchedEffect
        // On failure the four lists keep whatever they held before and only the banner is set. The
        // catalog request below runs in either case.
        runCatching { withContext(Dispatchers.IO) { loadTruckDataBundle(api, token, company) } }
            .onSuccess { bundle ->
                drivers.value = bundle.drivers
                vehicles.value = bundle.vehicles
                trailers.value = bundle.trailers
                documents.value = bundle.documents
            }
            .onFailure { showMessage(message, error, it.message ?: "No se pudieron cargar los datos.", true) }
        // The plans on offer; without them the panel offers no purchase.
        catalog.value = runCatching { withContext(Dispatchers.IO) { api.billingCatalog(token, company.companyId) } }.getOrNull()
    }

    // The Solo DeCa plans open their checkout in the secure payment window, as the full plan's do.
    fun checkout(plan: String) = scope.launch {
        // Captures the company resolved at the composition that created this closure. With no
        // company nothing happens, and busy is not touched.
        val target = company ?: return@launch
        busy.value = true
        // A successful result sets the URL, which opens the secure payment dialog below. busy is
        // reset after both success and failure.
        runCatching { withContext(Dispatchers.IO) { checkoutUrl(api, token, target, plan) } }
            .onSuccess { secureTitle.value = "Activar suscripción"; secureUrl.value = it }
            .onFailure { showMessage(message, error, it.message ?: "No se pudo abrir el pago.", true) }
        busy.value = false
    }

    // Navy header, optional progress bar and banner, then either the no-company notice or the
    // sidebar with the content area.
    Column(Modifier.fillMaxSize().background(appBackground)) {
        Row(
            Modifier.fillMaxWidth().background(brandNavy).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("DeCa Mercancías", color = Color.White, fontWeight = FontWeight.Bold)
            // The picker appears only when there is at least one company. Selecting clears the
            // banner and both form sources, so a repeat or revision of one company's document is
            // not carried into another company's form. The requested screen is kept.
            if (companies.value.isNotEmpty()) {
                MercanciasCompanyPicker(companies.value, company) {
                    selectedCompanyId.value = it.companyId
                    message.value = ""
                    draft.value = null
                    revision.value = null
                }
            }
            Box(Modifier.weight(1f))
            Text(session.account.email, color = Color.White)
            TextButton(onClick = onLogout, enabled = !busy.value) { Text("Cerrar sesión", color = Color.White) }
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The banner shows while message is non-blank. error picks the red or green colours, and
        // Cerrar clears only the text, not the flag.
        if (message.value.isNotBlank()) {
            Row(
                Modifier.fillMaxWidth()
                    .background(if (error.value) softRed else softGreen)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(message.value, Modifier.weight(1f), color = if (error.value) alertRed else VultorGreen)
                TextButton(onClick = { message.value = "" }) { Text("Cerrar") }
            }
        }
        // Reached only when the account owns no company.
        if (company == null) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Esta cuenta no administra ninguna empresa de mercancías.", style = MaterialTheme.typography.titleMedium)
                OutlinedButton(onClick = { DesktopFiles.openUrl(TruckApiClient.SUPPORT_WHATSAPP_URL) }) { Text("Pedir ayuda por WhatsApp") }
            }
        } else {
        // The plan's access drives both opens() and the permission flags handed to the screens
        // (documentsCreate, documentResourcesManage, tier).
        val access = company.access
        // Without an active subscription only the company panel opens, where the subscription is
        // activated (as in Viajeros); with one, what the plan allows. Any other screen falls back to it.
        fun opens(key: String) = key == "company" || company.subscriptionActive && access.allows(key)
        // && binds tighter than ||, so company always opens. Example: with no active subscription
        // and screen.value = "documents", opens returns false and the panel is shown. screen.value
        // stays "documents", and that screen comes back once the subscription is active and the
        // plan allows it.
        val current = screen.value.takeIf(::opens) ?: "company"
        Row(Modifier.fillMaxSize()) {
            Column(
                Modifier.width(220.dp).fillMaxHeight().background(Color.White).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Disabled entries stay listed with a subscription note. Bold marks the screen
                // actually shown, which may differ from the one requested.
                MercanciasScreens.forEach { (key, label) ->
                    val allowed = opens(key)
                    // Choosing Nuevo DeCA from the sidebar clears draft and revision, so the form
                    // starts empty rather than from a document picked earlier.
                    TextButton(
                        onClick = {
                            if (key == "new") { draft.value = null; revision.value = null }
                            screen.value = key
                        },
                        enabled = allowed,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            if (allowed) label else "$label (suscripción)",
                            Modifier.fillMaxWidth(),
                            fontWeight = if (key == current) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight().padding(16.dp)) {
                // else covers "company", the only other value opens() lets through. For "new", the
                // form takes the defaults remembered for this company's last submission, otherwise
                // company.defaults. Example: submit for company 7 and switch to 9, and company 9's
                // own defaults apply; go back to 7 and the submitted values apply. Its source
                // prefers revision over draft.
                when (current) {
                    "documents" -> MercanciasDocuments(
                        documents = documents.value,
                        canCreate = access.documentsCreate,
                        busy = busy.value,
                        qrDoc = qrDoc,
                        onPdf = { doc ->
                            scope.launch {
                                // busy covers the whole PDF opening, including its failure path.
                                busy.value = true
                                runCatching { openDecaPdf(doc) }
                                    .onFailure { showMessage(message, error, it.message ?: "No se pudo abrir el PDF.", true) }
                                busy.value = false
                            }
                        },
                        onRepeat = { doc -> draft.value = doc; revision.value = null; screen.value = "new" },
                        onRevision = { doc -> revision.value = doc; draft.value = null; screen.value = "new" },
                        onLoadMore = {
                            scope.launch {
                                busy.value = true
                                // The size before loading decides the outcome. If
                                // loadMoreDecaDocuments leaves the list the same length, the user
                                // is told there is nothing more, and the call passes no error
                                // flag.
                                val before = documents.value.size
                                runCatching { loadMoreDecaDocuments(api, token, company, documents) }
                                    .onSuccess { if (documents.value.size == before) showMessage(message, error, "No hay más documentos.") }
                                    .onFailure { showMessage(message, error, it.message ?: "No se pudieron cargar más documentos.", true) }
                                busy.value = false
                            }
                        }
                    )
                    "new" -> TruckDocumentForm(
                        company = company,
                        defaults = lastDefaults.value?.takeIf { it.first == company.companyId }?.second ?: company.defaults,
                        drivers = drivers.value,
                        vehicles = vehicles.value,
                        trailers = trailers.value,
                        source = revision.value ?: draft.value,
                        revision = revision.value,
                        busy = busy.value,
                        canAddResources = access.documentResourcesManage,
                        onAddResource = { kind, plate, type, auth ->
                            scope.launch {
                                busy.value = true
                                // A fresh holder seeded with kind on each call, handed to
                                // saveResource together with the vehicle and trailer lists it may
                                // update.
                                val resourceKind = mutableStateOf<String?>(kind)
                                // Success only clears the error flag and leaves message alone,
                                // since saveResource also receives it.
                                runCatching { saveResource(api, token, company, kind, vehicles, trailers, plate, type, auth, resourceKind, message) }
                                    .onSuccess { error.value = false }
                                    .onFailure { showMessage(message, error, it.message ?: "No se pudo añadir la matrícula.", true) }
                                busy.value = false
                            }
                        },
                        onSubmit = { request ->
                            lastDefaults.value = company.companyId to request.toDefaults()
                            scope.launch {
                                // lastDefaults was set before launching, so the defaults are kept
                                // even if creation fails. createTruckDocument receives busy, the
                                // list and the navigation state itself. error.value, as left after
                                // it returns, decides the step below.
                                createTruckDocument(busy, api, token, request, documents, message, error, draft, revision, screen)
                                // The replaced sheet stays in the list, no longer current.
                                if (!error.value && request.replacesDocumentId > 0L) {
                                    // Only the replaced entry is copied with isCurrent = false;
                                    // all others are kept as they are. Example: a revision with
                                    // replacesDocumentId = 12 turns entry 12 into Sustituida,
                                    // which also hides its Rectificar button.
                                    documents.value = documents.value.map { if (it.id == request.replacesDocumentId) it.copy(isCurrent = false) else it }
                                }
                            }
                        },
                        onCancel = { draft.value = null; revision.value = null; screen.value = "documents" }
                    )
                    "drivers" -> MercanciasDrivers(api, token, company, drivers.value, busy, message, error, reloadKey)
                    "fleet" -> MercanciasFleet(api, token, company, vehicles.value, trailers.value, busy, message, error, reloadKey)
                    else -> CompanyPanel(
                        legalName = company.legalName,
                        taxId = company.taxId,
                        subscriptionActive = company.subscriptionActive,
                        subscriptionStatus = company.subscriptionStatus,
                        legalOk = company.legalOk,
                        extra = listOf(
                            "Dirección" to listOf(company.companyAddress, company.companyPostalCode, company.companyCity).filter { it.isNotBlank() }.joinToString(", "),
                            "Autorización de transporte" to company.transportAuthorization,
                        ),
                        onAcceptLegal = if (company.legalOk) null else ({ scope.launch { acceptTerms(busy, api, token, company, companies, message, error) } }),
                        onCheckoutMonthly = { scope.launch { activateSubscriptionAction(busy, api, token, company, secureTitle, secureUrl, message, error) } },
                        onCheckoutYearly = { scope.launch { activateYearlySubscription(busy, api, token, company, secureTitle, secureUrl, message, error) } },
                        onCheckoutDecaMonthly = { checkout("deca_monthly") },
                        onCheckoutDecaYearly = { checkout("deca_yearly") },
                        onManageBilling = { scope.launch { openBillingPortalAction(busy, api, token, company, secureTitle, secureUrl, message, error) } },
                        onRefreshSubscription = {
                            scope.launch { RefreshCompanySubscription(busy, api, token, company, companies, message, error, reloadKey).run() }
                        },
                        catalog = catalog.value,
                        subscriptionTier = access.tier,
                        additionalFeatures = emptyList(),
                    )
                }
            }
        }
        }
    }
    // The QR is saved as an image and opened; checkout and the billing portal open in the secure
    // payment window, and its return refreshes the subscription.
    LaunchedEffect(qrDoc.value) {
        // Clearing the state at once lets the same document be requested again. It also changes
        // this effect's key, which cancels this run, so the work is launched in the workspace
        // scope to outlive that cancellation.
        val doc = qrDoc.value ?: return@LaunchedEffect
        qrDoc.value = null
        scope.launch {
            // The file name carries the document id and version, so each version of a document
            // gets its own image.
            runCatching { withContext(Dispatchers.IO) { DesktopFiles.openFile(DesktopFiles.saveQrPng(doc.pdfUrl, "DeCa-Mercancias-QR-${doc.id}-v${doc.version}")) } }
                .onFailure { showMessage(message, error, it.message ?: "No se pudo mostrar el QR.", true) }
        }
    }
    // Dismissing only clears the URL. The completion callback also clears it and then refreshes
    // the subscription of the company resolved at that moment.
    secureUrl.value.takeIf { it.isNotBlank() }?.let { url ->
        SecurePaymentDialog(url, onDismiss = { secureUrl.value = "" }) {
            secureUrl.value = ""
            company?.let { scope.launch { RefreshCompanySubscription(busy, api, token, it, companies, message, error, reloadKey).run() } }
        }
    }
}

/**
 * The button is disabled when there is a single company, as there is nothing else to pick. A blank
 * legal name shows as Empresa.
 */
@Composable
private fun MercanciasCompanyPicker(
    companies: List<TruckCompanyAccess>,
    selected: TruckCompanyAccess?,
    onSelect: (TruckCompanyAccess) -> Unit
) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, enabled = companies.size > 1) {
            Text(selected?.legalName?.ifBlank { "Empresa" } ?: "Empresa", color = Color.White)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            companies.forEach { company ->
                DropdownMenuItem(
                    text = { Text("${company.legalName.ifBlank { "Empresa" }} · ${company.taxId}") },
                    onClick = { open = false; onSelect(company) }
                )
            }
        }
    }
}

@Composable
internal fun MercanciasCard(title: String, content: @Composable () -> Unit) {
    SectionCard(Modifier.fillMaxWidth()) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * The fixed 200 dp label column lines the values up; a blank value shows as a dash.
 */
@Composable
internal fun MercanciasKeyValue(label: String, value: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("$label:", Modifier.width(200.dp), color = textMuted)
        Text(value.ifBlank { "—" })
    }
}

/**
 * Shows a heading, an empty notice, one entry per document through TruckDocumentItem, then Cargar
 * más, which is always listed and disabled only while busy.
 */
@Composable
private fun MercanciasDocuments(
    documents: List<TruckDocument>,
    canCreate: Boolean,
    busy: Boolean,
    qrDoc: MutableState<TruckDocument?>,
    onPdf: (TruckDocument) -> Unit,
    onRepeat: (TruckDocument) -> Unit,
    onRevision: (TruckDocument) -> Unit,
    onLoadMore: () -> Unit
) {
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text("Documentos DeCA", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
        if (documents.isEmpty()) item { Text("Todavía no hay documentos.") }
        TruckDocumentItem(documents, onPdf, onRepeat, canCreate, onRevision, qrDoc)
        item { OutlinedButton(onClick = onLoadMore, enabled = !busy) { Text("Cargar más") } }
    }
}

/**
 * Shows the add form, then one card per driver with block or activate, invite regeneration and
 * rename. Each action runs in this composable's own coroutine scope.
 */
@Composable
private fun MercanciasDrivers(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    drivers: List<TruckDriver>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    reloadKey: androidx.compose.runtime.MutableIntState
) {
    val scope = rememberCoroutineScope()
    // What was typed belongs to the company it was typed for.
    var name by remember(company.companyId) { mutableStateOf("") }
    var email by remember(company.companyId) { mutableStateOf("") }
    // The driver being renamed; non-null shows the dialog at the end. Unlike the typed fields, it
    // is not keyed on the company.
    val editing = remember { mutableStateOf<TruckDriver?>(null) }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            MercanciasCard("Añadir camionero") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(name, { name = it }, label = { Text("Nombre") }, singleLine = true, modifier = Modifier.weight(1f))
                    OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.weight(1f))
                    Button(
                        onClick = {
                            scope.launch {
                                // Name and email are sent trimmed. The fields are emptied only
                                // when the error flag is false after the call, so a failed add
                                // keeps what was typed.
                                addDriverAndReload(busy, api, token, company, name.trim(), email.trim(), message, error, reloadKey)
                                if (!error.value) { name = ""; email = "" }
                            }
                        },
                        enabled = !busy.value
                    ) { Text("Añadir") }
                }
            }
        }
        if (drivers.isEmpty()) item { Text("Todavía no hay camioneros.") }
        // membershipId is the lazy key, so it must be unique within the list; Compose rejects
        // duplicate keys.
        items(drivers, key = { it.membershipId }) { driver ->
            MercanciasCard(driver.driverName.ifBlank { driver.email }) {
                MercanciasKeyValue("Email", driver.email)
                MercanciasKeyValue("DNI", driver.dni)
                MercanciasKeyValue("Teléfono", driver.phone)
                MercanciasKeyValue("Estado", if (driver.active) "Activo" else "Bloqueado")
                // Only the pending branch takes the expiry suffix. With a blank expiry it reads
                // just Invitación pendiente.
                MercanciasKeyValue(
                    "Acceso",
                    if (driver.accessReady) "Listo" else "Invitación pendiente" + driver.inviteExpiresAt.takeIf { it.isNotBlank() }?.let { " (caduca $it)" }.orEmpty()
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { scope.launch { toggleDriverActive(busy, api, token, company, driver, message, error, reloadKey) } },
                        enabled = !busy.value
                    ) { Text(if (driver.active) "Bloquear" else "Activar") }
                    OutlinedButton(
                        onClick = { scope.launch { regenerateDriverInvite(busy, api, token, company, driver, message, error) } },
                        enabled = !busy.value
                    ) { Text("Regenerar invitación") }
                    TextButton(onClick = { editing.value = driver }, enabled = !busy.value) { Text("Editar nombre") }
                }
            }
        }
    }
    // newName is reset per driver by keying on membershipId. Guardar closes the dialog before
    // launching the update, which sends the trimmed name.
    editing.value?.let { driver ->
        var newName by remember(driver.membershipId) { mutableStateOf(driver.driverName) }
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text("Editar camionero") },
            text = { OutlinedTextField(newName, { newName = it }, label = { Text("Nombre") }, singleLine = true) },
            confirmButton = {
                Button(onClick = {
                    editing.value = null
                    scope.launch { updateDriverAndReload(busy, api, token, company, driver, newName.trim(), message, error, reloadKey) }
                }) { Text("Guardar") }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text("Cancelar") } }
        )
    }
}

/**
 * Lists vehicles, then active trailers, then blocked trailers under their own heading. Add and
 * edit dialogs for both share ResourceDialog.
 */
@Composable
private fun MercanciasFleet(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    vehicles: List<TruckVehicle>,
    trailers: List<TruckTrailer>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    reloadKey: androidx.compose.runtime.MutableIntState
) {
    val scope = rememberCoroutineScope()
    // Holds null (closed), NEW_RESOURCE (adding) or the resource being edited, hence Any?. The
    // dialog tells adding from editing with an as? cast.
    val editVehicle = remember { mutableStateOf<Any?>(null) }
    val editTrailer = remember { mutableStateOf<Any?>(null) }
    // The casts assume each item list passes its own resource type. Each call returns at once; the
    // change runs in this scope with busy, message and reloadKey passed along.
    val onToggleVehicle: (Any?) -> Any? = { v ->
        scope.launch { changeVehicleAction(busy, api, token, company, v as TruckVehicle, message, error, reloadKey) }
    }
    val onToggleTrailer: (Any?) -> Any? = { t ->
        scope.launch { TrailerChange(busy, api, token, company, t as TruckTrailer, message, error, reloadKey).run() }
    }
    // Split by the active flag so blocked trailers are listed after their own heading. The empty
    // notice below looks at the whole list.
    val activeTrailers = trailers.filter { it.active }
    val blockedTrailers = trailers.filterNot { it.active }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Vehículos", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Button(onClick = { editVehicle.value = NEW_RESOURCE }, enabled = !busy.value) { Text("Añadir vehículo") }
            }
        }
        if (vehicles.isEmpty()) item { Text("Todavía no hay vehículos.") }
        items(vehicles.size, key = { vehicles[it].id }) { FleetVehicleItemContent(vehicles, onToggleVehicle, busy.value, editVehicle).invoke(this, it) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Remolques", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Button(onClick = { editTrailer.value = NEW_RESOURCE }, enabled = !busy.value) { Text("Añadir remolque") }
            }
        }
        if (trailers.isEmpty()) item { Text("Todavía no hay remolques.") }
        // Keys carry a "t" or "b" prefix per group, because every key in one LazyColumn must be
        // unique.
        items(activeTrailers.size, key = { "t" + activeTrailers[it].id }) { FleetTrailerItemContent(activeTrailers, onToggleTrailer, busy.value, editTrailer).invoke(this, it) }
        if (blockedTrailers.isNotEmpty()) item { Text("Remolques bloqueados", style = MaterialTheme.typography.titleMedium) }
        items(
            blockedTrailers.size,
            key = FleetTrailerAltItemKey({ "b" + (it as TruckTrailer).id }, blockedTrailers),
            contentType = FleetTrailerAltItemContentType(FleetTrailerAltItemDefaultKey, blockedTrailers)
        ) { FleetTrailerAltItemContent(blockedTrailers, onToggleTrailer, busy.value, editTrailer).invoke(this, it) }
    }
    // The four values come back in the order of fields and are destructured by position, so
    // labels, initial values and names must stay aligned.
    editVehicle.value?.let { target ->
        val vehicle = target as? TruckVehicle
        ResourceDialog(
            title = if (vehicle == null) "Añadir vehículo" else "Editar vehículo",
            fields = listOf("Matrícula tractora", "Tipo de vehículo", "Autorización de transporte", "Notas"),
            initial = listOf(vehicle?.tractorPlate.orEmpty(), vehicle?.vehicleType.orEmpty(), vehicle?.transportAuthorization.orEmpty(), vehicle?.notes.orEmpty()),
            onDismiss = { editVehicle.value = null }
        ) { (plate, type, auth, notes) ->
            editVehicle.value = null
            // A null cast result means the NEW_RESOURCE marker, so a vehicle is added; otherwise
            // that vehicle is updated.
            scope.launch {
                if (vehicle == null) MercanciasWorkspaceAddVehicle(busy, api, token, company, plate, type, auth, notes, message, error, reloadKey).run()
                else MercanciasWorkspaceUpdateVehicle(busy, api, token, company, vehicle, plate, type, auth, notes, message, error, reloadKey).run()
            }
        }
    }
    // Same pattern as vehicles, with three positional fields: plate, type and notes.
    editTrailer.value?.let { target ->
        val trailer = target as? TruckTrailer
        ResourceDialog(
            title = if (trailer == null) "Añadir remolque" else "Editar remolque",
            fields = listOf("Matrícula del remolque", "Tipo de remolque", "Notas"),
            initial = listOf(trailer?.trailerPlate.orEmpty(), trailer?.trailerType.orEmpty(), trailer?.notes.orEmpty()),
            onDismiss = { editTrailer.value = null }
        ) { (plate, type, notes) ->
            editTrailer.value = null
            scope.launch {
                if (trailer == null) addTrailerAction(busy, api, token, company, plate, type, notes, message, error, reloadKey)
                else updateTrailer(busy, api, token, company, trailer, plate, type, notes, message, error, reloadKey)
            }
        }
    }
}

/** Marks the add dialog open in the edit states, which otherwise hold the vehicle or trailer. */
private object NEW_RESOURCE

/**
 * values is rebuilt whenever initial changes by equality, which resets what was typed. fields are
 * indexed into values, so fields must not outnumber initial. Guardar passes every value trimmed.
 */
@Composable
private fun ResourceDialog(
    title: String,
    fields: List<String>,
    initial: List<String>,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit
) {
    val values = remember(initial) { initial.map { mutableStateOf(it) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                fields.forEachIndexed { i, label ->
                    OutlinedTextField(values[i].value, { values[i].value = it }, label = { Text(label) }, singleLine = true)
                }
            }
        },
        confirmButton = { Button(onClick = { onSave(values.map { it.value.trim() }) }) { Text("Guardar") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
