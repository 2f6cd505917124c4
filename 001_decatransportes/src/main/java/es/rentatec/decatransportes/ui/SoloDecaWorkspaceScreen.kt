package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.CreditStatus
import es.rentatec.decatransportes.api.CreditSyncResult
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.PcBillingCatalog
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.DriverActionResult
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.CreditCheckoutJournal
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.FavoritesStore
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SavedVehicle
import es.rentatec.decatransportes.util.PendingCreditDocument
import es.rentatec.decatransportes.util.creditRejectedDraft
import es.rentatec.decatransportes.util.PendingCreditCheckout
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The plainest workspace of a company on the deca_only plan: its company panel, with the prepaid
 * sheets (balance, packages, the pending purchase to resume, check or change) and the plan offers,
 * its DeCa sheets, the sheet form and the drivers the sheets name. Every purchase goes through
 * billing.php and its answer is shown as it comes; a sheet paid with a prepaid sheet goes through
 * the credit-document journal and its recovery.
 */
@Composable
fun SoloDecaWorkspace(session: SessionPayload, onLogout: () -> Unit) {
    val api = remember { DecaApiClient() }
    val token = session.token.orEmpty()
    // The company as the server last described it; «Refrescar» syncs its plan and reads it again.
    val companies = remember(token) { mutableStateOf(session.companies) }
    val company = companies.value.firstOrNull { it.companyId == session.companies.first().companyId } ?: session.companies.first()
    val accountId = session.account.id
    val scope = rememberCoroutineScope()
    val journal = remember { CreditCheckoutJournal() }
    val screen = remember(token) { mutableStateOf("company") }
    val message = remember(token) { mutableStateOf("") }
    val error = remember(token) { mutableStateOf(false) }
    val legalOk = remember(token) { mutableStateOf(company.legalOk) }
    val creditStatus = remember(token) { mutableStateOf<CreditStatus?>(null) }
    val creditPending = remember(token) { mutableStateOf<PendingCreditCheckout?>(null) }
    val creditBusy = remember(token) { mutableStateOf(false) }
    val creditLoadError = remember(token) { mutableStateOf(false) }
    val secureUrl = remember(token) { mutableStateOf<String?>(null) }
    val secureTitle = remember(token) { mutableStateOf("Pago seguro") }
    // The plans on offer, as billing.php status gives them.
    val catalog = remember(token) { mutableStateOf<PcBillingCatalog?>(null) }
    val documents = remember(token) { mutableStateOf<List<DecaDocument>>(emptyList()) }
    val qrFor = remember(token) { mutableStateOf<DecaDocument?>(null) }
    // The sheet being made: its draft or revision, and the credit-document journal that keeps a
    // prepaid sheet until its outcome is known.
    val creditDocumentJournal = remember { CreditDocumentJournal() }
    val recoveryStatus = remember(token) { mutableStateOf(CreditRecoveryStatus.CHECKING) }
    val recoveryKey = remember(token) { mutableIntStateOf(0) }
    val creditDocumentReady = remember(token) { mutableStateOf(false) }
    val creditDocumentError = remember(token) { mutableStateOf(false) }
    val pendingCreditDocument = remember(token) { mutableStateOf<PendingCreditDocument?>(null) }
    val editingRejectedCredit = remember(token) { mutableStateOf(false) }
    val recoveredCreditReason = remember(token) { mutableStateOf("") }
    val uncertainCreate = remember(token) { mutableStateOf(false) }
    val sessionPlates = remember(token) { mutableStateOf<List<String>>(emptyList()) }
    val draft = remember(token) { mutableStateOf<DecaDocument?>(null) }
    val revision = remember(token) { mutableStateOf<DecaDocument?>(null) }
    val reload = remember(token) { mutableIntStateOf(0) }
    val documentBusy = remember(token) { mutableStateOf(false) }
    val saving = remember(token) { mutableStateOf(false) }
    val checkingCredit = remember(token) { mutableStateOf(false) }
    val drivers = remember(token) { mutableStateOf<List<DriverAccess>>(emptyList()) }
    val savedVehicles = remember(token) { mutableStateOf(FavoritesStore.vehicles(ProductModule.VIAJEROS, company.companyId)) }
    val savedContractors = remember(token) { FavoritesStore.contractors(ProductModule.VIAJEROS, company.companyId) }
    // A company that «Refrescar» finds off the deca_only plan has the full workspace, as
    // ViajerosWorkspace hands a deca_only company to this one.
    if (company.access.tier != "deca_only") {
        ViajerosWorkspace(session.copy(companies = listOf(company) + companies.value.filter { it.companyId != company.companyId }), onLogout)
        return
    }

    // Runs one credit step off the UI thread; a failure (a refused checkout too) is shown as sent.
    fun credit(step: suspend () -> Unit) {
        scope.launch {
            creditBusy.value = true
            try {
                withContext(Dispatchers.IO) { step() }
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                showMessage(message, error, exception.message ?: "No se pudo completar la operación de hojas.", true)
            } finally {
                creditBusy.value = false
            }
        }
    }

    suspend fun reloadCredits() {
        creditLoadError.value = false
        creditPending.value = loadPendingCreditCheckout(journal, accountId, company)
        creditStatus.value = runCatching { creditStatusForCompany(api, token, company) }
            .onFailure { creditLoadError.value = true }.getOrNull()
    }

    // A final state clears the pending purchase; the balance then comes from the answer itself.
    fun applySync(pending: PendingCreditCheckout, result: CreditSyncResult) {
        creditStatus.value = result.status
        if (resolveCreditCheckout(journal, pending, result)) creditPending.value = null
        showMessage(message, error, when (result.state) {
            "paid" -> "Recarga pagada. Hojas disponibles: ${result.status.balance}"
            "closed_unpaid" -> "La recarga se cerró sin pago."
            "not_found" -> "El servidor no tiene esta recarga; no se ha cobrado nada."
            else -> "La recarga sigue pendiente de pago."
        }, result.state != "paid")
    }

    // A new sheet is listed first, in place of the version it replaces.
    fun showCreated(document: DecaDocument) {
        documents.value = (listOf(document) + documents.value.map {
            if (it.id == document.replacesDocumentId) it.copy(supersededById = document.id, isCurrent = false) else it
        }).distinctBy { it.id }
    }

    // The form opens only once no earlier prepaid sheet waits to be recovered; a refused one is
    // reopened with its data.
    fun openForm(from: DecaDocument?, revise: Boolean) {
        if (!editingRejectedCredit.value) {
            try {
                checkSoloDecaRecoveryReady(creditDocumentReady, creditDocumentError, pendingCreditDocument)
            } catch (refused: IllegalStateException) {
                showMessage(message, error, refused.message ?: "Hay una hoja pendiente de confirmar.", true)
                return
            }
            draft.value = from.takeUnless { revise }
            revision.value = from.takeIf { revise }
        }
        screen.value = "new"
    }

    fun save(request: CreateDocumentRequest) {
        if (saving.value) return
        saving.value = true
        showMessage(message, error, "", false)
        scope.launch {
            try {
                saveSoloViajerosDocument(
                    company, request, uncertainCreate, creditDocumentReady, creditDocumentError, pendingCreditDocument,
                    editingRejectedCredit, creditStatus, api, token, accountId, creditDocumentJournal, recoveredCreditReason,
                    documents, sessionPlates, message, error, draft, revision, screen, reload,
                )
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                // A refused prepaid sheet names the server's reason next to the kept draft.
                val reason = pendingCreditDocument.value?.rejected?.let { " $it" }.orEmpty()
                showMessage(message, error, (exception.message ?: "No se pudo guardar la hoja.") + reason, true)
            } finally {
                saving.value = false
            }
        }
    }

    // The sheets name a driver of the company: the owner keeps them here (the plan lets drivers
    // read and rectify their own sheets).
    fun driverStep(call: () -> DriverActionResult) {
        documentBusy.value = true
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { call() }
                showMessage(message, error, result.message + result.inviteUrl?.let { " Enlace de activación: $it" }.orEmpty(), false)
                drivers.value = withContext(Dispatchers.IO) { api.drivers(token, company.companyId) }
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                showMessage(message, error, exception.message ?: "No se pudo guardar el conductor.", true)
            } finally {
                documentBusy.value = false
            }
        }
    }

    LaunchedEffect(token) {
        runCatching { withContext(Dispatchers.IO) { api.drivers(token, company.companyId) } }.onSuccess { drivers.value = it }
    }

    LaunchedEffect(token, reload.intValue) {
        credit { reloadCredits() }
        catalog.value = runCatching { withContext(Dispatchers.IO) { api.billingCatalog(token, company.companyId) } }.getOrNull()
        runCatching { withContext(Dispatchers.IO) { api.documents(token, company.companyId) } }
            .onSuccess { documents.value = it }
            .onFailure { if (it !is CancellationException) showMessage(message, error, it.message ?: "No se pudieron cargar las hojas.", true) }
    }

    // What the journal still holds after a save: a sheet the server accepted is read back and
    // closed, a refused one goes back to the form as a draft, and one whose outcome is unknown is
    // recovered through the dialog before any other sheet is made. A save still running is left
    // to finish first.
    LaunchedEffect(pendingCreditDocument.value, saving.value) {
        val pending = pendingCreditDocument.value?.takeUnless { saving.value } ?: return@LaunchedEffect
        when {
            pending.accepted != null -> {
                checkingCredit.value = true
                CreditDocumentRecoveryCheck(
                    pending, ::showCreated, creditDocumentJournal, pendingCreditDocument, api, token, accountId,
                    company.companyId, message, checkingCredit,
                )()
            }
            pending.rejected != null -> {
                draft.value = creditRejectedDraft(pending)
                editingRejectedCredit.value = true
                recoveredCreditReason.value = pending.rejected
            }
            else -> recoveryKey.intValue += 1
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row {
            TextButton({ screen.value = "company" }) { Text("Empresa y hojas") }
            TextButton({ screen.value = "documents" }) { Text("Hojas DeCa") }
            if (company.access.documentsCreate) TextButton({ openForm(null, false) }) { Text("Nueva hoja") }
            if (company.access.driversManage) TextButton({ screen.value = "drivers" }) { Text("Conductores") }
            TextButton(onLogout) { Text("Cerrar sesión") }
        }
        CreditDocumentFullRecovery(
            api, token, accountId, company.companyId,
            onConfirmed = { document ->
                showCreated(document)
                screen.value = "documents"
            },
            retryKey = recoveryKey.intValue,
            onStatusChange = { status ->
                recoveryStatus.value = status
                creditDocumentReady.value = status != CreditRecoveryStatus.CHECKING
                creditDocumentError.value = status == CreditRecoveryStatus.NEEDS_ATTENTION
                if (status == CreditRecoveryStatus.READY) pendingCreditDocument.value = null
            },
        )
        CreditRecoveryNotice(recoveryStatus.value) { recoveryKey.intValue += 1 }
        if (message.value.isNotBlank()) {
            Text(message.value, color = if (error.value) MaterialTheme.colorScheme.error else textMuted)
        }
        if (screen.value == "company") {
            CompanyPanel(
                legalName = company.legalName,
                taxId = company.taxId,
                subscriptionActive = company.subscriptionActive,
                subscriptionStatus = company.subscriptionStatus,
                legalOk = legalOk.value,
                onAcceptLegal = {
                    credit {
                        api.acceptLegal(token, company.companyId)
                        legalOk.value = true
                    }
                },
                subscriptionTier = company.access.tier,
                onManageBilling = {
                    scope.launch {
                        secureTitle.value = "Gestionar suscripción"
                        runCatching { SecureUrlLoader(api, token, company, secureUrl).run() }
                            .onFailure { showMessage(message, error, it.message ?: "No se pudo abrir el portal de facturación.", true) }
                    }
                },
                catalog = catalog.value,
                creditsEnabled = true,
                creditStatus = creditStatus.value,
                creditPending = creditPending.value,
                creditBusy = creditBusy.value,
                creditLoadError = creditLoadError.value,
                onRefreshCredits = { credit { reloadCredits() } },
                onRefreshSubscription = {
                    credit {
                        refreshSoloViajerosCompanies(
                            true, company, api, token,
                            onCompanies = { owned -> if (owned.isNotEmpty()) companies.value = owned },
                            onCreditChanged = { credit { reloadCredits() } },
                            reloadSoloViajerosWorkspace = reload,
                        )
                    }
                },
                onPurchaseCredits = { packageId ->
                    secureTitle.value = "Pago seguro"
                    credit {
                        val pending = beginCreditCheckout(journal, accountId, company, packageId)
                        creditPending.value = pending
                        secureUrl.value = createCreditCheckoutUrl(api, token, company, pending)
                    }
                },
                onResumeCredit = {
                    secureTitle.value = "Pago seguro"
                    credit {
                        val resumed = resumeCreditCheckout(api, token, company)
                        creditStatus.value = resumed.status
                        resumed.checkoutUrl?.let { secureUrl.value = it }
                            ?: showMessage(message, error, "No hay ningún pago de hojas que continuar.", true)
                    }
                },
                onCheckCredits = {
                    credit { creditPending.value?.let { applySync(it, syncCreditCheckout(api, token, company, it)) } }
                },
                onChangeCreditPackage = {
                    credit {
                        creditPending.value?.let { applySync(it, cancelCreditCheckout(api, token, company, it.requestId)) }
                    }
                },
            )
        } else if (screen.value == "drivers") {
            ViajerosDrivers(
                drivers.value, documentBusy.value,
                onAdd = { name, dni, email -> driverStep { api.addDriver(token, company.companyId, name, dni, email) } },
                onUpdate = { driver, name, dni, email ->
                    driverStep { api.updateDriver(token, company.companyId, driver.membershipId, name, dni, email, email != driver.email) }
                },
                onToggle = { driver -> driverStep { api.setDriverActive(token, company.companyId, driver.membershipId, !driver.active) } },
                onInvite = { driver -> driverStep { api.regenerateDriverInvite(token, company.companyId, driver.membershipId) } },
            )
        } else if (screen.value == "new") {
            ViajerosNewForm(
                company, drivers.value, savedVehicles.value, savedContractors,
                // A revision fills the form from the sheet it replaces.
                draft = draft.value ?: revision.value,
                revision = revision.value,
                busy = saving.value || checkingCredit.value,
                onCancelRevision = { draft.value = null; revision.value = null; screen.value = "documents" },
                onCloseForm = { screen.value = "documents" },
                onRememberPlate = { plate ->
                    FavoritesStore.saveVehicle(ProductModule.VIAJEROS, company.companyId, SavedVehicle(plate, plate))
                    savedVehicles.value = FavoritesStore.vehicles(ProductModule.VIAJEROS, company.companyId)
                    plate
                },
                onSubmit = ::save,
            )
        } else LazyColumn {
            items(documents.value, key = { it.id }) { document ->
                DocumentItem(
                    document,
                    onOpenPdf = {
                        scope.launch {
                            runCatching { openDecaDocument(it) }
                                .onFailure { failure -> showMessage(message, error, failure.message ?: "No se pudo abrir el PDF.", true) }
                        }
                    },
                    canCreateDocuments = company.access.documentsCreate,
                    onRepeatTrip = { openForm(it, false) },
                    onRevisionSettlementOnly = { openForm(it, true) },
                    onRevision = { openForm(it, true) },
                    qrFor = qrFor,
                )
            }
            // The next page of the history, after the sheets already listed.
            item {
                TextButton({
                    scope.launch {
                        runCatching { refreshDecaDocuments(api, token, company, documents) }
                            .onFailure { showMessage(message, error, it.message ?: "No se pudieron cargar más hojas.", true) }
                    }
                }) { Text("Cargar más") }
            }
        }
    }

    // The sheet checkout or the subscription portal; on return a pending sheet purchase is checked with the server.
    secureUrl.value?.let { url ->
        SecurePaymentDialog(url, secureTitle.value, onDismiss = { secureUrl.value = null }) {
            secureUrl.value = null
            credit { creditPending.value?.let { applySync(it, syncCreditCheckout(api, token, company, it)) } }
        }
    }
}
