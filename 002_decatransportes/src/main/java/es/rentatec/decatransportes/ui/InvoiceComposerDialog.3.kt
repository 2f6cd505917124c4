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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.InvoicePendingRequest
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.InvoiceLine
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.isFacturaeBankTransfer
import org.json.JSONObject
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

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
    rawState: MutableState<JSONObject>,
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
    clients: List<AccountingClient>,
    linkedIdsState: MutableState<List<Long>>,
    seriesMenuState: MutableState<Boolean>,
    availableSeries: List<String>,
    value: (String) -> String,
    update: (String, Any?) -> Unit,
    save: (Boolean) -> Unit,
) {
    // Delegating to the caller's MutableState objects makes every assignment below write straight
    // back to the owning state.
    var raw by rawState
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

    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("Cliente", "Conceptos", "Revisar y emitir").forEachIndexed { index, title ->
            FilterChip(selected = section == index, onClick = { if (loaded && !localBusy) { errorMessage = null; section = index } }, enabled = loaded && !localBusy, label = { Text(title) })
        }
    }
    if (!loaded) Text("Cargando borrador…")
    errorMessage?.let { GuidanceCard("Revisa estos datos", it, variant = "warning", modifier = Modifier.fillMaxWidth()) }
    // The reason a candidate cannot be issued is shown only on the review step, and only when no
    // other error card is showing and no pending request is being recovered.
    if (section == 2 && errorMessage == null && pendingRequest == null) {
        candidate.exceptionOrNull()?.message?.let {
            GuidanceCard("Para poder emitir", it, variant = "warning", modifier = Modifier.fillMaxWidth())
        }
    }
    if (submissionError != null) Text(submissionError, color = MaterialTheme.colorScheme.error)
    notice?.let { Text(it, color = textMuted) }
    if (!issuanceEnabled) GuidanceCard(
        title = "Emisión bloqueada",
        text = issuanceBlockedReason + " Puedes seguir preparando y guardando este borrador sin numerarlo.",
        modifier = Modifier.fillMaxWidth(),
        variant = "warning",
    )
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
                    // Search matches name, trade name, tax id or email, ignoring case. A blank
                    // search matches every client, and at most 10 are listed.
                    clients
                        .filter { client ->
                            listOf(
                                client.name,
                                client.tradeName,
                                client.taxId,
                                client.email,
                            ).any { it.contains(clientSearch, true) }
                        }
                        .take(10)
                        .forEach { client ->
                            DropdownMenuItem(
                                text = { Text("${client.name} · ${client.taxId}") },
                                onClick = {
                                    clientMenu = false
                                    linkedIds = emptyList()
                                    raw = JSONObject(raw.toString()).also {
                                        it.put("recipient_type", "company")
                                        it.put("customer_name", client.name)
                                        it.put("customer_tax_id", client.taxId)
                                        it.put("customer_billing_address", client.billingAddress)
                                        it.put("customer_email", client.email)
                                        it.put("customer_phone", client.phone)
                                        it.put("payment_terms", client.paymentTerms)
                                        it.put("notes", client.notes)
                                        it.put("accounting_client_id", client.id)
                                    }
                                    errorMessage = null
                                },
                            )
                        }
                }
            }
            Text("También puedes escribir los datos del destinatario directamente.", color = textMuted)
            // The name field is locked for a personal electronic recipient and the address field
            // once electronic data is prepared. In those cases the shown values come from
            // displayedCustomerName and displayedCustomerAddress rather than from raw input.
            PremiumTextField(displayedCustomerName, { update("customer_name", it) }, "Razón social / cliente *", Modifier.fillMaxWidth(), enabled = editable && !personalElectronicCustomer)
            PremiumTextField(value("customer_tax_id"), { update("customer_tax_id", it) }, "NIF / CIF *", Modifier.fillMaxWidth(), enabled = editable)
            PremiumTextField(displayedCustomerAddress, { update("customer_billing_address", it) }, "Domicilio fiscal del cliente *", Modifier.fillMaxWidth(), enabled = editable && !electronicPrepared)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                PremiumTextField(value("customer_email"), { update("customer_email", it) }, "Correo", Modifier.weight(1f), enabled = editable)
                PremiumTextField(value("customer_phone"), { update("customer_phone", it) }, "Teléfono", Modifier.weight(1f), enabled = editable)
            }
            InvoiceElectronicFields(
                recipientType = value("recipient_type"),
                onRecipientTypeChange = { update("recipient_type", it) },
                prepareElectronic = data.optBoolean("prepare_electronic"),
                onPrepareElectronicChange = { update("prepare_electronic", it) },
                electronicDetails = value("electronic_details"),
                onElectronicDetailsChange = { update("electronic_details", it) },
                enabled = editable,
            )
        }
        1 -> {
            Text("Conceptos", fontWeight = FontWeight.SemiBold)
            lines.forEachIndexed { index, line ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each edit replaces the whole list, so the change is observed, and swaps
                        // in a copy of this line at its index. It also clears any validation
                        // message.
                        PremiumTextField(line.description, { updated -> lines = lines.toMutableList().also { it[index] = line.copy(description = updated) }; errorMessage = null }, "Concepto ${index + 1} *", Modifier.fillMaxWidth(), enabled = editable)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(line.quantity, { updated -> lines = lines.toMutableList().also { it[index] = line.copy(quantity = updated) }; errorMessage = null }, label = { Text("Cant.") }, modifier = Modifier.weight(1f), enabled = editable)
                            OutlinedTextField(line.unitPrice, { updated -> lines = lines.toMutableList().also { it[index] = line.copy(unitPrice = updated) }; errorMessage = null }, label = { Text("Precio") }, modifier = Modifier.weight(1f), enabled = editable)
                            OutlinedTextField(line.taxRate, { updated -> lines = lines.toMutableList().also { it[index] = line.copy(taxRate = updated) }; errorMessage = null }, label = { Text("IVA %") }, modifier = Modifier.weight(1f), enabled = editable)
                        }
                        // A missing discount is shown as an empty field.
                        OutlinedTextField(line.discountPercent.orEmpty(), { updated -> lines = lines.toMutableList().also { items -> items[index] = line.copy(discountPercent = updated) }; errorMessage = null }, label = { Text("Descuento %") }, modifier = Modifier.fillMaxWidth(), enabled = editable)
                        // Show a line's base only when every line normalizes. The normalized list
                        // is read by the same index as the raw lines.
                        normalized.getOrNull()?.getOrNull(index)?.let { normalizedLine -> Text("Base línea: ${normalizedLine.baseAmount} €") }
                    }
                }
            }
            // lines.first() requires at least one line. A new concept copies the first line's VAT
            // rate, and the list is capped at 100 lines.
            OutlinedButton(
                { lines = lines + InvoiceLine("", taxRate = lines.first().taxRate) },
                enabled = editable && lines.size < 100,
            ) { Icon(Icons.Outlined.Add, null); Text("Añadir concepto") }
            Text("Servicios vinculados (opcionales)", fontWeight = FontWeight.SemiBold)
            Text("Añadir un servicio incorpora su precio como concepto. Puedes dejar esta selección vacía para emitir una factura manual.", color = textMuted)
            // A linked id missing from services is still listed and can be removed, so a stale
            // link never gets stuck.
            linkedIds.forEach { id ->
                Row(Modifier.fillMaxWidth()) {
                    val service = services.firstOrNull { it.id == id }
                    Text(service?.let { "${it.reference} · ${it.date}" } ?: "Servicio #$id no disponible", Modifier.weight(1f))
                    TextButton({ linkedIds = linkedIds.filterNot { it == id } }, enabled = editable) { Text("Quitar") }
                }
            }
            PremiumTextField(serviceSearch, { serviceSearch = it }, "Buscar servicio por referencia, cliente o recorrido", Modifier.fillMaxWidth(), enabled = editable)
            if (serviceSearch.isNotBlank()) {
                // Vehicle tasks and services that are already linked are never offered. The query
                // is matched against reference, client name, origin and destination joined with
                // spaces, so it can span adjacent fields. At most 12 results are shown.
                services.filter { !it.isVehicleTask && it.id !in linkedIds && "${it.reference} ${it.clientName} ${it.origin} ${it.destination}".contains(serviceSearch, true) }.take(12).forEach { service ->
                    TextButton(
                        {
                            val selectedClient = clients.firstOrNull {
                                it.taxId.equals(service.clientTaxId, ignoreCase = true)
                            }
                            // Only fill the recipient from a service when no tax id has been
                            // entered yet and a saved client's tax id matches the service's,
                            // ignoring case. A recipient that is already set is never replaced
                            // here.
                            if (value("customer_tax_id").isBlank() && selectedClient != null) {
                                raw = JSONObject(data.toString()).also {
                                    it.put("recipient_type", "company")
                                    it.put("customer_name", selectedClient.name)
                                    it.put("customer_tax_id", selectedClient.taxId)
                                    it.put("customer_billing_address", selectedClient.billingAddress)
                                    it.put("accounting_client_id", selectedClient.id)
                                }
                            }
                            clientMenu = false
                            linkedIds = linkedIds + service.id
                            // The new line carries only a description. Its price is left empty,
                            // which the notice below points out.
                            lines = lines + InvoiceLine(
                                "${service.reference} · ${service.date}",
                                taxRate = lines.first().taxRate,
                            )
                            errorMessage = null
                            notice = "Servicio añadido. El precio puede completarse con el perfil fiscal."
                        },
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
            // A total is shown only when both base and tax are known. For example, a base of
            // 100.00 and tax of 21.00 give 121,00 € in the es-ES currency format.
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
                // A blank series is shown as the default series label.
                OutlinedButton({ seriesMenu = !seriesMenu }, enabled = editable) { Text(value("series").ifBlank { "Serie por defecto" }) }
                DropdownMenu(seriesMenu, { seriesMenu = false }) {
                    availableSeries.forEach { item -> DropdownMenuItem({ Text(item) }, { seriesMenu = false; update("series", item) }) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                QuoteDateField("Fecha de emisión *", value("issue_date"), { update("issue_date", it) }, editable, Modifier.weight(1f))
                QuoteDateField("Vencimiento", value("due_date"), { update("due_date", it) }, editable, Modifier.weight(1f))
            }
            // Operation date is only asked for when Verifactu is enabled.
            if (verifactuEnabled) QuoteDateField("Fecha de operación *", value("operation_date"), { update("operation_date", it) }, editable, Modifier.fillMaxWidth())
            Text("Domicilio del destinatario: $displayedCustomerAddress", color = textMuted)
            normalized.getOrNull()?.forEach { line -> Text("${line.description} · ${line.quantity} × ${line.unitPrice} € · dto. ${line.discountPercent} % · base ${line.baseAmount} €") }
            PremiumTextField(value("payment_method"), { update("payment_method", it) }, "Forma de pago", Modifier.fillMaxWidth(), enabled = editable)
            // The bank-transfer note appears only when electronic data is prepared and the payment
            // method counts as a Facturae bank transfer.
            if (electronicPrepared &&
                value("payment_method").isFacturaeBankTransfer()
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
        // Going back depends only on the busy flag, not on editable, so the steps stay browsable
        // while editing is locked. Saving a draft requires editable.
        if (section > 0) TextButton({ errorMessage = null; section -= 1 }, enabled = !localBusy) { Text("Anterior") }
        OutlinedButton({ save(false) }, enabled = editable) { Text("Guardar borrador") }
    }
}
