/*
 * Builds a three-section invoice form (client, concepts, review and issue) as a Compose dialog,
 * and turns its input into an InvoicePendingRequest for the caller. The header fields live as one
 * JSON string in draftData, while the lines and the linked service ids sit in their own states.
 * snapshot merges all three for saving, and the LaunchedEffect splits a saved draft back into
 * them. validation rebuilds the candidate request from the same states on every change, and
 * onConfirm either moves to the next section or hands that candidate to onCreate. Adding a service
 * loads its accepted quote in a coroutine while draftBusy locks the form. Asynchronous work
 * compares the account and company it started with against identity, so a result is not applied
 * after that pair has changed.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.api.InvoicePendingRequest
import es.rentatec.decatransportes.api.invoiceLinesJson
import es.rentatec.decatransportes.api.invoiceWorkspaceRequest
import es.rentatec.decatransportes.api.normalizeInvoiceLines
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.InvoiceLine
import es.rentatec.decatransportes.model.InvoiceSeries
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerInvoiceDraft
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.InvoiceDraftStore
import es.rentatec.decatransportes.util.SpanishTaxId
import es.rentatec.decatransportes.util.facturaeTransferPayment
import es.rentatec.decatransportes.util.isFacturaeBankTransfer
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything the form keeps is remembered under accountId and company.companyId, so switching
 * either pair starts a fresh draft and a new load. The body reads only through the states created
 * here, and the helper functions further down receive those same states and write to them
 * directly.
 */
@Composable
fun InvoiceComposerDialog(
    accountId: Long,
    company: CompanyAccess,
    profile: PassengerBillingProfile,
    clients: List<PassengerClient>,
    services: List<PassengerService>,
    series: List<InvoiceSeries>,
    busy: Boolean,
    onDismiss: () -> Unit,
    onCreate: (InvoicePendingRequest) -> Unit,
    verifactuEnabled: Boolean = false,
    pendingRequest: InvoicePendingRequest? = null,
    submissionError: String? = null,
    draftStore: InvoiceDraftStore? = remember { InvoiceDraftStore() },
    issuanceEnabled: Boolean = false,
    issuanceBlockedReason: String? = "El servidor no confirma el permiso para emitir. Puedes guardar el borrador.",
    loadServiceQuote: (suspend (PassengerService) -> AcceptedQuoteInvoiceDraft?)? = null,
) {
    // This scope runs service linking, sync and saving, and its coroutines end when the dialog
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Serves only as a remember key next to accountId.
    val sessionToken = company.companyId
    // Always holds the latest account and company pair. Coroutines started earlier compare it with
    // the pair they captured at launch: applyServiceQuote rejects a quote when they differ, and
    // save skips closing.
    val identity = rememberUpdatedState(accountId to company.companyId)
    // The parameter already defaults to a remembered store, so this covers a caller that passes
    // null explicitly.
    val effectiveDraftStore = draftStore ?: remember { InvoiceDraftStore() }
    // The draft state is reset whenever the account or the company changes.
    val initialData = remember(accountId, sessionToken) {
        // The header is stored as a serialised string rather than a JSONObject. Each edit
        // therefore replaces the value with a new string, and Compose sees it as a change. The
        // payment method is preset to bank transfer only when the profile has an IBAN, and
        // customer_id 0 means no saved client is chosen.
        mutableStateOf(
            JSONObject()
                .put("issue_date", LocalDate.now().toString())
                .put("series", profile.invoiceSeries)
                .put("customer_id", 0)
                .put("issuer_address", profile.fullAddress)
                .put("recipient_type", "business")
                .put("prepare_electronic", false)
                .put("electronic_details", initialElectronicDetails(profile, ""))
                .put("payment_terms", profile.defaultPaymentTerms)
                .put("payment_method", if (profile.iban.isNotBlank()) "Transferencia bancaria" else "")
                .toString()
        )
    }
    val draftData = initialData
    // This copy is re-parsed on every recomposition and is only read. Writes go through update on
    // draftData.
    val data = JSONObject(draftData.value)
    val lineItems = remember(accountId, sessionToken) {
        // Locale.US forces a decimal point, so a default rate of 10 becomes "10.00" whatever the
        // device locale.
        val defaultTax = String.format(Locale.US, "%.2f", profile.defaultTaxRate)
        mutableStateOf(listOf(InvoiceLine("", taxRate = defaultTax)))
    }
    val invoiceLines = lineItems
    val linked = remember(accountId, sessionToken) { mutableStateOf<List<Long>>(emptyList()) }
    // The accepted quote of each linked service that has one, and the linked ids checked against
    // their quotes (a restored draft's links are checked after loading it).
    val acceptedSources = remember(accountId, sessionToken) { mutableStateOf<Map<Long, AcceptedQuoteInvoiceDraft>>(emptyMap()) }
    val verifiedSourceIds = remember(accountId, sessionToken) { mutableStateOf<Set<Long>>(emptySet()) }
    // The index of the shown section: 0 client, 1 concepts, 2 review and issue.
    val step = remember(accountId, sessionToken) { mutableStateOf(0) }
    // Stays false until the load below ends, whether it succeeds or fails. Until then the form,
    // the section chips and saving stay locked.
    val draftLoaded = remember(accountId, sessionToken) { mutableStateOf(false) }
    // Set while a quote lookup, a sync or a save is running. It locks editing, confirming and
    // further saves.
    val draftBusy = remember(accountId, sessionToken) { mutableStateOf(false) }
    // Once set, save never writes, so a draft that could not be read is not replaced by this blank
    // form.
    val draftLoadFailed = remember(accountId, sessionToken) { mutableStateOf(false) }
    val error = remember(accountId, sessionToken) { mutableStateOf<String?>(null) }
    val status = remember(accountId, sessionToken) { mutableStateOf<String?>(null) }
    val customerSearch = remember(accountId, sessionToken) { mutableStateOf("") }
    val serviceSearch = remember(accountId, sessionToken) { mutableStateOf("") }
    val clientMenuExpanded = remember(accountId, sessionToken) { mutableStateOf(false) }
    val seriesMenuExpanded = remember(accountId, sessionToken) { mutableStateOf(false) }
    // A public recipient makes the invoice electronic even if prepare_electronic is false.
    val electronic = data.optBoolean("prepare_electronic") ||
        value(data, "recipient_type") == "public"
    val preparedElectronic = electronic
    // If the details fail normalization the result is null, and the values derived below fall back
    // to the plain draft fields instead of failing the whole composition.
    val editableElectronicDetails = if (electronic) {
        runCatching { normalizeElectronicDetails(value(data, "electronic_details")) }.getOrNull()
    } else null
    val draftElectronicDetails = editableElectronicDetails
    // The customer address shown in the form. It comes from the customer party in the electronic
    // details when those exist, and otherwise from customer_address.
    val activeCustomerAddress = draftElectronicDetails?.let {
        runCatching {
            electronicPartyAddress(
                it,
                "customer"
            )
        }.getOrNull()
    }
        ?: value(data, "customer_address")
    val facturaeFiscalAddress = activeCustomerAddress
    // The customer name works the same way, with customer_name passed as the fallback that
    // electronicPartyName receives.
    val activeCustomerName = draftElectronicDetails?.let {
        runCatching {
            electronicPartyName(
                it,
                "customer",
                value(data, "customer_name")
            )
        }.getOrNull()
    }
        ?: value(data, "customer_name")
    val facturaeCustomerName = activeCustomerName
    // True only when the electronic customer has person_type "F". It is false for non-electronic
    // invoices and when the details failed to normalize, and it locks the name field in the client
    // section.
    val personalFacturaeCustomer = draftElectronicDetails?.let {
        JSONObject(it).optJSONObject("customer")?.optString("person_type") == "F"
    }
        ?: false
    // The issuer address shown in the review section. It comes from the issuer party in the
    // electronic details when present, and otherwise from the profile.
    val draftFiscalAddress = draftElectronicDetails?.let {
        runCatching {
            electronicPartyAddress(
                it,
                "issuer"
            )
        }.getOrNull()
    }
        ?: profile.fullAddress
    val issuerFiscalAddress = draftFiscalAddress
    // Editing needs a finished load, no outside or local busy state, and no pending request. A
    // pending request keeps the form read-only.
    val editable = draftLoaded.value && !busy && !draftBusy.value && pendingRequest == null
    // `in` uses BigDecimal.equals, which also compares scale. The first line's rate therefore
    // matches only when written with two decimals, so "21.00" matches and "21" does not.
    val rates = setOf(BigDecimal("4.00"), BigDecimal("10.00"), BigDecimal("21.00"))
    // Keeps only the ordinary series kinds and drops duplicates. When none qualifies, the
    // profile's default series becomes the only choice, and validation requires the chosen series
    // to be in this list.
    val availableSeries = series
        .filter { it.seriesKind in setOf("ordinary", "normal", "invoice") }
        .map { it.series }
        .ifEmpty { listOf(profile.invoiceSeries) }
        .distinct()
    // Reads the saved draft on the IO dispatcher once for each account and company pair. A found
    // draft refills the lines, the linked ids and the header, and its restored links are then
    // checked against their quotes.
    LaunchedEffect(accountId, company.companyId) {
        runCatching {
            val saved = withContext(Dispatchers.IO) { loadInvoiceDraft(effectiveDraftStore, accountId, company) }
            if (saved != null) {
                val restoredLines = saved.optJSONArray("lines") ?: JSONArray()
                // require throws inside runCatching, so a draft with more than 100 lines ends up
                // in onFailure and blocks later saves. The limit matches the add-line button's
                // cap.
                require(restoredLines.length() <= 100) { "El borrador contiene demasiados conceptos." }
                // Missing fields get defaults: quantity "1", price and discount "0.00", rate
                // "10.00". An empty array keeps the current default line, so the list is never
                // empty.
                lineItems.value = (0 until restoredLines.length()).map { index ->
                    val item = restoredLines.getJSONObject(index)
                    InvoiceLine(
                        item.optString("description"),
                        item.optString("quantity", "1"),
                        item.optString("unit_price", "0.00"),
                        item.optString("discount_percent", "0.00"),
                        item.optString("tax_rate", "10.00")
                    )
                }.ifEmpty { invoiceLines.value }
                val ids = saved.optJSONArray("linked_service_ids") ?: JSONArray()
                linked.value = (0 until ids.length()).map { index -> ids.getLong(index) }
                // The whole saved object becomes the header. Its lines and linked_service_ids keys
                // stay in the string but are only read here.
                draftData.value = saved.toString()
                status.value = "Borrador recuperado de esta cuenta y empresa."
                verifyLinkedSourcesAndReport(loadServiceQuote, accountId, company, services, linked, identity, acceptedSources, verifiedSourceIds, error, draftBusy)
            }
        }.onFailure {
            // The message appears in the warning card, and the flag makes save close without
            // writing.
            draftLoadFailed.value = true
            error.value = it.message ?: "No se pudo recuperar el borrador."
        }
        // Runs after both success and failure, so a failed load still unlocks the form.
        draftLoaded.value = true
    }
    // Normalization is kept as a Result. A failure hides the totals and the per-line bases instead
    // of throwing.
    val lines = runCatching { normalizeInvoiceLines(invoiceLines.value) }
    // Recomputed only when a listed key changes. The outcome is the candidate request on success,
    // or the first failed rule's message, which section 2 shows as the reason issuing is blocked.
    val validation = remember(
        draftData.value,
        invoiceLines.value,
        linked.value,
        profile,
        company,
        services,
        verifactuEnabled,
        availableSeries
    ) {
        runCatching {
            val currentData = JSONObject(draftData.value)
            require(profile.fiscalAddressComplete) { "Completa domicilio, población y código postal del emisor en Datos fiscales." }
            require(company.legalName.isNotBlank() && company.taxId.isNotBlank()) { "Completa la identidad fiscal de la empresa." }
            // "{}" serves as the marker of a non-electronic invoice in the rest of this block, and
            // it is what is passed on as electronic details.
            val activeElectronicDetails =
                if (currentData.optBoolean("prepare_electronic") || value(
                        currentData,
                        "recipient_type"
                    ) == "public"
                ) normalizeElectronicDetails(value(currentData, "electronic_details")) else "{}"
            // The issuer name check runs for both electronic and non-electronic drafts.
            require(
                electronicIssuerMatches(
                    activeElectronicDetails,
                    company.legalName
                )
            ) { "El nombre del emisor debe coincidir con la empresa." }
            // Checked only for electronic invoices: both tax ids through SpanishTaxId.error, which
            // returns a message or null, and the shared VAT rate. Only the first line is read
            // because editing any line's rate sets it on every line.
            if (activeElectronicDetails != "{}") {
                SpanishTaxId.error(company.taxId, "emisor")?.let { throw IllegalStateException(it) }
                SpanishTaxId.error(value(currentData, "customer_tax_id"), "cliente")
                    ?.let { throw IllegalStateException(it) }
                val draftLines = normalizeInvoiceLines(invoiceLines.value)
                require(BigDecimal(draftLines.first().taxRate) in rates) { "Facturae admite en este flujo IVA al 4, 10 o 21 %." }
            }
            require(value(currentData, "series") in availableSeries) { "Selecciona una serie ordinaria disponible." }
            if (verifactuEnabled) {
                // LocalDate.parse expects ISO form such as 2024-05-31. A blank or malformed
                // operation date fails here whenever VERI*FACTU is on.
                require(runCatching {
                    LocalDate.parse(
                        value(
                            currentData,
                            "operation_date"
                        )
                    )
                }.isSuccess) {
                    "Selecciona la fecha de operación del servicio para VERI*FACTU."
                }
            }
            if (activeElectronicDetails != "{}") {
                // The limits apply to the trimmed issuer email and phone.
                // facturaeTransferPayment's return value is discarded, so it only matters here
                // when it throws.
                require(profile.email.trim().length <= 60 && profile.phone.trim().length <= 15) {
                    "Revisa el contacto del emisor en Datos fiscales: Facturae admite correo de hasta 60 caracteres y teléfono de hasta 15."
                }
                facturaeTransferPayment(
                    JSONObject(activeElectronicDetails),
                    value(currentData, "payment_method"),
                    value(currentData, "issue_date"),
                    value(currentData, "due_date"),
                    profile.iban
                )
            }
            // Every linked id must still be found in services. A link to a service that has
            // disappeared fails validation instead of being dropped silently.
            val linkedServices = linked.value.map { id ->
                services.find { it.id == id }
                    ?: throw IllegalStateException("Un servicio vinculado ya no está disponible; revisa la selección.")
            }
            // Each linked service needs a non-blank tax id equal to the customer's, ignoring case.
            // Only the customer side is trimmed, so a customer value " x1 " matches a service
            // value "X1".
            require(linkedServices.all {
                it.clientTaxId.isNotBlank() &&
                    it.clientTaxId.equals(
                        value(currentData, "customer_tax_id").trim(),
                        ignoreCase = true
                    )
            }) {
                "Los servicios vinculados deben pertenecer al mismo NIF/CIF del destinatario."
            }
            // The request takes its party data from the electronic details when present, and
            // otherwise from the profile address and the raw customer fields. The operation date
            // is sent only under VERI*FACTU, and the lines are passed unnormalized.
            invoiceWorkspaceRequest(
                company.companyId, currentData.optLong("customer_id"), PassengerInvoiceDraft(
                    value(currentData, "issue_date"),
                    if (activeElectronicDetails == "{}") profile.fullAddress else electronicPartyAddress(
                        activeElectronicDetails,
                        "issuer"
                    ),
                    if (activeElectronicDetails == "{}") value(
                        currentData,
                        "customer_name"
                    ) else electronicPartyName(
                        activeElectronicDetails,
                        "customer",
                        value(currentData, "customer_name")
                    ),
                    value(currentData, "customer_tax_id"),
                    if (activeElectronicDetails == "{}") value(
                        currentData,
                        "customer_address"
                    ) else electronicPartyAddress(activeElectronicDetails, "customer"),
                    value(currentData, "customer_email"),
                    value(currentData, "customer_phone"),
                    "",
                    0.0,
                    0.0,
                    value(currentData, "payment_terms"),
                    value(currentData, "payment_method"),
                    value(currentData, "due_date"),
                    value(currentData, "notes"),
                    value(currentData, "recipient_type"),
                    activeElectronicDetails,
                    if (verifactuEnabled) value(
                        currentData,
                        "operation_date"
                    ) else ""
                ), value(currentData, "series"), invoiceLines.value, linked.value
            )
        }
    }
    // The sum of every normalized line's base. It is null when normalization failed, which makes
    // the review show "—".
    val base = lines.getOrNull()?.fold(BigDecimal.ZERO) { acc, line ->
        acc.add(BigDecimal(line.baseAmount))
    }
    // The tax is applied once to the whole base at the shared rate, then divided by 100 and
    // rounded to cents. For example 123.45 × 21.00 = 2592.4500 → 25.924500 → 25.92. getOrThrow
    // cannot fail here, because base is non-null only when lines succeeded.
    val tax = base?.let {
        val draftLines = lines.getOrThrow()
        it.multiply(BigDecimal(draftLines.first().taxRate)).movePointLeft(2)
            .setScale(2, RoundingMode.HALF_UP)
    }
    // Adding a service loads its accepted quote first; the fields stay locked meanwhile.
    val linkService: (PassengerService) -> Unit = { service ->
        draftBusy.value = true
        scope.launch {
            // The JSON passed in is copied when the button is clicked, so the quote step sees the
            // customer and operation date as they were at that moment. The identity pair is
            // captured for the same reason.
            applyServiceQuote(
                loadServiceQuote, service, accountId to company.companyId, clients, identity, invoiceLines, services, linked,
                acceptedSources, JSONObject(draftData.value), profile, draftData, verifiedSourceIds, clientMenuExpanded, error, status, draftBusy,
            )
        }
    }
    // Locks the form and re-checks every linked id against its accepted quote in the background.
    val sync: () -> Unit = {
        draftBusy.value = true
        scope.launch {
            verifyLinkedSourcesAndReport(loadServiceQuote, accountId, company, services, linked, identity, acceptedSources, verifiedSourceIds, error, draftBusy)
        }
    }
    // The block is rebuilt whenever the section changes, so anything remembered inside it starts
    // fresh in each section.
    key(step.value) {
        val title = "Nueva factura"
        val subtitle = "${company.legalName} · Cliente, conceptos y revisión"
        val help = "Borrador sin numerar"
        // A pending request always offers its recovery. Otherwise sections 0 and 1 continue and
        // section 2 issues.
        val primary =
            if (pendingRequest != null) "Recuperar la misma factura" else if (step.value < 2) "Continuar" else "Emitir y generar PDF"
        // Sections 0 and 1 only need the form to be idle. Section 2 also needs issuing allowed and
        // a valid candidate, and a pending request skips both conditions.
        val confirmEnabled =
            draftLoaded.value && !busy && !draftBusy.value && (pendingRequest != null || step.value < 2 || (issuanceEnabled && validation.isSuccess))
        // Keying on validation gives a new lambda each time the candidate changes, so confirming
        // never submits an outdated request.
        val confirm = remember(pendingRequest, onCreate, step, error, issuanceEnabled, validation) {
            {
                onConfirm(
                    pendingRequest,
                    onCreate,
                    issuanceEnabled,
                    validation,
                    step,
                    error
                )
            }
        }
        // close = true marks the save on close, as opposed to the Guardar borrador button.
        val saveDraft: (Boolean) -> Unit = { close ->
            save(
                busy,
                onDismiss,
                pendingRequest,
                accountId,
                company,
                scope,
                draftLoaded,
                draftBusy,
                draftLoadFailed,
                draftData,
                invoiceLines,
                linked,
                effectiveDraftStore,
                status,
                identity,
                error,
                close
            )
        }
        // The dialog's dismiss action saves with close = true. Closing therefore waits for a
        // successful save and does nothing while loading or busy.
        PremiumFormDialog(
            title,
            subtitle,
            help,
            primary,
            confirmEnabled,
            confirm,
            { saveDraft(true) },
            "El borrador se guarda al cerrar o con Guardar borrador. El número se asigna al emitir en el servidor. Todos los conceptos de esta factura deben usar el mismo IVA."
        ) {
            // value reads the header parsed in this composition, and update writes a new header
            // while clearing the notice and the error. sync is passed only when a quote loader
            // exists, so the sync button shows only then.
            InvoiceComposerBody(
                pendingRequest,
                validation,
                submissionError,
                issuanceEnabled,
                issuanceBlockedReason.orEmpty(),
                facturaeCustomerName,
                status,
                error,
                editable,
                personalFacturaeCustomer,
                facturaeFiscalAddress,
                preparedElectronic,
                data,
                invoiceLines,
                serviceSearch,
                services,
                base,
                tax,
                company,
                issuerFiscalAddress,
                verifactuEnabled,
                lines,
                step,
                draftLoaded,
                draftBusy,
                clientMenuExpanded,
                customerSearch,
                clients,
                linked,
                seriesMenuExpanded,
                availableSeries,
                { key -> value(data, key) },
                { key, item -> update(draftData, status, error, key, item) },
                saveDraft,
                acceptedSources,
                verifiedSourceIds,
                { client -> chooseClient(profile, draftData, linked, acceptedSources, verifiedSourceIds, clientMenuExpanded, error, client) },
                linkService,
                if (loadServiceQuote != null) sync else null,
            )
        }
    }
}

/**
 * A missing key reads as "", which is why blank checks throughout treat absent fields and empty
 * ones alike.
 */
private fun value(data: JSONObject, key: String): String =
    data.optString(key)

/**
 * Changes one header field by parsing, putting and re-serialising. Passing null removes the key,
 * as org.json's put does. Every edit also clears the notice and the error message.
 */
private fun update(
    raw: MutableState<String>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    key: String,
    value: Any?
) {
    raw.value = JSONObject(raw.value).put(key, value).toString()
    notice.value = null
    errorMessage.value = null
}

/**
 * Builds the object that is saved: the header plus lines and linked_service_ids, the same two keys
 * the loader reads back.
 */
private fun snapshot(
    raw: MutableState<String>,
    lines: MutableState<List<InvoiceLine>>,
    linkedIds: MutableState<List<Long>>
): JSONObject = JSONObject(raw.value)
    .put("lines", invoiceLinesJson(lines.value))
    .put("linked_service_ids", JSONArray(linkedIds.value))

/**
 * Fills the recipient fields from a saved client and forces the business recipient type. It
 * rebuilds the electronic details with the client's address and uses the client's billing notes as
 * payment terms, or the profile default when those are blank. Issue date, series, payment method
 * and dates stay as they were.
 */
private fun chooseClient(
    profile: PassengerBillingProfile,
    raw: MutableState<String>,
    linkedIds: MutableState<List<Long>>,
    acceptedSources: MutableState<Map<Long, AcceptedQuoteInvoiceDraft>>,
    verifiedSourceIds: MutableState<Set<Long>>,
    clientMenu: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    client: PassengerClient
) {
    // customer_id becomes the client's id. Typing in the name or tax id field later puts it back
    // to 0.
    raw.value = JSONObject(raw.value)
        .put("recipient_type", "business")
        .put("customer_id", client.id)
        .put("customer_name", client.name)
        .put("customer_tax_id", client.taxId)
        .put("customer_address", client.address)
        .put("customer_email", client.email)
        .put("customer_phone", client.phone)
        .put(
            "electronic_details",
            initialElectronicDetails(profile, client.address)
        )
        .put(
            "payment_terms",
            client.billingNotes.ifBlank { profile.defaultPaymentTerms }
        )
        .put("notes", client.notes)
        .toString()

    // Changing the client clears the linked services and accepted sources.
    linkedIds.value = emptyList()
    // The accepted quotes and the verified ids are cleared with the links, so nothing from the
    // previous client's services remains.
    acceptedSources.value = emptyMap()
    verifiedSourceIds.value = emptySet()

    // Closing the menu and clearing the error are done here, so the caller does not have to. The
    // notice is left untouched.
    clientMenu.value = false
    errorMessage.value = null
}

/**
 * Adds one service to the draft. It loads the service's accepted quote, checks it, builds the new
 * lines, fills an empty customer from the service or quote, and only then writes the links, lines
 * and sources. The caller sets localBusy beforehand, and this function always resets it.
 */
private suspend fun applyServiceQuote(
    loadServiceQuote: (suspend (PassengerService) -> AcceptedQuoteInvoiceDraft?)?,
    service: PassengerService,
    identity: Pair<Long, Long>,
    clients: List<PassengerClient>,
    latestIdentity: State<Pair<Long, Long>>,
    lines: MutableState<List<InvoiceLine>>,
    services: List<PassengerService>,
    linkedIds: MutableState<List<Long>>,
    acceptedSources: MutableState<Map<Long, AcceptedQuoteInvoiceDraft>>,
    data: JSONObject,
    profile: PassengerBillingProfile,
    raw: MutableState<String>,
    verifiedSourceIds: MutableState<Set<Long>>,
    clientMenu: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    notice: MutableState<String?>,
    localBusy: MutableState<Boolean>,
) {
    try {
        // The quote is null when no loader is set or the service has no accepted quote. In that
        // case a single line built from the service is used.
        val quote = loadServiceQuote?.invoke(service)
        // Runs after the suspension. If the account or company changed while the quote was
        // loading, the quote is dropped and the error is shown.
        if (identity != latestIdentity.value) error("La empresa activa cambió.")
        val currentLines = lines.value
        // A lone line with no description and a zero price counts as untouched and will be
        // replaced. A price that does not parse counts as non-zero: "0.00" is blank, "" is not.
        val blank = currentLines.size == 1 &&
            currentLines.first().description.isBlank() &&
            (currentLines.first().unitPrice.toBigDecimalOrNull()?.signum() ?: 1) == 0
        // Every service named by the quote must still be listed. For a circuit quote (tripGroupId
        // other than 0) it must also belong to the same group, otherwise nothing is added.
        if (quote != null &&
            quote.linkedServiceIds.any { id ->
                services.none {
                    it.id == id &&
                        (quote.tripGroupId == 0L || it.tripGroupId == quote.tripGroupId)
                }
            }
        ) {
            throw IllegalArgumentException("Las jornadas del circuito cambiaron. Actualiza Servicios antes de preparar su factura.")
        }
        // A quote already reached through another linked service adds no lines, so each day of a
        // circuit cannot bill the same quote twice.
        val alreadyInvoiced = quote != null && linkedIds.value.any { id ->
            acceptedSources.value[id]?.quoteId == quote.quoteId
        }
        // The fallback line uses the service's route and sale price at four decimals, half up
        // (120.5 → "120.5000"), and copies the current shared rate.
        val quotedLines = if (alreadyInvoiced) emptyList() else quote?.lines ?: listOf(
            InvoiceLine(
                description = "${service.reference} · ${service.date} · ${service.origin} → ${service.destination}",
                unitPrice = BigDecimal.valueOf(service.salePrice)
                    .setScale(4, RoundingMode.HALF_UP)
                    .toPlainString(),
                taxRate = currentLines.first().taxRate,
            ),
        )
        // The untouched line is replaced; otherwise the new lines are added after the existing
        // ones.
        val newLines = if (blank) quotedLines else currentLines + quotedLines
        // Used only as a check, with the result thrown away. If it throws, no state has been
        // changed yet.
        normalizeInvoiceLines(newLines)
        // Fills the customer only when the tax id was empty at click time. A matching saved client
        // is chosen first, which also clears earlier links. The quote's name and tax id, or the
        // service's, then overwrite it, and customer_id becomes the service's client.
        if (value(data, "customer_tax_id").isBlank()) {
            clients.firstOrNull { it.id == service.clientId }?.let {
                chooseClient(
                    profile,
                    raw,
                    linkedIds,
                    acceptedSources,
                    verifiedSourceIds,
                    clientMenu,
                    errorMessage,
                    it,
                )
            }
            update(raw, notice, errorMessage, "customer_name", quote?.customerName ?: service.clientName)
            update(raw, notice, errorMessage, "customer_tax_id", quote?.customerTaxId ?: service.clientTaxId)
            update(raw, notice, errorMessage, "customer_id", service.clientId)
            if (quote != null) {
                update(raw, notice, errorMessage, "customer_email", quote.customerEmail)
                update(raw, notice, errorMessage, "customer_phone", quote.customerPhone)
            }
        }
        // Sets the operation date only when none was set, from the quote's service date or else
        // the service's date.
        if (value(data, "operation_date").isBlank()) {
            update(raw, notice, errorMessage, "operation_date", quote?.serviceDate ?: service.date)
        }
        val sourceIds = quote?.linkedServiceIds ?: listOf(service.id)
        // Merged, deduplicated and sorted, so the same set is always stored the same way: [7, 3] +
        // [3, 5] → [3, 5, 7].
        linkedIds.value = (linkedIds.value + sourceIds).distinct().sorted()
        lines.value = newLines
        if (quote != null) {
            // Each id of the quote maps to the same quote object. «Quitar» can then remove a whole
            // circuit, and the duplicate check above can find it.
            acceptedSources.value = acceptedSources.value +
                quote.linkedServiceIds.associateWith { quote }
        }
        // These ids count as checked because their data was just taken from the fresh quote or
        // from the service.
        verifiedSourceIds.value = verifiedSourceIds.value + sourceIds
        if (quote != null) {
            // Set last because the update calls above clear the notice.
            notice.value = if (quote.tripGroupId > 0L) {
                "Circuito completo vinculado: ${quote.linkedServiceIds.size} jornadas y un único importe de ${quote.total} € del presupuesto aceptado."
            } else {
                "Servicio añadido con los conceptos e impuestos exactos del presupuesto aceptado."
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancellation ends the coroutine instead of appearing as a form error.
        throw error
    } catch (error: Exception) {
        // Any other failure becomes the visible error.
        errorMessage.value =
            error.message ?: "No se pudo comprobar el presupuesto del servicio."
    } finally {
        // Unlocks the form after success, failure or cancellation.
        localBusy.value = false
    }
}

/**
 * Saves the current draft in the background and closes the dialog afterwards when close is true.
 * It returns without doing anything, and without closing, while the draft is still loading or
 * either busy flag is set.
 */
private fun save(
    busy: Boolean,
    onDismiss: () -> Unit,
    pendingRequest: InvoicePendingRequest?,
    accountId: Long,
    company: CompanyAccess,
    scope: CoroutineScope,
    loaded: MutableState<Boolean>,
    localBusy: MutableState<Boolean>,
    draftLoadFailed: MutableState<Boolean>,
    raw: MutableState<String>,
    lines: MutableState<List<InvoiceLine>>,
    linkedIds: MutableState<List<Long>>,
    effectiveDraftStore: InvoiceDraftStore,
    notice: MutableState<String?>,
    latestIdentity: State<Pair<Long, Long>>,
    errorMessage: MutableState<String?>,
    close: Boolean
) {
    if (!loaded.value || busy || localBusy.value) return

    // A draft that failed to load is never overwritten. Closing is still allowed.
    if (draftLoadFailed.value) {
        if (close) onDismiss()
        return
    }

    // With a pending request editing is locked and nothing is saved.
    if (pendingRequest != null) {
        if (close) onDismiss()
        return
    }

    // Taken before the launch, so edits made during the write do not enter this save.
    val saved = snapshot(raw, lines, linkedIds)
    val savingIdentity = accountId to company.companyId

    // Locks the form and further saves until the write ends.
    localBusy.value = true

    scope.launch {
        val result = runCatching {
            withContext(Dispatchers.IO) {
                saveInvoiceDraft(effectiveDraftStore, accountId, company, saved)
            }
        }

        result.onSuccess {
            notice.value = "Borrador guardado en este PC, sin reservar número."

            // Only close if the dialog still shows the account and company that were saved.
            if (close && latestIdentity.value == savingIdentity) {
                onDismiss()
            }
        }

        result.onFailure {
            errorMessage.value = it.message ?: "No se pudo guardar el borrador."
        }

        // Unlocks after either outcome.
        localBusy.value = false
    }
}

/**
 * Confirma la petición pendiente o, según el paso, avanza a la siguiente sección;
 * en la última, si la emisión está habilitada, entrega el candidato o muestra su error.
 */
private fun onConfirm(
    pendingRequest: InvoicePendingRequest?,
    onCreate: (InvoicePendingRequest) -> Unit,
    issuanceEnabled: Boolean,
    candidate: Result<InvoicePendingRequest>,
    section: MutableState<Int>,
    errorMessage: MutableState<String?>,
) {
    // A pending request is sent again unchanged, whatever the section and the validation.
    if (pendingRequest != null) {
        onCreate(pendingRequest)
    } else if (section.value < 2) {
        errorMessage.value = null
        section.value += 1
    } else if (issuanceEnabled) {
        // On failure nothing is sent, and the first failed rule's message replaces the error.
        candidate.onSuccess(onCreate)
        candidate.exceptionOrNull()?.let { errorMessage.value = it.message }
    }
}

// Form body of the invoice composer: section tabs, status cards, the client, concepts and
// review sections, and the navigation row with the back and save-draft buttons.
@Composable
private fun ColumnScope.InvoiceComposerBody(
    pendingRequest: InvoicePendingRequest?,
    candidate: Result<*>,
    submissionError: String?,
    issuanceEnabled: Boolean,
    issuanceBlockedReason: String,
    displayedCustomerName: String,
    noticeState: MutableState<String?>,
    errorMessageState: MutableState<String?>,
    editable: Boolean,
    personalElectronicCustomer: Boolean,
    displayedCustomerAddress: String,
    electronicPrepared: Boolean,
    data: JSONObject,
    linesState: MutableState<List<InvoiceLine>>,
    serviceSearchState: MutableState<String>,
    services: List<PassengerService>,
    totalBase: BigDecimal?,
    taxAmount: BigDecimal?,
    company: CompanyAccess,
    displayedIssuerAddress: String,
    verifactuEnabled: Boolean,
    normalized: Result<List<InvoiceLine>>,
    sectionState: MutableState<Int>,
    loadedState: MutableState<Boolean>,
    localBusyState: MutableState<Boolean>,
    clientMenuState: MutableState<Boolean>,
    clientSearchState: MutableState<String>,
    clients: List<PassengerClient>,
    linkedIdsState: MutableState<List<Long>>,
    seriesMenuState: MutableState<Boolean>,
    availableSeries: List<String>,
    value: (String) -> String,
    update: (String, Any?) -> Unit,
    save: (Boolean) -> Unit,
    acceptedSourcesState: MutableState<Map<Long, AcceptedQuoteInvoiceDraft>>,
    verifiedSourceIdsState: MutableState<Set<Long>>,
    chooseClient: (PassengerClient) -> Unit,
    linkService: (PassengerService) -> Unit,
    sync: (() -> Unit)?,
) {
    // These delegates read and write the dialog's own states, so an assignment here changes the
    // draft directly.
    var notice by noticeState
    var errorMessage by errorMessageState
    var lines by linesState
    var serviceSearch by serviceSearchState
    var section by sectionState
    val loaded by loadedState
    val localBusy by localBusyState
    var clientMenu by clientMenuState
    var clientSearch by clientSearchState
    var linkedIds by linkedIdsState
    var seriesMenu by seriesMenuState
    var acceptedSources by acceptedSourcesState
    var verifiedSourceIds by verifiedSourceIdsState

    // The chips allow jumping to any section, section 2 included, once the draft is loaded and
    // nothing is busy. Jumping clears the error.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("Cliente", "Conceptos", "Revisar y emitir").forEachIndexed { index, title ->
            FilterChip(selected = section == index, onClick = { if (loaded && !localBusy) { errorMessage = null; section = index } }, enabled = loaded && !localBusy, label = { Text(title) })
        }
    }
    if (!loaded) Text("Cargando borrador…")
    // A pending error takes priority. The validation warning below appears only in section 2, and
    // only when there is no other error and no pending request.
    errorMessage?.let { GuidanceCard("Revisa estos datos", it, variant = "warning", modifier = Modifier.fillMaxWidth()) }
    if (section == 2 && errorMessage == null && pendingRequest == null) {
        candidate.exceptionOrNull()?.message?.let {
            GuidanceCard("Para poder emitir", it, variant = "warning", modifier = Modifier.fillMaxWidth())
        }
    }
    // The submission error comes from the caller and is shown apart from the form's own error.
    if (submissionError != null) Text(submissionError, color = MaterialTheme.colorScheme.error)
    notice?.let { Text(it, color = textMuted) }
    // Shown while a linked service is not yet checked against its accepted quote.
    if (sync != null && linkedIds.any { it !in verifiedSourceIds }) TextButton(sync, enabled = editable) { Text("Sincronizar") }
    // Shown whenever issuing is not allowed. The draft can still be edited and saved.
    if (!issuanceEnabled) GuidanceCard(
        title = "Emisión bloqueada",
        text = issuanceBlockedReason + " Puedes seguir preparando y guardando este borrador sin numerarlo.",
        modifier = Modifier.fillMaxWidth(),
        variant = "warning",
    )
    // Explains why every field is disabled while a request is pending.
    if (pendingRequest != null) GuidanceCard(
        title = "Envío pendiente de confirmar",
        text = "Se recuperará la petición original con sus mismos conceptos y clave. La edición está bloqueada.",
        modifier = Modifier.fillMaxWidth(),
        variant = "warning",
    )
    when (section) {
        0 -> {
            Box {
                OutlinedButton({ clientMenu = !clientMenu }, enabled = editable) { Text("Seleccionar cliente guardado") }
                DropdownMenu(clientMenu, { clientMenu = false }) {
                    OutlinedTextField(
                        clientSearch,
                        { clientSearch = it },
                        label = { Text("Buscar cliente") },
                        singleLine = true,
                        modifier = Modifier.padding(horizontal = 16.dp).widthIn(min = 280.dp),
                    )
                    // Matches name, contact, tax id or email, ignoring case. An empty search
                    // matches every client, and at most 10 are listed.
                    clients
                        .filter { client ->
                            listOf(
                                client.name,
                                client.contactName,
                                client.taxId,
                                client.email,
                            ).any { it.contains(clientSearch, true) }
                        }
                        .take(10)
                        .forEach { client ->
                            DropdownMenuItem(
                                text = { Text("${client.name} · ${client.taxId}") },
                                onClick = { chooseClient(client) },
                            )
                        }
                }
            }
            Text("También puedes escribir los datos del destinatario directamente.", color = textMuted)
            // The name field is locked for a personal electronic recipient and the address field
            // once electronic data is prepared. In those cases the shown values come from
            // displayedCustomerName and displayedCustomerAddress rather than from raw input.
            // Typing a name or tax id unlinks the saved client picked earlier; the tax id is stored
            // in upper case.
            PremiumTextField(displayedCustomerName, { update("customer_name", it); update("customer_id", 0) }, "Razón social / cliente *", Modifier.fillMaxWidth(), enabled = editable && !personalElectronicCustomer)
            PremiumTextField(value("customer_tax_id"), { update("customer_tax_id", it.uppercase()); update("customer_id", 0) }, "NIF / CIF *", Modifier.fillMaxWidth(), enabled = editable)
            // The address shown comes from the electronic customer party when prepared, so typing
            // is disabled then.
            PremiumTextField(displayedCustomerAddress, { update("customer_address", it) }, "Domicilio fiscal del cliente *", Modifier.fillMaxWidth(), enabled = editable && !electronicPrepared)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                PremiumTextField(value("customer_email"), { update("customer_email", it) }, "Correo", Modifier.weight(1f), enabled = editable)
                PremiumTextField(value("customer_phone"), { update("customer_phone", it) }, "Teléfono", Modifier.weight(1f), enabled = editable)
            }
            // Type, electronic flag and details are all written through update. Choosing a public
            // recipient makes the draft electronic through the check at the top of the dialog.
            InvoiceElectronicFields(
                type = value("recipient_type"),
                onType = { update("recipient_type", it) },
                prepared = data.optBoolean("prepare_electronic"),
                onPrepared = { update("prepare_electronic", it) },
                details = value("electronic_details"),
                onDetails = { update("electronic_details", it) },
                editable = editable,
            )
        }
        1 -> {
            Text("Conceptos", fontWeight = FontWeight.SemiBold)
            // Each edit copies the list and replaces the line at its index, which gives the state
            // a new list. Editing also clears the error.
            lines.forEachIndexed { index, line ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        PremiumTextField(line.description, { updated -> lines = lines.toMutableList().also { it[index] = line.copy(description = updated) }; errorMessage = null }, "Concepto ${index + 1} *", Modifier.fillMaxWidth(), enabled = editable)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(line.quantity, { updated -> lines = lines.toMutableList().also { it[index] = line.copy(quantity = updated) }; errorMessage = null }, label = { Text("Cant.") }, modifier = Modifier.weight(1f), enabled = editable)
                            OutlinedTextField(line.unitPrice, { updated -> lines = lines.toMutableList().also { it[index] = line.copy(unitPrice = updated) }; errorMessage = null }, label = { Text("Precio") }, modifier = Modifier.weight(1f), enabled = editable)
                            // A rate typed in any line is set on every line. That keeps the single
                            // rate that the tax total and the Facturae check read from the first
                            // line.
                            OutlinedTextField(line.taxRate, { updated -> lines = lines.map { it.copy(taxRate = updated) }; errorMessage = null }, label = { Text("IVA común %") }, modifier = Modifier.weight(1f), enabled = editable)
                        }
                        OutlinedTextField(line.discountPercent.orEmpty(), { updated -> lines = lines.toMutableList().also { items -> items[index] = line.copy(discountPercent = updated) }; errorMessage = null }, label = { Text("Descuento %") }, modifier = Modifier.fillMaxWidth(), enabled = editable)
                        // A line's base appears only while the whole list normalizes.
                        normalized.getOrNull()?.getOrNull(index)?.let { normalizedLine -> Text("Base línea: ${normalizedLine.baseAmount} €") }
                        // Shown only when another line remains, so the list is never emptied.
                        if (lines.size > 1) TextButton({ lines = lines.filterIndexed { i, _ -> i != index } }, enabled = editable) { Text("Eliminar concepto") }
                    }
                }
            }
            // A new line copies the shared rate. The cap of 100 matches the loader's limit.
            OutlinedButton(
                { lines = lines + InvoiceLine("", taxRate = lines.first().taxRate) },
                enabled = editable && lines.size < 100,
            ) { Icon(Icons.Outlined.Add, null); Text("Añadir concepto") }
            Text("Servicios vinculados (opcionales)", fontWeight = FontWeight.SemiBold)
            Text("Añadir un servicio recupera los conceptos de su presupuesto aceptado, si lo tiene; en los demás servicios utiliza su precio. Puedes dejar esta selección vacía para emitir una factura manual.", color = textMuted)
            // A linked id missing from services is still listed and can be removed, so a stale
            // link never gets stuck. A circuit quote covers several services; it is listed once,
            // and «Quitar» removes all of its days together.
            linkedIds.distinctBy { id -> acceptedSources[id]?.let { "quote:${it.quoteId}" } ?: "service:$id" }.forEach { id ->
                Row(Modifier.fillMaxWidth()) {
                    // Present only for a service linked through an accepted quote.
                    val quoteDraft = acceptedSources[id]
                    val service = services.firstOrNull { it.id == id }
                    // A circuit is summarised by its number of days and its date range. A link
                    // whose service is gone still shows its id, so it can be removed.
                    Text(
                        if (quoteDraft != null && quoteDraft.tripGroupId > 0L) "Circuito · ${quoteDraft.linkedServiceIds.size} jornadas · ${quoteDraft.serviceFrom} — ${quoteDraft.serviceTo}"
                        else service?.let { "${it.reference} · ${it.date}" } ?: "Servicio #$id no disponible",
                        Modifier.weight(1f),
                    )
                    TextButton(
                        {
                            // Removes all the quote's service ids from the links, the sources and
                            // the verified set, or just this id when it has no quote.
                            val source = quoteDraft?.linkedServiceIds?.toSet() ?: setOf(id)
                            linkedIds = linkedIds.filterNot { it in source }
                            acceptedSources = acceptedSources - source
                            verifiedSourceIds = verifiedSourceIds - source
                        },
                        enabled = editable,
                    ) { Text("Quitar") }
                }
            }
            PremiumTextField(serviceSearch, { serviceSearch = it }, "Buscar servicio por referencia, cliente o recorrido", Modifier.fillMaxWidth(), enabled = editable)
            // Results appear only once something is typed.
            if (serviceSearch.isNotBlank()) {
                // Vehicle tasks and already linked services are left out. The match runs on
                // reference, client and route together, ignoring case, and at most 12 are listed.
                services.filter { !it.isVehicleTask && it.id !in linkedIds && "${it.reference} ${it.clientName} ${it.origin} ${it.destination}".contains(serviceSearch, true) }.take(12).forEach { service ->
                    TextButton(
                        { linkService(service) },
                        enabled = editable && lines.size < 100 && (
                            value("customer_tax_id").isBlank() ||
                                service.clientTaxId.equals(value("customer_tax_id"), true)
                        ),
                    ) {
                        Text("${service.reference} · ${service.origin} → ${service.destination}")
                    }
                }
            }
        }
        2 -> {
            // Formatted as euros in the Spanish locale only when both base and tax exist;
            // otherwise "—".
            val total = if (totalBase != null && taxAmount != null) {
                NumberFormat.getCurrencyInstance(Locale("es", "ES")).format(totalBase.add(taxAmount))
            } else "—"
            GuidanceCard(
                title = "Total: $total",
                text = "$displayedCustomerName · ${value("customer_tax_id")}\nBase ${totalBase?.toPlainString() ?: "—"} € + IVA ${taxAmount?.toPlainString() ?: "—"} €",
                modifier = Modifier.fillMaxWidth(),
                variant = "success",
            )
            Text("Emite: ${company.legalName} · ${company.taxId}", fontWeight = FontWeight.SemiBold)
            Text(displayedIssuerAddress, color = textMuted)
            Box {
                // A blank series shows the default label, but validation still requires one from
                // the list.
                OutlinedButton({ seriesMenu = !seriesMenu }, enabled = editable) { Text(value("series").ifBlank { "Serie por defecto" }) }
                DropdownMenu(seriesMenu, { seriesMenu = false }) {
                    availableSeries.forEach { item -> DropdownMenuItem({ Text(item) }, { seriesMenu = false; update("series", item) }) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                QuoteDateField("Fecha de emisión *", value("issue_date"), { update("issue_date", it) }, editable, Modifier.weight(1f))
                QuoteDateField("Vencimiento", value("due_date"), { update("due_date", it) }, editable, Modifier.weight(1f))
            }
            // The operation date appears only under VERI*FACTU, which is also the only case where
            // validation requires it.
            if (verifactuEnabled) QuoteDateField("Fecha de operación *", value("operation_date"), { update("operation_date", it) }, editable, Modifier.fillMaxWidth())
            Text("Domicilio del destinatario: $displayedCustomerAddress", color = textMuted)
            // Lists the normalized lines, so the values shown are the ones the totals use.
            normalized.getOrNull()?.forEach { line -> Text("${line.description} · ${line.quantity} × ${line.unitPrice} € · dto. ${line.discountPercent} % · base ${line.baseAmount} €") }
            PremiumTextField(value("payment_method"), { update("payment_method", it) }, "Forma de pago", Modifier.fillMaxWidth(), enabled = editable)
            // The bank transfer note appears only for an electronic invoice whose payment method
            // isFacturaeBankTransfer accepts.
            if (electronicPrepared &&
                isFacturaeBankTransfer(value("payment_method"))
            ) {
                Text(
                    "Facturae incluirá la fecha de vencimiento y el IBAN de tu empresa. Revisa el IBAN en Datos fiscales antes de emitir.",
                    color = textMuted,
                )
            }
            PremiumTextField(value("payment_terms"), { update("payment_terms", it) }, "Condiciones de pago", Modifier.fillMaxWidth(), enabled = editable)
            PremiumTextField(value("notes"), { update("notes", it) }, "Observaciones", Modifier.fillMaxWidth(), singleLine = false, minLines = 2, enabled = editable)
            Text("La emisión conserva una copia de los datos y conceptos. Revisa el IVA aplicable antes de continuar; este flujo no configura otros regímenes fiscales.", color = textMuted)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Going back stays possible while the form is read-only, for example with a pending
        // request, and is blocked only while busy.
        if (section > 0) TextButton({ errorMessage = null; section -= 1 }, enabled = !localBusy) { Text("Anterior") }
        // Saves without closing, and is disabled whenever editing is.
        OutlinedButton({ save(false) }, enabled = editable) { Text("Guardar borrador") }
    }
}
