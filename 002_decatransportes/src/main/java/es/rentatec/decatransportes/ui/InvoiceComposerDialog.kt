package es.rentatec.decatransportes.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState

import es.rentatec.decatransportes.api.invoiceWorkspaceRequest
import es.rentatec.decatransportes.api.normalizeInvoiceLines
import es.rentatec.decatransportes.api.InvoicePendingRequest
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.InvoiceLine
import es.rentatec.decatransportes.model.InvoiceSeries
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerInvoiceDraft
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.facturaeTransferPayment
import es.rentatec.decatransportes.util.InvoiceDraftStore
import es.rentatec.decatransportes.util.SpanishTaxId

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Invoice composer dialog. All draft state is keyed by account and company, so switching either
 * one starts a fresh draft and reloads the saved draft for that pair.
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
    issuanceBlockedReason: String? = "El servidor no confirma el permiso para emitir. Puedes guardar el borrador."
) {
    val scope = rememberCoroutineScope()
    val sessionToken = company.companyId
    // Save callbacks read this instead of the captured parameters, so a save that finishes later
    // can compare against the account and company current at that moment.
    val identity = rememberUpdatedState(accountId to company.companyId)
    // The draft state is reset whenever the account or the company changes.
    val initialData = remember(accountId, sessionToken) {
        // The draft is held as a JSON string and parsed again on every recomposition into data.
        // Edits must replace the whole string for Compose to notice them. Bank transfer is
        // preselected only when the profile has an IBAN.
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
    val data = JSONObject(draftData.value)
    val lineItems = remember(accountId, sessionToken) {
        // Locale.US keeps a dot as the decimal separator, so 10.0 becomes "10.00". A comma form
        // such as "10,00" would fail BigDecimal parsing later.
        val defaultTax = String.format(Locale.US, "%.2f", profile.defaultTaxRate)
        mutableStateOf(listOf(InvoiceLine("", taxRate = defaultTax)))
    }
    val invoiceLines = lineItems
    val linked = remember(accountId, sessionToken) { mutableStateOf<List<Long>>(emptyList()) }
    val step = remember(accountId, sessionToken) { mutableStateOf(0) }
    val draftLoaded = remember(accountId, sessionToken) { mutableStateOf(false) }
    val draftBusy = remember(accountId, sessionToken) { mutableStateOf(false) }
    val error = remember(accountId, sessionToken) { mutableStateOf<String?>(null) }
    val status = remember(accountId, sessionToken) { mutableStateOf<String?>(null) }
    val customerSearch = remember(accountId, sessionToken) { mutableStateOf("") }
    val serviceSearch = remember(accountId, sessionToken) { mutableStateOf("") }
    val clientMenuExpanded = remember(accountId, sessionToken) { mutableStateOf(false) }
    val seriesMenuExpanded = remember(accountId, sessionToken) { mutableStateOf(false) }
    // A public recipient forces the electronic path even when prepare_electronic is false.
    val electronic = data.optBoolean("prepare_electronic") ||
        jsonString(data, "recipient_type") == "public"
    val preparedElectronic = electronic
    val editableElectronicDetails = if (electronic) {
        // Malformed electronic details give null here rather than throwing. The customer and
        // issuer fields below then fall back to the plain draft fields or the profile address.
        runCatching { normalizeElectronicDetails(jsonString(data, "electronic_details")) }.getOrNull()
    } else null
    val draftElectronicDetails = editableElectronicDetails
    val activeCustomerAddress = draftElectronicDetails?.let {
        runCatching {
            electronicPartyAddress(
                it,
                "customer"
            )
        }.getOrNull()
    }
        ?: jsonString(data, "customer_address")
    val facturaeFiscalAddress = activeCustomerAddress
    val activeCustomerName = draftElectronicDetails?.let {
        runCatching {
            electronicPartyName(
                it,
                "customer",
                jsonString(data, "customer_name")
            )
        }.getOrNull()
    }
        ?: jsonString(data, "customer_name")
    val facturaeCustomerName = activeCustomerName
    val personalFacturaeCustomer = draftElectronicDetails?.let {
        JSONObject(it).optJSONObject("customer")?.optString("person_type") == "F"
    }
        ?: false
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
    // Fields are editable only after the saved-draft load has finished. While a request is pending
    // they stay locked, so a retry sends the same invoice.
    val editable = draftLoaded.value && !busy && !draftBusy.value && pendingRequest == null
    val rates = setOf(BigDecimal("4.00"), BigDecimal("10.00"), BigDecimal("21.00"))
    // Only ordinary series are offered. If none qualify, the profile series is used so the
    // selector is never empty.
    val availableSeries = series
        .filter { it.seriesKind in setOf("ordinary", "normal", "invoice") }
        .map { it.series }
        .ifEmpty { listOf(profile.invoiceSeries) }
        .distinct()
    // Keyed like the remembered state above, so it reruns on the same account or company change.
    // Any failure is shown as an error, but draftLoaded is still set afterwards so the dialog does
    // not stay locked.
    LaunchedEffect(accountId, company.companyId) {
        runCatching {
            val saved = withContext(Dispatchers.IO) { loadSavedDraft(draftStore, accountId, company) }
            if (saved != null) {
                val restoredLines = saved.optJSONArray("lines") ?: JSONArray()
                // The restored draft is capped at 100 lines. A larger draft is rejected as a
                // whole, not truncated.
                require(restoredLines.length() <= 100) { "El borrador contiene demasiados conceptos." }
                // Missing fields get defaults (quantity 1, tax 10.00). A saved draft with no lines
                // keeps the current line list.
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
                draftData.value = saved.toString()
                status.value = "Borrador recuperado de esta cuenta y empresa."
            }
        }.onFailure { error.value = it.message ?: "No se pudo recuperar el borrador." }
        draftLoaded.value = true
    }
    // If the lines cannot be normalized, base and tax below stay null rather than failing the
    // dialog.
    val lines = runCatching { normalizeInvoiceLines(invoiceLines.value) }
    // Recomputed only when one of these inputs changes. Any failed requirement becomes a failed
    // Result carrying its message, and that blocks issuing.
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
            val activeElectronicDetails =
                if (currentData.optBoolean("prepare_electronic") || jsonString(
                        currentData,
                        "recipient_type"
                    ) == "public"
                ) normalizeElectronicDetails(jsonString(currentData, "electronic_details")) else "{}"
            require(
                electronicIssuerMatches(
                    activeElectronicDetails,
                    company.legalName
                )
            ) { "El nombre del emisor debe coincidir con la empresa." }
            if (activeElectronicDetails != "{}") {
                SpanishTaxId.error(company.taxId, "emisor")?.let { throw IllegalStateException(it) }
                SpanishTaxId.error(jsonString(currentData, "customer_tax_id"), "cliente")
                    ?.let { throw IllegalStateException(it) }
                val draftLines = normalizeInvoiceLines(invoiceLines.value)
                // Only the first line's rate is checked, because every line on the invoice must
                // use the same VAT rate.
                require(BigDecimal(draftLines.first().taxRate) in rates) { "Facturae admite en este flujo IVA al 4, 10 o 21 %." }
            }
            require(jsonString(currentData, "series") in availableSeries) { "Selecciona una serie ordinaria disponible." }
            if (verifactuEnabled) {
                require(runCatching {
                    LocalDate.parse(
                        jsonString(
                            currentData,
                            "operation_date"
                        )
                    )
                }.isSuccess) {
                    "Selecciona la fecha de operación del servicio para VERI*FACTU."
                }
            }
            if (activeElectronicDetails != "{}") {
                // Facturae limits the issuer email to 60 characters and the phone to 15, after
                // trimming.
                require(profile.email.trim().length <= 60 && profile.phone.trim().length <= 15) {
                    "Revisa el contacto del emisor en Datos fiscales: Facturae admite correo de hasta 60 caracteres y teléfono de hasta 15."
                }
                // The return value is not used. This call only affects validation if it throws.
                facturaeTransferPayment(
                    JSONObject(activeElectronicDetails),
                    jsonString(currentData, "payment_method"),
                    jsonString(currentData, "issue_date"),
                    jsonString(currentData, "due_date"),
                    profile.iban
                )
            }
            // Every linked service id must still be present in the current services list.
            val linkedServices = linked.value.map { id ->
                services.find { it.id == id }
                    ?: throw IllegalStateException("Un servicio vinculado ya no está disponible; revisa la selección.")
            }
            // A linked service with a blank tax id always fails. Otherwise its tax id must equal
            // the trimmed customer tax id, ignoring case.
            require(linkedServices.all {
                it.clientTaxId.isNotBlank() &&
                    it.clientTaxId.equals(
                        jsonString(currentData, "customer_tax_id").trim(),
                        ignoreCase = true
                    )
            }) {
                "Los servicios vinculados deben pertenecer al mismo NIF/CIF del destinatario."
            }
            // For electronic drafts, the issuer address and the customer name and address come
            // from the electronic details. Otherwise they come from the profile and the plain
            // draft fields.
            invoiceWorkspaceRequest(
                company.companyId, currentData.optLong("customer_id"), PassengerInvoiceDraft(
                    jsonString(currentData, "issue_date"),
                    if (activeElectronicDetails == "{}") profile.fullAddress else electronicPartyAddress(
                        activeElectronicDetails,
                        "issuer"
                    ),
                    if (activeElectronicDetails == "{}") jsonString(
                        currentData,
                        "customer_name"
                    ) else electronicPartyName(
                        activeElectronicDetails,
                        "customer",
                        jsonString(currentData, "customer_name")
                    ),
                    jsonString(currentData, "customer_tax_id"),
                    if (activeElectronicDetails == "{}") jsonString(
                        currentData,
                        "customer_address"
                    ) else electronicPartyAddress(activeElectronicDetails, "customer"),
                    jsonString(currentData, "customer_email"),
                    jsonString(currentData, "customer_phone"),
                    "",
                    0.0,
                    0.0,
                    jsonString(currentData, "payment_terms"),
                    jsonString(currentData, "payment_method"),
                    jsonString(currentData, "due_date"),
                    jsonString(currentData, "notes"),
                    jsonString(currentData, "recipient_type"),
                    activeElectronicDetails,
                    if (verifactuEnabled) jsonString(
                        currentData,
                        "operation_date"
                    ) else ""
                ), jsonString(currentData, "series"), invoiceLines.value, linked.value
            )
        }
    }
    // Sum of the line bases. It is null when the lines are invalid.
    val base = lines.getOrNull()?.fold(BigDecimal.ZERO) { acc, line ->
        acc.add(BigDecimal(line.baseAmount))
    }
    val tax = base?.let {
        // Cannot throw: base is non-null only when lines succeeded.
        val draftLines = lines.getOrThrow()
        // Tax is computed once on the total with the first line's rate, then rounded HALF_UP. For
        // example, 123.45 × 21 / 100 = 25.9245, which becomes 25.92.
        it.multiply(BigDecimal(draftLines.first().taxRate)).movePointLeft(2)
            .setScale(2, RoundingMode.HALF_UP)
    }
    // Changing step discards the composition state inside this block.
    key(step.value) {
        val title = "Nueva factura"
        val subtitle = "${company.legalName} · Cliente, conceptos y revisión"
        val help = "Borrador sin numerar"
        val primary =
            if (pendingRequest != null) "Recuperar la misma factura" else if (step.value < 2) "Continuar" else "Emitir y generar PDF"
        // A pending request can always be retried. Steps 0 and 1 only advance. The last step needs
        // both issuing permission and a valid draft.
        val confirmEnabled =
            draftLoaded.value && !busy && !draftBusy.value && (pendingRequest != null || step.value < 2 || (issuanceEnabled && validation.isSuccess))
        // Remembered so the dialog gets the same lambda instance until one of these values
        // changes.
        val confirm = remember(pendingRequest, onCreate, step, error, issuanceEnabled, validation) {
            {
                issueInvoice(
                    pendingRequest,
                    onCreate,
                    issuanceEnabled,
                    validation,
                    step,
                    error
                )
            }
        }
        // explicit = true marks this as a save from the Guardar borrador button, as opposed to the
        // save on close.
        val saveDraft = remember(
            draftLoaded,
            busy,
            draftBusy,
            pendingRequest,
            onDismiss,
            draftData,
            invoiceLines,
            linked,
            accountId,
            company,
            scope,
            draftStore,
            status,
            identity,
            error
        ) {
            {
                save(
                    busy,
                    pendingRequest,
                    onDismiss,
                    accountId,
                    company,
                    scope,
                    draftLoaded,
                    draftBusy,
                    draftData,
                    invoiceLines,
                    linked,
                    draftStore,
                    status,
                    identity,
                    error,
                    explicit = true
                )
            }
        }
        PremiumFormDialog(
            title,
            subtitle,
            help,
            primary,
            confirmEnabled,
            confirm,
            saveDraft,
            "El borrador se guarda al cerrar o con Guardar borrador. El número se asigna al emitir en el servidor. Todos los conceptos de esta factura deben usar el mismo IVA."
        ) {
            dialogBody(
                pendingRequest,
                validation,
                submissionError,
                issuanceEnabled,
                issuanceBlockedReason,
                facturaeCustomerName,
                draftData,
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
                profile,
                linked,
                seriesMenuExpanded,
                availableSeries,
                busy,
                onDismiss,
                accountId,
                scope,
                draftStore,
                identity
            )
        }
    }
}
