/*
 * Lists a company's independent quotes, edits them in a form dialog, accepts or replans them and
 * prepares an invoice draft from an accepted one. Every button except opening a service goes
 * through the screen's run helper, which allows one action at a time, shows the returned text or
 * the error and clears the busy flag afterwards. reload fetches the quote page on the IO
 * dispatcher and replaces the list; accept and replan go through planQuote, which brackets the
 * request with the workspace callbacks. The editor checks the typed lines and sends euros,
 * percentages and VAT in hundredths, and the invoice helpers save the server's draft as the local
 * draft of «Nueva factura».
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.invoiceLinesJson
import es.rentatec.decatransportes.api.quoteWorkflow
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.IndependentQuoteCustomerDetails
import es.rentatec.decatransportes.util.IndependentQuoteCustomerStore
import es.rentatec.decatransportes.util.InvoiceDraftStore
import es.rentatec.decatransportes.util.QuoteAcceptanceJournal
import es.rentatec.decatransportes.util.independentQuoteNumber
import java.math.BigDecimal
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The «Presupuestos» screen (independent_quotes): the company's quotes, a quote editor that saves
 * through the quote journal, acceptance through the acceptance journal, and the accepted quote
 * handed to invoicing through [onInvoice] (quote id, service id). An accept or replan runs between
 * [beforeAcceptance] and [afterAcceptance], which save the workspace's operations first and read
 * them again after; [onOpenService] opens an accepted quote's service or circuit (group id, ids).
 */
@Composable
fun IndependentQuotesScreen(
    api: DecaApiClient,
    token: String,
    accountId: Long,
    company: CompanyAccess,
    toOpen: MutableState<JSONObject?>? = null,
    beforeAcceptance: suspend () -> Unit = {},
    afterAcceptance: suspend () -> Unit = {},
    onOpenService: (suspend (Long, List<Long>) -> Unit)? = null,
    onInvoice: (Long, Long) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val customerStore = remember { IndependentQuoteCustomerStore() }
    val acceptanceJournal = remember { QuoteAcceptanceJournal() }
    // The list and the value passed as nextBefore are keyed on the company, so switching company
    // starts from an empty list.
    var quotes by remember(company.companyId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val nextBefore = remember(company.companyId) { mutableLongStateOf(0L) }
    // The state object itself is kept so openCircuit can set busy directly, while the delegated
    // busy reads and writes the same value.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    var message by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<JSONObject?>(null) }

    fun show(text: String, error: Boolean) {
        message = text
        failed = error
    }

    // A second action while one runs is dropped, not queued. runCatching catches the failure, so
    // busy is cleared either way and the error text, or a generic message when the exception has
    // none, is shown as an error.
    fun run(action: suspend () -> String) {
        if (busy) return
        busy = true
        scope.launch {
            runCatching { action() }.onSuccess { show(it, false) }
                .onFailure { show(it.message ?: "No se pudo completar la operación.", true) }
            busy = false
        }
    }

    // A result without a «quotes» array gives an empty list; the page is built on the IO
    // dispatcher with this account's customer store.
    suspend fun reload() {
        val result = withContext(Dispatchers.IO) { independentQuotesResult(api, token, company, false, nextBefore) }
        quotes = withContext(Dispatchers.IO) {
            independentQuotesPage(result.optJSONArray("quotes") ?: JSONArray(), result.optInt("workflow_version"), 0, false, customerStore, accountId, company)
        }
    }

    // An accept or replan: the workspace's operations are read again whether it went through or not.
    suspend fun planQuote(body: JSONObject, quote: JSONObject) {
        // beforeAcceptance runs first and finally makes afterAcceptance run even when the request
        // throws; reload is reached only on success, and a failure goes on to run, which shows it.
        beforeAcceptance()
        try {
            withContext(Dispatchers.IO) { independentQuotesAcceptResponse(false, api, token, body, acceptanceJournal, accountId, false, quote) }
        } finally {
            afterAcceptance()
        }
        reload()
    }

    // Runs once per account and company. A quote handed in through toOpen is consumed by setting
    // it to null, so it is not opened again on a later launch.
    LaunchedEffect(accountId, company.companyId) {
        run {
            reload()
            // The quote linked to a service whose «Presupuesto PDF» was asked for.
            toOpen?.value?.let { linked ->
                toOpen.value = null
                // The editor opens for that quote unless its workflow says accepted; a workflow
                // that cannot be read counts as not accepted.
                if (runCatching { quoteWorkflow(linked, required = false) }.getOrNull()?.accepted != true) editing = linked
                "Presupuesto nº ${independentQuoteNumber(linked)} vinculado a este servicio: su PDF se crea con «PDF»."
            } ?: "Presupuestos actualizados."
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Presupuestos", color = brandNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // An empty JSONObject opens the editor for a new quote: its id reads as 0, so the
            // title is «Nuevo presupuesto».
            Button({ editing = JSONObject() }, enabled = !busy) { Text("Nuevo presupuesto") }
            OutlinedButton({ run { reload(); "Presupuestos actualizados." } }, enabled = !busy) { Text("Actualizar") }
        }
        message?.let { Text(it, color = if (failed) MaterialTheme.colorScheme.error else brandNavy) }
        if (quotes.isEmpty()) Text("Todavía no hay presupuestos.", color = textMuted)
        quotes.forEach { quote ->
            val data = quote.getJSONObject("data")
            val workflow = runCatching { quoteWorkflow(quote, required = false) }.getOrNull()
            // total_cents is read with scale 2 and printed with the Spanish locale, so 12345
            // appears as «Total 123,45 €».
            val total = BigDecimal.valueOf(quote.getJSONObject("totals").getLong("total_cents"), 2)
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Nº ${independentQuoteNumber(quote)} · ${data.optString("title").ifBlank { "Presupuesto" }} · ${data.optString("customer_name")}", color = brandNavy, fontWeight = FontWeight.Bold)
                    Text("${data.optString("origin")} → ${data.optString("destination")} · ${quoteDateDisplay(data.optString("departure_date"))} · Total ${"%.2f".format(Locale("es", "ES"), total)} €", color = textMuted, fontSize = 12.sp)
                    // Any quote whose workflow is missing or not accepted is shown as a draft.
                    Text(if (workflow?.accepted == true) "Aceptado · servicio ${workflow.serviceReference}" else "Borrador", color = textMuted, fontSize = 12.sp)
                    if (workflow?.replanAllowed == true) Text(workflow.replanReason, color = textMuted, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Accepted quotes cannot be edited here; their PDF, replan, service and
                        // invoice actions remain.
                        OutlinedButton({ editing = quote }, enabled = !busy && workflow?.accepted != true) { Text("Editar") }
                        OutlinedButton(
                            { run { "Presupuesto PDF guardado en ${withContext(Dispatchers.IO) { createQuotePdf(false, api, token, company, quote) }.absolutePath}" } },
                            enabled = !busy,
                        ) { Text("PDF") }
                        // Each accept sends the revision the list holds as expected_revision and a
                        // new random request_id.
                        if (workflow?.accepted != true) OutlinedButton(
                            {
                                run {
                                    val body = JSONObject().put("action", "accept").put("company_id", company.companyId)
                                        .put("id", quote.getLong("id")).put("expected_revision", quote.getLong("revision"))
                                        .put("request_id", UUID.randomUUID().toString())
                                    planQuote(body, quote)
                                    "Presupuesto aceptado y servicio planificado."
                                }
                            },
                            enabled = !busy,
                        ) { Text("Aceptar") }
                        // Offered only when the workflow allows it; the body is the accept one
                        // with action «replan».
                        if (workflow?.replanAllowed == true) OutlinedButton(
                            {
                                run {
                                    val body = JSONObject().put("action", "replan").put("company_id", company.companyId)
                                        .put("id", quote.getLong("id")).put("expected_revision", quote.getLong("revision"))
                                        .put("request_id", UUID.randomUUID().toString())
                                    planQuote(body, quote)
                                    "Presupuesto planificado de nuevo."
                                }
                            },
                            enabled = !busy,
                        ) { Text("Volver a planificar") }
                        // Not wrapped in run: openCircuit receives the busy state and a local
                        // failure holder, and a non-empty failure is shown as an error. A trip
                        // group id above 0 makes the label «Abrir circuito».
                        if (workflow?.accepted == true && workflow.serviceAvailable && onOpenService != null) OutlinedButton(
                            {
                                scope.launch {
                                    val failure = mutableStateOf("")
                                    openCircuit(onOpenService, workflow, busyState, failure)
                                    if (failure.value.isNotEmpty()) show(failure.value, true)
                                }
                            },
                            enabled = !busy,
                        ) { Text(if (workflow.tripGroupId > 0L) "Abrir circuito" else "Abrir servicio") }
                        // The local draft is stored before onInvoice is called, so when the draft
                        // cannot be fetched or stored onInvoice is skipped and run shows the
                        // error.
                        if (workflow?.accepted == true && workflow.serviceAvailable) {
                            Button(
                                {
                                    run {
                                        acceptedQuoteInvoiceDraft(api, token, accountId, company, quote, customerStore, workflow.serviceId)
                                        onInvoice(quote.getLong("id"), workflow.serviceId)
                                        "Borrador de factura preparado: ábrelo en Facturación · Nueva factura."
                                    }
                                },
                                enabled = !busy,
                            ) { Text("Preparar factura") }
                        }
                    }
                }
            }
        }
    }

    // The customer details are read once per quote opened; if reading them fails the form starts
    // with empty details.
    editing?.let { original ->
        IndependentQuoteEditor(
            original,
            remember(original) { runCatching { customerStore.pendingDetails(accountId, company.companyId, original) }.getOrDefault(IndependentQuoteCustomerDetails()) },
            busy,
            onDismiss = { editing = null },
        ) { data, details ->
            run {
                // optLong gives 0 for a new quote's id and revision; the form's data goes under
                // «data» with a new request_id.
                val body = JSONObject().put("action", "save").put("company_id", company.companyId)
                    .put("id", original.optLong("id")).put("expected_revision", original.optLong("revision"))
                    .put("request_id", UUID.randomUUID().toString()).put("data", data)
                // customerStore.submit gets the body, the typed details and the call that saves
                // the quote, all on the IO dispatcher.
                val saved = withContext(Dispatchers.IO) {
                    customerStore.submit(accountId, body, details) { api.saveIndependentQuote(token, it) }
                }
                // Closing and reloading happen only after a successful save; a failure skips them,
                // so the editor stays open with what was typed.
                editing = null
                reload()
                "Presupuesto nº ${independentQuoteNumber(saved.getJSONObject("quote"))} guardado."
            }
        }
    }
}

/**
 * Turns the server's invoice draft of an accepted quote into the local invoice draft that
 * «Nueva factura» recovers: the quote's customer, lines and service; no number is reserved.
 */
private suspend fun acceptedQuoteInvoiceDraft(
    api: DecaApiClient,
    token: String,
    accountId: Long,
    company: CompanyAccess,
    quote: JSONObject,
    customerStore: IndependentQuoteCustomerStore,
    serviceId: Long,
) = withContext(Dispatchers.IO) {
    // The server's draft for this quote and service comes first; the address is taken from the
    // customer details kept on this device.
    val draft = api.quoteInvoiceDraft(token, company.companyId, quote.getLong("id"), serviceId)
    storeAcceptedQuoteInvoiceDraft(api, token, accountId, company, draft, customerStore.pendingDetails(accountId, company.companyId, quote).address)
}

/** Stores an accepted quote's invoice draft as the local draft of «Nueva factura», with the customer's address. */
internal fun storeAcceptedQuoteInvoiceDraft(
    api: DecaApiClient,
    token: String,
    accountId: Long,
    company: CompanyAccess,
    draft: AcceptedQuoteInvoiceDraft,
    address: String,
) {
    // The company's ordinary series and payment defaults, as «Nueva factura» starts with them.
    val profile = api.invoiceData(token, company.companyId).profile
    // Saved for this account and company with today's issue date, customer_id 0, a business
    // recipient, no electronic invoice, and «Transferencia bancaria» as payment method only when
    // the profile has an IBAN.
    InvoiceDraftStore().save(
        accountId,
        company.companyId,
        JSONObject().put("issue_date", LocalDate.now().toString()).put("customer_id", 0)
            .put("customer_name", draft.customerName).put("customer_tax_id", draft.customerTaxId)
            .put("customer_address", address).put("customer_email", draft.customerEmail)
            .put("customer_phone", draft.customerPhone).put("operation_date", draft.serviceDate)
            .put("recipient_type", "business").put("prepare_electronic", false)
            .put("series", profile.invoiceSeries).put("payment_terms", profile.defaultPaymentTerms)
            .put("payment_method", if (profile.iban.isNotBlank()) "Transferencia bancaria" else "")
            .put("lines", invoiceLinesJson(draft.lines)).put("linked_service_ids", JSONArray(draft.linkedServiceIds)),
    )
}

/** A line of the quote form as typed: concept, quantity, unit price, VAT %, price mode and discount (% or €). */
private data class QuoteFormLine(
    val description: String = "",
    val quantity: String = "1",
    val price: String = "",
    val vat: String = "10",
    val priceMode: String = "net",
    val discountType: String = "none",
    val discount: String = "",
)

// Euros, percentages and VAT rates are typed with two decimals and sent in hundredths (cents, basis points).
private fun hundredths(text: String) = BigDecimal(text.replace(',', '.')).movePointRight(2).longValueExact()

/** The quote form: customer, trip, dates and its priced lines, each with its VAT, price mode and discount. */
@Composable
private fun IndependentQuoteEditor(
    original: JSONObject,
    details: IndependentQuoteCustomerDetails,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (JSONObject, IndependentQuoteCustomerDetails) -> Unit,
) {
    val data = original.optJSONObject("data") ?: JSONObject()
    /**
     * One text state per data key, filled from the quote and rebuilt only when a different quote
     * is opened; onConfirm sends them all trimmed.
     */
    val fields = remember(original) {
        listOf("title", "customer_name", "customer_tax_id", "customer_email", "customer_phone", "origin", "destination", "itinerary", "conditions")
            .associateWith { mutableStateOf(data.optString(it)) }
    }
    var address by remember(original) { mutableStateOf(details.address) }
    var contact by remember(original) { mutableStateOf(details.contactName) }
    var departure by remember(original) { mutableStateOf(data.optString("departure_date")) }
    var returning by remember(original) { mutableStateOf(data.optString("return_date")) }
    /**
     * A quote without a validity date starts with quoteValidityDefault().
     */
    var validity by remember(original) { mutableStateOf(data.optString("validity_date").ifBlank { quoteValidityDefault() }) }
    /**
     * Stored hundredths become text: unit_price_cents 12345 gives «123.45», vat_basis_points 2100
     * gives «21», a missing VAT gives «10», and a discount of 0 leaves the field empty. A quote
     * with no items starts with one blank line.
     */
    var lines by remember(original) {
        val items = data.optJSONArray("items") ?: JSONArray()
        mutableStateOf((0 until items.length()).map { items.getJSONObject(it) }.map { item ->
            QuoteFormLine(
                item.optString("description"), item.optLong("quantity", 1L).toString(),
                if (item.has("unit_price_cents")) BigDecimal.valueOf(item.getLong("unit_price_cents"), 2).toPlainString() else "",
                BigDecimal.valueOf(item.optLong("vat_basis_points", 1000L), 2).stripTrailingZeros().toPlainString(),
                item.optString("price_mode", "net"), item.optString("discount_type", "none"),
                if (item.optLong("discount_value") > 0L) BigDecimal.valueOf(item.getLong("discount_value"), 2).stripTrailingZeros().toPlainString() else "",
            )
        }.ifEmpty { listOf(QuoteFormLine()) })
    }
    /**
     * Recomputed on every recomposition: the first failing check's message becomes the problem,
     * and null means the form may be saved.
     */
    val problem = runCatching {
        validateQuoteDates(departure, returning, validity)
        require(fields.getValue("customer_name").value.isNotBlank() && lines.all { it.description.isNotBlank() }) { "Indica el cliente y el concepto." }
        // hundredths throws on text that is not a number or has more than two decimals, and
        // runCatching turns that into a failed check: «12,5» gives 1250, «1.234» fails. Price goes
        // up to 100,000,000 cents (1,000,000 €), VAT up to 10,000 basis points.
        lines.forEach { line ->
            require(line.quantity.toLongOrNull() in 1L..10_000L) { "La cantidad va de 1 a 10.000." }
            require(runCatching { hundredths(line.price) in 0L..100_000_000L }.getOrDefault(false)) { "Revisa el precio." }
            require(runCatching { hundredths(line.vat) in 0L..10_000L }.getOrDefault(false)) { "El IVA va de 0 a 100 %." }
            // A percentage goes up to 100 %, a fixed amount up to the line's quantity × price.
            val most = if (line.discountType == "percent") 10_000L else line.quantity.toLong() * hundredths(line.price)
            // A fixed discount is capped at quantity × price in cents: 3 × «20» allows up to 6000,
            // that is 60 €. Type «none» skips the check.
            require(line.discountType == "none" || runCatching { hundredths(line.discount) in 0L..most }.getOrDefault(false)) { "Revisa el descuento." }
        }
    }.exceptionOrNull()?.message
    /**
     * Save is enabled only with no problem and no work in progress, and closing is ignored while
     * busy. The sent JSON holds the trimmed fields, the three dates, EUR and each line in units
     * and hundredths, with discount_value 0 when the type is «none».
     */
    PremiumFormDialog(
        title = if (original.optLong("id") > 0L) "Editar presupuesto nº ${independentQuoteNumber(original)}" else "Nuevo presupuesto",
        subtitle = "El número se asigna al guardar.",
        confirmText = "Guardar presupuesto",
        confirmEnabled = problem == null && !busy,
        onDismiss = { if (!busy) onDismiss() },
        onConfirm = {
            val sent = JSONObject()
            fields.forEach { (key, value) -> sent.put(key, value.value.trim()) }
            sent.put("departure_date", departure).put("return_date", returning).put("validity_date", validity).put("currency", "EUR")
                .put("items", JSONArray(lines.map { line ->
                    JSONObject().put("description", line.description.trim()).put("quantity", line.quantity.toLong())
                        .put("unit_price_cents", hundredths(line.price)).put("vat_basis_points", hundredths(line.vat))
                        .put("price_mode", line.priceMode).put("discount_type", line.discountType)
                        .put("discount_value", if (line.discountType == "none") 0L else hundredths(line.discount))
                }))
            onSave(sent, IndependentQuoteCustomerDetails(address.trim(), contact.trim()))
        },
    ) {
        PremiumTextField(fields.getValue("title").value, { fields.getValue("title").value = it }, "Título", Modifier.fillMaxWidth(), enabled = !busy)
        PremiumTextField(fields.getValue("customer_name").value, { fields.getValue("customer_name").value = it }, "Cliente *", Modifier.fillMaxWidth(), enabled = !busy)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The tax id is upper-cased as it is typed.
            PremiumTextField(fields.getValue("customer_tax_id").value, { fields.getValue("customer_tax_id").value = it.uppercase() }, "NIF / CIF", Modifier.weight(1f), enabled = !busy)
            PremiumTextField(contact, { contact = it }, "Persona de contacto", Modifier.weight(1f), enabled = !busy)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PremiumTextField(fields.getValue("customer_email").value, { fields.getValue("customer_email").value = it }, "Correo", Modifier.weight(1f), enabled = !busy)
            PremiumTextField(fields.getValue("customer_phone").value, { fields.getValue("customer_phone").value = it }, "Teléfono", Modifier.weight(1f), enabled = !busy)
        }
        // Address and contact go into the customer details passed to onSave, not into the quote's
        // data.
        PremiumTextField(address, { address = it }, "Dirección del cliente (solo en este equipo)", Modifier.fillMaxWidth(), enabled = !busy)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PremiumTextField(fields.getValue("origin").value, { fields.getValue("origin").value = it }, "Origen", Modifier.weight(1f), enabled = !busy)
            PremiumTextField(fields.getValue("destination").value, { fields.getValue("destination").value = it }, "Destino", Modifier.weight(1f), enabled = !busy)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            QuoteDateField("Salida", departure, { departure = it }, !busy, Modifier.weight(1f))
            QuoteDateField("Regreso", returning, { returning = it }, !busy, Modifier.weight(1f))
            QuoteDateField("Válido hasta", validity, { validity = it }, !busy, Modifier.weight(1f))
        }
        PremiumTextField(fields.getValue("itinerary").value, { fields.getValue("itinerary").value = it }, "Itinerario", Modifier.fillMaxWidth(), singleLine = false, minLines = 2, enabled = !busy)
        lines.forEachIndexed { index, line ->
            // Each edit swaps in a changed copy of this line at its index.
            fun edit(changed: QuoteFormLine) { lines = lines.toMutableList().also { it[index] = changed } }
            // Every field change replaces this line with an edited copy through edit.
            PremiumTextField(line.description, { edit(line.copy(description = it)) }, "Concepto ${index + 1} *", Modifier.fillMaxWidth(), enabled = !busy)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PremiumTextField(line.quantity, { edit(line.copy(quantity = it)) }, "Cantidad", Modifier.weight(1f), enabled = !busy)
                PremiumTextField(line.price, { edit(line.copy(price = it)) }, if (line.priceMode == "gross") "Precio con IVA (€)" else "Precio sin IVA (€)", Modifier.weight(1f), enabled = !busy)
                PremiumTextField(line.vat, { edit(line.copy(vat = it)) }, "IVA %", Modifier.weight(1f), enabled = !busy)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Dropdown("Precio", line.priceMode, listOf("net" to "Sin IVA", "gross" to "Con IVA incluido"), Modifier.weight(1f), !busy) { edit(line.copy(priceMode = it)) }
                Dropdown("Descuento", line.discountType, listOf("none" to "Sin descuento", "percent" to "Porcentaje", "fixed" to "Importe fijo"), Modifier.weight(1f), !busy) {
                    edit(line.copy(discountType = it))
                }
                // The discount field hides for «none» but its text is kept; while the type is
                // «none» it is sent as 0.
                if (line.discountType != "none") PremiumTextField(line.discount, { edit(line.copy(discount = it)) }, if (line.discountType == "percent") "Descuento %" else "Descuento (€)", Modifier.weight(1f), enabled = !busy)
            }
            // Shown only while another line remains, so the quote keeps at least one.
            if (lines.size > 1) TextButton({ lines = lines.filterIndexed { i, _ -> i != index } }, enabled = !busy) { Text("Eliminar concepto") }
        }
        // The form stops adding lines at 100.
        OutlinedButton({ lines = lines + QuoteFormLine() }, enabled = !busy && lines.size < 100) { Text("Añadir concepto") }
        PremiumTextField(fields.getValue("conditions").value, { fields.getValue("conditions").value = it }, "Condiciones", Modifier.fillMaxWidth(), singleLine = false, minLines = 2, enabled = !busy)
        // The validation message shows under the form while the save button stays disabled.
        problem?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
    }
}
