/*
 * Renders one company's billing screen and runs every billing action from Compose state held in
 * BillingPage. Each action launches on the page's coroutine scope, does its network or file work
 * on the IO dispatcher and reports through show, which sets the message line and its error flag
 * under the tabs. refresh reloads the billing data first and then the pending-issue journal; issue
 * and setPaid return early while busy is set, and the profile editor is disabled while it is, but
 * the PDF actions through withPdf do not check it. Dialogs open when one of the nullable invoice
 * fields or boolean flags is set and close when it is cleared, mostly with a quiet refresh.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.InvoicePendingRequest
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerBillingData
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.PassengerInvoiceStatus
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.DesktopFiles
import es.rentatec.decatransportes.util.InvoiceDraftStore
import es.rentatec.decatransportes.util.InvoiceJournalEntry
import es.rentatec.decatransportes.util.InvoiceRequestJournal
import es.rentatec.decatransportes.util.PassengerPdfDocuments
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The workspace's «Facturación» screen: the BillingSection tabs, the invoice list with its
 * actions, the pending-issue notice and the billing profile editor.
 */
@Composable
fun BillingPage(
    api: DecaApiClient,
    token: String,
    accountId: Long,
    company: CompanyAccess,
    clients: List<PassengerClient>,
    services: List<PassengerService>,
) {
    // The scope belongs to this composition, so coroutines still running when the page leaves
    // composition are cancelled with it.
    val scope = rememberCoroutineScope()
    // One journal per page, read by refresh and written by issue; it is not keyed to the company,
    // the company is passed on each call.
    val journal = remember { InvoiceRequestJournal() }
    var section by remember { mutableStateOf(BillingSection.INVOICES) }
    // Keyed to the company: switching company resets the data to null, which disables «Nuevo
    // factura» and shows the loading text on the settings tab until refresh fills it again.
    var data by remember(company.companyId) { mutableStateOf<PassengerBillingData?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }
    // The pending entry is also reset per company, so a notice from one company never shows for
    // another.
    var pending by remember(company.companyId) { mutableStateOf<InvoiceJournalEntry?>(null) }
    // Starts true so issuanceEnabled stays false until the first journal read has finished.
    var journalLoading by remember(company.companyId) { mutableStateOf(true) }
    var journalError by remember(company.companyId) { mutableStateOf<String?>(null) }
    var composerOpen by remember { mutableStateOf(false) }
    var submissionError by remember { mutableStateOf<String?>(null) }
    var paymentInvoice by remember { mutableStateOf<PassengerInvoice?>(null) }
    var correctionInvoice by remember { mutableStateOf<PassengerInvoice?>(null) }
    // 0L stands for no open menu; a row's DropdownMenu is shown only while this equals that
    // invoice's id.
    var menuInvoiceId by remember { mutableStateOf(0L) }
    var verifactuInvoice by remember { mutableStateOf<PassengerInvoice?>(null) }
    var fiscalSetupOpen by remember { mutableStateOf(false) }
    var documentationOpen by remember { mutableStateOf(false) }
    var fiscalInvoice by remember { mutableStateOf<PassengerInvoice?>(null) }

    // Every result message goes through here; failed only picks the colour of the message line.
    fun show(text: String, error: Boolean) {
        message = text
        failed = error
    }

    // announce = false keeps the message of the action that asked for the reload.
    fun refresh(announce: Boolean = true) {
        // busy is set before the coroutine starts and cleared only after both reads, so actions
        // guarded by busy wait for the whole reload.
        busy = true
        scope.launch {
            // A failed invoice read keeps the previous data and still goes on to read the journal
            // below.
            runCatching { withContext(Dispatchers.IO) { loadInvoiceData(api, token, company) } }
                .onSuccess { data = it; if (announce) show("Facturación actualizada.", false) }
                .onFailure { show(it.message ?: "No se pudo actualizar la facturación.", true) }
            // Set again here because refresh can run after the first load; the notice and
            // issuanceEnabled wait for this read.
            journalLoading = true
            runCatching { withContext(Dispatchers.IO) { journal.load(accountId, company.companyId) } }
                .onSuccess { pending = it; journalError = null }
                .onFailure { journalError = it.message ?: "No se pudo leer la factura pendiente." }
            // Cleared whether the read succeeded or not; on failure journalError stays set and
            // keeps issuing disabled.
            journalLoading = false
            busy = false
        }
    }

    // Runs on first composition and again whenever the account or company changes, after the
    // company-keyed states above have already been reset.
    LaunchedEffect(accountId, company.companyId) { refresh() }

    // The success text and the logo warning are joined with a space; the message counts as an
    // error only when there is a warning.
    fun showInvoicePdfMessage(success: String, logoWarning: String?) =
        show(listOfNotNull(success, logoWarning).joinToString(" "), logoWarning != null)

    // The request is journaled before it is sent; an unconfirmed issue stays in the journal and
    // is retried with the same key from the notice.
    fun issue(request: InvoicePendingRequest, fromComposer: Boolean = false) {
        // A second click while a submission or reload is running is ignored, so one request is not
        // sent twice from the page.
        if (busy) return
        busy = true
        // Clears the previous failure so the composer does not show an old error while this
        // attempt runs.
        submissionError = null
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // journal.submit is given the request and a function that performs the create
                    // call with the request it passes; its result is the issued invoice used
                    // below.
                    journal.submit(accountId, request) { api.createCustomerInvoice(token, company.companyId, it) }
                }
            }.onSuccess { invoice ->
                // The composer's own draft is dropped, even when it was saved before later edits;
                // after any other issue only a draft of this same invoice is, and another stays.
                runCatching {
                    // Wrapped in runCatching so a failure clearing the draft never turns an issued
                    // invoice into an error.
                    withContext(Dispatchers.IO) {
                        if (fromComposer) InvoiceDraftStore().clear(accountId, company.companyId)
                        else InvoiceDraftStore().clearIfMatches(accountId, company.companyId, request.body())
                    }
                }
                // Both dialogs that can issue are closed here, whichever one sent the request.
                composerOpen = false
                correctionInvoice = null
                // The invoice already exists at this point, so a PDF failure is reported with its
                // number as emitted but flagged as an error.
                runCatching { createInvoicePdf(api, token, invoice, company.companyId, open = false) }
                    .onSuccess { (file, warning) -> showInvoicePdfMessage("Factura ${invoice.invoiceNumber} emitida. PDF en ${file.absolutePath}", warning) }
                    .onFailure { show("Factura ${invoice.invoiceNumber} emitida. No se pudo crear el PDF: ${it.message}", true) }
            }.onFailure {
                // Kept in state so the open composer or correction flow can show why the
                // confirmation failed; the same text goes to the message line.
                submissionError = it.message ?: "No se pudo confirmar la factura."
                show(submissionError!!, true)
            }
            // busy is cleared just before refresh sets it again, so the journal is re-read and the
            // notice shows whether the request is still pending.
            busy = false
            // announce = false keeps the issue message instead of replacing it with «Facturación
            // actualizada.».
            refresh(announce = false)
        }
    }

    // The PDF is generated again on every use, then action runs on the IO dispatcher and returns
    // the text to show; a missing logo only adds the warning.
    fun withPdf(invoice: PassengerInvoice, action: (File) -> String) {
        scope.launch {
            runCatching {
                val (file, warning) = createInvoicePdf(api, token, invoice, company.companyId, open = false)
                withContext(Dispatchers.IO) { action(file) } to warning
            }.onSuccess { (text, warning) -> showInvoicePdfMessage(text, warning) }
                .onFailure { show(it.message ?: "No se pudo preparar el PDF.", true) }
        }
    }

    // Guarded by busy like issue; the server's updated billing data replaces data directly, so no
    // refresh follows.
    fun setPaid(invoice: PassengerInvoice, paid: Boolean) {
        if (busy) return
        busy = true
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { api.setInvoicePaid(token, company.companyId, invoice.id, paid) } }
                .onSuccess { data = it; show(if (paid) "Factura marcada como cobrada." else "Factura marcada como pendiente.", false) }
                .onFailure { show(it.message ?: "No se pudo actualizar el cobro.", true) }
            busy = false
        }
    }

    // Copied into a local val because a delegated var cannot be smart-cast; the UI below reads
    // this one snapshot.
    val loaded = data
    val edition = loaded?.billingEdition
    // All four conditions must hold: for example, with canIssue and safeInvoiceRetry true but a
    // failed journal read, journalError is non-null and issuing stays disabled.
    val issuanceEnabled = edition?.canIssue == true && loaded?.safeInvoiceRetry == true && !journalLoading && journalError == null
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Facturación", color = brandNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per BillingSection entry; the selected one decides which branch of the when
            // below is composed.
            BillingSection.entries.forEach { item ->
                FilterChip(selected = section == item, onClick = { section = item }, label = { Text(item.label) })
            }
            // Manual refresh announces its result; disabled while another action holds busy.
            OutlinedButton({ refresh() }, enabled = !busy) { Text("Actualizar") }
        }
        Text(section.description, color = textMuted)
        GuidanceCard(section.label, section.help, Modifier.fillMaxWidth())
        // Only the latest message is shown; every show call replaces it.
        message?.let { Text(it, color = if (failed) MaterialTheme.colorScheme.error else brandNavy) }
        when (section) {
            BillingSection.INVOICES -> {
                // Retrying sends the journaled request itself, so the same stored request is
                // submitted again rather than a new one.
                InvoicePendingNotice(pending, journalLoading, journalError, busy) { pending?.let { issue(it.request) } }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Needs loaded data because the composer takes its profile and series from it.
                    Button({ submissionError = null; composerOpen = true }, enabled = loaded != null && !busy) { Text("Nueva factura") }
                    OutlinedButton(
                        {
                            scope.launch {
                                // A false result from exportInvoices shows nothing and leaves the
                                // current message.
                                runCatching { exportInvoices(company, loaded?.invoices.orEmpty()) }
                                    .onSuccess { if (it) show("Listado de facturas exportado.", false) }
                                    .onFailure { show(it.message ?: "No se pudo exportar el listado.", true) }
                            }
                        },
                        enabled = !loaded?.invoices.isNullOrEmpty(),
                    ) { Text("Exportar registro CSV") }
                }
                if (edition != null && !edition.canIssue) Text(edition.explanation, color = textMuted)
                if (loaded != null && loaded.invoices.isEmpty()) Text("Todavía no hay facturas emitidas.", color = textMuted)
                loaded?.invoices.orEmpty().forEach { invoice ->
                    OutlinedCard(Modifier.fillMaxWidth()) {
                        Box(Modifier.padding(12.dp)) {
                            BoxWithConstraints(Modifier.fillMaxWidth()) {
                                // The row's actions button sets menuInvoiceId to this invoice's
                                // id, which opens the menu below for this row only.
                                BillingDocumentContent(invoice, loaded?.verifactuEnabled == true, issuanceEnabled, { menuInvoiceId = it.id }, busy)
                            }
                            DropdownMenu(menuInvoiceId == invoice.id, { menuInvoiceId = 0L }) {
                                // Each menu item closes the menu before running its action, so a
                                // slow PDF build does not keep it open.
                                @Composable
                                fun item(label: String, action: () -> Unit) =
                                    DropdownMenuItem(text = { Text(label) }, onClick = { menuInvoiceId = 0L; action() })
                                item("Abrir PDF") { withPdf(invoice) { DesktopFiles.openFile(it); "PDF abierto: ${it.name}" } }
                                item("Localizar PDF") { withPdf(invoice) { DesktopFiles.revealFile(it); "PDF en ${it.absolutePath}" } }
                                item("Preparar correo") {
                                    withPdf(invoice) { pdf ->
                                        val draft = DesktopFiles.openEmailDraftWithAttachment(
                                            invoice.customerEmail,
                                            "Factura ${invoice.invoiceNumber}",
                                            "Adjuntamos la factura ${invoice.invoiceNumber} de ${invoice.issuerName}.",
                                            pdf,
                                        )
                                        "Correo preparado en ${draft.absolutePath}"
                                    }
                                }
                                item("Enviar por WhatsApp") {
                                    withPdf(invoice) { pdf ->
                                        DesktopFiles.openWhatsApp(
                                            invoice.customerPhone,
                                            "Hola. Te enviamos la factura ${invoice.invoiceNumber} de ${invoice.issuerName}. Total: ${"%.2f".format(Locale("es", "ES"), invoice.totalAmount)} €. El PDF queda copiado para pegarlo en el chat.",
                                            pdf,
                                        )
                                        "WhatsApp abierto; el PDF está copiado."
                                    }
                                }
                                // The toggle offers the opposite of the current status, so one
                                // item both marks and unmarks.
                                if (invoice.status == PassengerInvoiceStatus.PAID) item("Marcar como pendiente") { setPaid(invoice, false) }
                                else item("Marcar como cobrada") { setPaid(invoice, true) }
                                item("Cobros") { paymentInvoice = invoice }
                                // Only invoices with correctionOfInvoiceId 0 or less can be
                                // corrected; a positive value marks an invoice that already
                                // rectifies another.
                                if (invoice.correctionOfInvoiceId <= 0L) item("Rectificar importe") { submissionError = null; correctionInvoice = invoice }
                            }
                        }
                    }
                }
            }
            BillingSection.VERIFACTU -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the «owner» role can open the certificate setup; the declaration stays
                    // open to everyone.
                    Button({ fiscalSetupOpen = true }, enabled = company.role == "owner") { Text("Certificado y activación") }
                    OutlinedButton({ documentationOpen = true }) { Text("Declaración responsable") }
                }
                // Shown only after loading; with no data the note waits instead of claiming a
                // block.
                if (loaded != null && loaded.verifactuCapability == null) {
                    Text("VERI*FACTU está bloqueado: falta autorización de la plataforma y documentación fiscal coincidente.", color = textMuted)
                }
                loaded?.invoices.orEmpty().forEach { invoice ->
                    OutlinedCard(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The third argument is whether the capability exists, which hides the
                            // «pendiente de confirmar» line once it does.
                            Column(Modifier.weight(1f)) { BillingDetails(invoice, loaded?.verifactuEnabled == true, loaded?.verifactuCapability != null) }
                            OutlinedButton({ verifactuInvoice = invoice }) { Text("Consultar envío") }
                        }
                    }
                }
            }
            BillingSection.FACTURAE -> {
                if (loaded != null && loaded.invoices.isEmpty()) Text("Todavía no hay facturas emitidas.", color = textMuted)
                loaded?.invoices.orEmpty().forEach { invoice ->
                    OutlinedCard(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // verifactu is passed as false so this tab never shows the VERI*FACTU
                            // pending line.
                            Column(Modifier.weight(1f)) { BillingDetails(invoice, false, true) }
                            OutlinedButton({ fiscalInvoice = invoice }) { Text("Preparar Facturae") }
                        }
                    }
                }
            }
            // Before the first load, or after a company switch, the tab shows the loading text
            // instead of an editor.
            BillingSection.SETTINGS -> loaded?.let { billing ->
                BillingProfileEditor(billing.profile, busy) { profile ->
                    busy = true
                    scope.launch {
                        runCatching { withContext(Dispatchers.IO) { InvoiceProfileSave(api, token, company, profile)(this) } }
                            .onSuccess { data = it; show("Datos de facturación guardados.", false) }
                            .onFailure { show(it.message ?: "No se pudieron guardar los datos de facturación.", true) }
                        busy = false
                    }
                }
            } ?: Text("Cargando datos de facturación…", color = textMuted)
        }
    }

    // Requires loaded data; if it becomes null while open, the dialog disappears with it.
    if (composerOpen && loaded != null) {
        InvoiceComposerDialog(
            accountId = accountId,
            company = company,
            profile = loaded.profile,
            clients = clients,
            services = services,
            series = loaded.invoiceSeries,
            busy = busy,
            onDismiss = { composerOpen = false },
            onCreate = { issue(it, fromComposer = true) },
            verifactuEnabled = loaded.verifactuEnabled,
            pendingRequest = pending?.request,
            submissionError = submissionError,
            issuanceEnabled = issuanceEnabled,
            issuanceBlockedReason = edition?.explanation,
            // The accepted quote bound to a service, as its invoice draft; null when it has none.
            loadServiceQuote = { service ->
                withContext(Dispatchers.IO) {
                    // No accepted quote gives null without the second call; otherwise the quote's
                    // id is used to build the draft for this service.
                    api.quoteForService(token, company.companyId, service.id)
                        ?.let { api.quoteInvoiceDraft(token, company.companyId, it.getLong("id"), service.id) }
                }
            },
        )
    }
    // Closing the payments dialog reloads the data quietly so rows show the payment state after
    // any payment submitted in it.
    paymentInvoice?.let { invoice ->
        InvoicePaymentsDialog(
            accountId = accountId,
            companyId = company.companyId,
            invoice = invoice,
            onDismiss = { paymentInvoice = null; refresh(announce = false) },
            loadPayments = { api.invoicePayments(token, company.companyId, invoice.id) },
            submitPayment = { api.submitInvoicePayment(token, company.companyId, it) },
        )
    }
    // The capability is taken from the data at composition and passed to both the status read and
    // the operation.
    verifactuInvoice?.let { invoice ->
        val capability = loaded?.verifactuCapability
        VerifactuInvoiceDialog(
            accountId = accountId,
            companyId = company.companyId,
            invoice = invoice,
            onDismiss = { verifactuInvoice = null; refresh(announce = false) },
            loadStatus = { api.verifactuStatus(token, company.companyId, invoice, capability) },
            sendOperation = { api.verifactuOperation(token, company.companyId, it, capability) },
        )
    }
    if (fiscalSetupOpen) {
        // The access value is computed when the dialog enters composition and kept while it stays
        // open with the same token and company; closing and reopening computes it again.
        FiscalSetupDialog(
            company = company,
            access = remember(token, company.companyId) { api.fiscalSetup(token, company.companyId, company.taxId.trim().uppercase()) },
            onDismiss = { fiscalSetupOpen = false },
            onChanged = { refresh(announce = false) },
            onDocumentation = { documentationOpen = true },
        )
    }
    if (documentationOpen) FiscalDocumentationDialog(onDismiss = { documentationOpen = false })
    fiscalInvoice?.let { ElectronicInvoiceDialog(company.companyId, it, onDismiss = { fiscalInvoice = null }) }
    // onCreate uses issue with fromComposer = false, so only a draft matching this correction's
    // request is cleared after it is issued.
    correctionInvoice?.let { original ->
        InvoiceCorrectionDialog(
            companyId = company.companyId,
            original = original,
            busy = busy,
            verifactuEnabled = loaded?.verifactuEnabled == true,
            onDismiss = { correctionInvoice = null },
            onCreate = ::issue,
        )
    }
}

// Builds the invoice PDF on the IO dispatcher with the company's document logo; a failed logo
// download only yields a warning.
private suspend fun createInvoicePdf(
    api: DecaApiClient,
    token: String,
    invoice: PassengerInvoice,
    targetCompanyId: Long,
    open: Boolean
): Pair<File, String?> = withContext(Dispatchers.IO) {
    // A failed logo download is caught here and the PDF is built with a null logo.
    val logoResult = runCatching { api.companyDocumentLogo(token, targetCompanyId) }
    val file = PassengerPdfDocuments.createInvoice(
        invoice,
        open,
        logoResult.getOrNull()
    )
    // The warning exists only when the logo call threw; its own message is placed in the middle of
    // the text.
    val warning = logoResult.exceptionOrNull()?.let {
        "El PDF se ha generado sin logotipo porque no se pudo cargar el de la empresa. ${it.message.orEmpty()} Puedes volver a abrirlo desde Facturación."
    }
    file to warning
}

/** Number, customer, dates and amounts of one invoice row. */
@Composable
internal fun BillingDetails(invoice: PassengerInvoice, verifactu: Boolean, ready: Boolean) {
    Text("${invoice.invoiceNumber} · ${invoice.customerName}", color = brandNavy, fontWeight = FontWeight.Bold)
    Text(
        "${invoice.issueDate} · ${invoice.customerTaxId} · Base ${"%.2f".format(Locale("es", "ES"), invoice.baseAmount)} € · " +
            "Total ${"%.2f".format(Locale("es", "ES"), invoice.totalAmount)} €",
        color = textMuted,
        fontSize = 12.sp,
    )
    // A positive correctionOfInvoiceId marks a corrective invoice and names the invoice it
    // rectifies.
    if (invoice.correctionOfInvoiceId > 0L) Text("Rectifica ${invoice.originalInvoiceNumber}", color = textMuted, fontSize = 12.sp)
    // The pending line shows only when VERI*FACTU is on and the caller reports the company as not
    // ready.
    if (verifactu && !ready) Text("VERI*FACTU pendiente de confirmar para esta empresa.", color = textMuted, fontSize = 12.sp)
}

/** Payment state of one invoice row and the button that opens its menu. */
@Composable
internal fun BillingActions(
    invoice: PassengerInvoice,
    ready: Boolean,
    onReview: (PassengerInvoice) -> Unit,
    busy: Boolean,
    verifactu: Boolean,
) {
    // The server's payment summary wins; without one the state comes from the status, e.g. status
    // PAID gives "paid" and «Cobrada».
    val state = invoice.paymentSummary?.paymentState
        ?: if (invoice.status == PassengerInvoiceStatus.PAID) "paid" else "unpaid"
    // Unknown states fall to «Pendiente de cobro»; "partial" shows the remaining amount as the
    // server sent it.
    Text(
        when (state) {
            "paid" -> "Cobrada"
            "partial" -> "Cobro parcial · pendiente ${invoice.paymentSummary?.remainingAmount} €"
            "credit" -> "Saldo a favor del cliente"
            else -> "Pendiente de cobro"
        },
        color = if (state == "paid") brandNavy else textMuted,
        fontSize = 12.sp,
    )
    // Disabled while busy so the menu cannot start an action during another.
    OutlinedButton({ onReview(invoice) }, enabled = !busy) { Text("Acciones") }
}

/** The «Configuración» tab: issuer address, IBAN, numbering, default VAT and payment terms. */
@Composable
internal fun BillingProfileEditor(profile: PassengerBillingProfile, busy: Boolean, onSave: (PassengerBillingProfile) -> Unit) {
    // Every field is keyed on profile, so a saved profile coming back from the server resets the
    // form to its values.
    var address by remember(profile) { mutableStateOf(profile.address) }
    var city by remember(profile) { mutableStateOf(profile.city) }
    var postalCode by remember(profile) { mutableStateOf(profile.postalCode) }
    var province by remember(profile) { mutableStateOf(profile.province) }
    var country by remember(profile) { mutableStateOf(profile.country) }
    var email by remember(profile) { mutableStateOf(profile.email) }
    var phone by remember(profile) { mutableStateOf(profile.phone) }
    var iban by remember(profile) { mutableStateOf(profile.iban) }
    var series by remember(profile) { mutableStateOf(profile.invoiceSeries) }
    var next by remember(profile) { mutableStateOf(profile.nextInvoiceNumber.toString()) }
    var rate by remember(profile) { mutableStateOf(profile.defaultTaxRate.toString()) }
    var terms by remember(profile) { mutableStateOf(profile.defaultPaymentTerms) }
    // The reason always starts empty and is only needed once the numbering differs.
    var reason by remember(profile) { mutableStateOf("") }
    // Blank, non-numeric or below 1 gives null: «0» and «abc» both make the form invalid.
    val nextNumber = next.trim().toLongOrNull()?.takeIf { it >= 1L }
    // A comma is accepted as decimal mark: «21,5» gives 21.5, while «150» is out of range and
    // gives null.
    val taxRate = rate.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it in 0.0..100.0 }
    // Moving the numbering needs a reason, kept with the profile on the server.
    val numberingChanged = nextNumber != null && (nextNumber != profile.nextInvoiceNumber || series.trim() != profile.invoiceSeries)
    // For example, keeping series «A» but moving the next number from 10 to 12 with a blank reason
    // leaves the form invalid.
    val valid = nextNumber != null && taxRate != null && series.isNotBlank() && (!numberingChanged || reason.isNotBlank())
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PremiumTextField(address, { address = it }, "Domicilio fiscal *", Modifier.fillMaxWidth(), enabled = !busy)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PremiumTextField(postalCode, { postalCode = it }, "Código postal *", Modifier.weight(1f), enabled = !busy)
            PremiumTextField(city, { city = it }, "Población *", Modifier.weight(1f), enabled = !busy)
            PremiumTextField(province, { province = it }, "Provincia", Modifier.weight(1f), enabled = !busy)
            PremiumTextField(country, { country = it }, "País *", Modifier.weight(1f), enabled = !busy)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PremiumTextField(email, { email = it }, "Correo de facturación", Modifier.weight(1f), enabled = !busy)
            PremiumTextField(phone, { phone = it }, "Teléfono", Modifier.weight(1f), enabled = !busy)
        }
        // The IBAN is upper-cased while typing and its spaces are removed only at save.
        PremiumTextField(iban, { iban = it.uppercase() }, "IBAN para transferencias", Modifier.fillMaxWidth(), enabled = !busy)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The series is upper-cased as typed and trimmed at save and when checking for a
            // numbering change.
            PremiumTextField(series, { series = it.uppercase() }, "Serie *", Modifier.weight(1f), enabled = !busy)
            PremiumTextField(next, { next = it }, "Siguiente número *", Modifier.weight(1f), enabled = !busy)
            PremiumTextField(rate, { rate = it }, "IVA por defecto (%) *", Modifier.weight(1f), enabled = !busy)
        }
        // The reason field appears only while the numbering differs; otherwise an empty reason is
        // saved.
        if (numberingChanged) PremiumTextField(reason, { reason = it }, "Motivo del cambio de numeración *", Modifier.fillMaxWidth(), enabled = !busy)
        PremiumTextField(terms, { terms = it }, "Condiciones de pago", Modifier.fillMaxWidth(), singleLine = false, minLines = 2, enabled = !busy)
        if (!valid) Text("Revisa la serie, el siguiente número (1 o más), el IVA (0 a 100) y, si cambias la numeración, su motivo.", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        Button(
            {
                // The button is enabled only when valid, and valid requires nextNumber and taxRate
                // to be non-null.
                onSave(
                    PassengerBillingProfile(
                        address.trim(), city.trim(), postalCode.trim(), province.trim(), country.trim(), email.trim(), phone.trim(),
                        iban.replace(" ", ""), series.trim(), nextNumber!!, taxRate!!, terms.trim(), if (numberingChanged) reason.trim() else "",
                    )
                )
            },
            enabled = valid && !busy,
        ) { Text("Guardar datos de facturación") }
    }
}
