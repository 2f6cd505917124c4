/*
 * Renders the body of a three-step invoice composer (client, lines, issuance) inside a column. The
 * draft is held as a JSONObject in `raw`, with separate mutable states for the invoice lines,
 * linked service ids, accepted quote drafts and verified source ids. Values derived from the
 * draft, such as `data`, `normalized`, the totals and the displayed names and addresses, come in
 * as parameters, while edits flow back through the local `edit` helper or the
 * `invoiceComposerDialog*` helpers, which receive the same states. `section` selects which block
 * is drawn. The messages, the guidance cards and the Back and Save row surround every section.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.api.InvoicePendingRequest
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.InvoiceLine
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.InvoiceDraftStore
import es.rentatec.decatransportes.util.isFacturaeBankTransfer
import org.json.JSONObject
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * Form content of the invoice composer dialog: section chips, guidance cards,
 * the client, lines and issuance sections, and the navigation and save row.
 */
@Composable
private fun ColumnScope.InvoiceComposerDialogContent(
    pendingRequest: InvoicePendingRequest?,
    candidate: Result<*>,
    submissionError: String?,
    loadServiceQuote: (suspend (Long) -> AcceptedQuoteInvoiceDraft?)?,
    localBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    accountId: Long,
    company: CompanyAccess,
    linkedIds: MutableState<List<Long>>,
    services: List<PassengerService>,
    latestIdentity: State<String>,
    acceptedSources: MutableState<Map<Long, AcceptedQuoteInvoiceDraft>>,
    verifiedSourceIds: MutableState<Set<Long>>,
    errorMessage: MutableState<String?>,
    editable: Boolean,
    initialQuoteDraft: AcceptedQuoteInvoiceDraft?,
    clients: List<CustomerRef>,
    raw: MutableState<JSONObject?>,
    profile: PassengerBillingProfile,
    lines: MutableState<List<InvoiceLine>>,
    notice: MutableState<String?>,
    draftLoadFailed: MutableState<Boolean>,
    busy: Boolean,
    issuanceEnabled: Boolean,
    issuanceBlockedReason: String,
    displayedCustomerName: String,
    personalElectronicCustomer: Boolean,
    displayedCustomerAddress: String,
    electronicPrepared: Boolean,
    data: JSONObject,
    serviceSearch: MutableState<String>,
    totalBase: BigDecimal?,
    taxAmount: BigDecimal?,
    displayedIssuerAddress: String,
    verifactuEnabled: Boolean,
    normalized: Result<List<InvoiceLine>>,
    section: MutableState<Int>,
    loaded: MutableState<Boolean>,
    clientMenu: MutableState<Boolean>,
    clientSearch: MutableState<String>,
    seriesMenu: MutableState<Boolean>,
    availableSeries: List<String>,
    onDismiss: () -> Unit,
    effectiveDraftStore: InvoiceDraftStore
) {
    // Applies a change to a copy of the draft data and clears the messages of the previous state.
    fun edit(block: JSONObject.() -> Unit) {
        // Copies the draft through a `toString` round trip and applies the block to that copy.
        // Assigning a new instance to `raw` is what lets Compose see the change, because mutating
        // the held object in place would leave the state's reference unchanged. A null draft
        // starts from an empty object, so the first edit creates it.
        raw.value = JSONObject((raw.value ?: JSONObject()).toString()).apply { block() }
        // Every field edit clears the error and the notice, so a warning about the old data does
        // not stay on screen after the user changes it.
        errorMessage.value = null
        notice.value = null
    }

    // The section chips get the same `section`, `loaded`, `localBusy` and `errorMessage` states
    // that the Back button below uses, so both ways of moving between sections share one index.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        invoiceComposerDialogSectionChips(errorMessage, section, loaded, localBusy)
    }
    // The loading hint sits above the fields, and the fields are still drawn before the draft has
    // loaded.
    if (!loaded.value) {
        Text("Cargando borrador…")
    }
    // A pending error is shown on every section, before the section-specific content.
    errorMessage.value?.let {
        GuidanceCard(
            "Revisa estos datos",
            it,
            Modifier.fillMaxWidth(),
            "warning"
        )
    }
    // The reason `candidate` failed is shown only on the issuance section. It is hidden while
    // another error is shown, so two warning cards never stack, and it is hidden while a pending
    // request is being recovered, which has its own card below.
    if (
        section.value == 2 &&
        errorMessage.value == null &&
        pendingRequest == null
    ) {
        candidate
            .exceptionOrNull()
            ?.message
            ?.let {
                GuidanceCard(
                    "Para poder emitir",
                    it,
                    Modifier.fillMaxWidth(),
                    "warning"
                )
            }
    }
    submissionError?.let {
        Text(
            it,
            color =
                MaterialTheme.colorScheme.error
        )
    }
    notice.value?.let {
        Text(
            it,
            color = TextMuted
        )
    }
    // The sync button appears only when a quote loader was supplied and at least one linked id is
    // missing from `verifiedSourceIds`. For example, linked [4, 7] with verified {4} shows it,
    // while verified {4, 7} hides it.
    loadServiceQuote?.let { loadQuote ->
        val hasUnverifiedSources = linkedIds.value.any {
            it !in verifiedSourceIds.value
        }
        if (hasUnverifiedSources) {
            TextButton(
                onClick = {
                    invoiceComposerDialogSync(
                        scope,
                        localBusy,
                        loadQuote,
                        accountId,
                        company,
                        services,
                        linkedIds,
                        latestIdentity,
                        acceptedSources,
                        verifiedSourceIds,
                        errorMessage
                    )
                },
                enabled = editable
            ) {
                Text("Sincronizar")
            }
        }
    }
    // The accepted-quote button needs the draft to be loaded, neither the caller nor this dialog
    // to be busy, and no pending request. Loading a quote replaces the draft's client, lines and
    // sources, which a recovered request must keep as sent.
    initialQuoteDraft?.let { loadedQuote ->
        TextButton(
            onClick = {
                invoiceComposerDialogLoadQuote(loadedQuote, clients, profile, raw, lines, linkedIds, acceptedSources, verifiedSourceIds, notice, errorMessage, draftLoadFailed)
            },
            enabled = loaded.value &&
                !busy &&
                !localBusy.value &&
                pendingRequest == null
        ) {
            Text(
                "Cargar presupuesto aceptado"
            )
        }
    }
    // Blocked issuance does not disable editing, and the card explains that saving a draft still
    // works.
    if (!issuanceEnabled) {
        GuidanceCard(
            "Emisión bloqueada",
            "$issuanceBlockedReason Puedes seguir preparando y guardando este borrador sin numerarlo.",
            Modifier.fillMaxWidth(),
            "warning"
        )
    }
    // The pending-request card goes with the `editable` flag used by the fields, which the caller
    // is expected to turn off in this case.
    if (pendingRequest != null) {
        GuidanceCard(
            "Envío pendiente de confirmar",
            "Se recuperará la petición original con sus mismos conceptos y clave. La edición está bloqueada.",
            Modifier.fillMaxWidth(),
            "warning"
        )
    }
    // Section 0 holds the client data, section 1 the lines and linked services, and section 2 the
    // issuance details and summary.
    when (section.value) {
        0 -> {
            Box(
                contentAlignment =
                    Alignment.TopStart
            ) {
                // Toggles the client picker. The menu content receives `clientMenu` as well, so it
                // can close itself after a client is chosen.
                OutlinedButton(
                    onClick = {
                        clientMenu.value =
                            !clientMenu.value
                    },
                    enabled = editable
                ) {
                    Text("Cliente")
                }
                DropdownMenu(
                    expanded =
                        clientMenu.value,
                    onDismissRequest = {
                        clientMenu.value = false
                    }
                ) {
                    invoiceComposerDialogClientMenu(clientSearch, clients, raw, profile, linkedIds, acceptedSources, verifiedSourceIds, clientMenu, errorMessage)
                }
            }
            Text(
                "También puedes escribir los datos del destinatario directamente.",
                color =
                    TextMuted
            )
            // Shows `displayedCustomerName` but writes `customer_name`, so what is displayed can
            // differ from the raw key. Editing is disabled for a personal electronic customer.
            PremiumTextField(
                value = displayedCustomerName,
                onValueChange = {
                    edit {
                        put(
                            "customer_name",
                            it
                        )
                    }
                },
                label =
                    "Razón social / cliente *",
                modifier =
                    Modifier.fillMaxWidth(),
                enabled = editable &&
                    !personalElectronicCustomer
            )
            PremiumTextField(
                value = invoiceComposerDialogValue(
                    data,
                    "customer_tax_id"
                ),
                onValueChange = {
                    edit {
                        put(
                            "customer_tax_id",
                            it
                        )
                    }
                },
                label = "NIF / CIF *",
                modifier =
                    Modifier.fillMaxWidth(),
                enabled = editable
            )
            // The address field is locked once the electronic invoice is prepared. Edits write
            // `customer_address_line1`, while the shown value comes from
            // `displayedCustomerAddress`.
            PremiumTextField(
                value = displayedCustomerAddress,
                onValueChange = {
                    edit {
                        put(
                            "customer_address_line1",
                            it
                        )
                    }
                },
                label =
                    "Domicilio fiscal del cliente *",
                modifier =
                    Modifier.fillMaxWidth(),
                enabled = editable &&
                    !electronicPrepared
            )
            Row(
                horizontalArrangement =
                    Arrangement.spacedBy(8.dp)
            ) {
                PremiumTextField(
                    value = invoiceComposerDialogValue(
                        data,
                        "customer_email"
                    ),
                    onValueChange = {
                        edit {
                            put(
                                "customer_email",
                                it
                            )
                        }
                    },
                    label = "Correo",
                    modifier =
                        Modifier.weight(1f),
                    enabled = editable
                )
                PremiumTextField(
                    value = invoiceComposerDialogValue(
                        data,
                        "customer_phone"
                    ),
                    onValueChange = {
                        edit {
                            put(
                                "customer_phone",
                                it
                            )
                        }
                    },
                    label = "Teléfono",
                    modifier =
                        Modifier.weight(1f),
                    enabled = editable
                )
            }
            // The arguments are positional pairs: recipient type, the `prepare_electronic` flag
            // and the electronic details, each followed by a setter that writes the same key
            // through `edit`.
            InvoiceElectronicFields(
                invoiceComposerDialogValue(
                    data,
                    "recipient_type"
                ),
                { value: String ->
                    edit {
                        put(
                            "recipient_type",
                            value
                        )
                    }
                },
                data.optBoolean(
                    "prepare_electronic"
                ),
                { enabled: Boolean ->
                    edit {
                        put(
                            "prepare_electronic",
                            enabled
                        )
                    }
                },
                invoiceComposerDialogValue(
                    data,
                    "electronic_details"
                ),
                { value: String ->
                    edit {
                        put(
                            "electronic_details",
                            value
                        )
                    }
                },
                editable
            )
        }
        1 -> {
            Text(
                "Conceptos",
                fontWeight =
                    FontWeight.SemiBold
            )
            // Each line gets its index, so the editor can replace that position in `lines`.
            // `normalized` is passed along for per-line feedback.
            lines.value.forEachIndexed {
                    index,
                    line ->
                OutlinedCard(
                    Modifier
                        .fillMaxWidth()
                ) {
                    invoiceComposerDialogLineEditor(line, lines, index, errorMessage, editable, normalized)
                }
            }
            // A new blank line inherits the tax rate of the first line. Adding stops at 100 lines,
            // the same cap that disables linking services below.
            OutlinedButton(
                onClick = {
                    lines.value = lines.value +
                        InvoiceLine(
                            description = "",
                            taxRate =
                                lines.value.first()
                                    .taxRate
                        )
                },
                enabled =
                    editable &&
                        lines.value.size < 100
            ) {
                Text("Añadir concepto")
            }
            Text(
                "Servicios vinculados (opcionales)",
                fontWeight =
                    FontWeight.SemiBold
            )
            Text(
                "Añadir un servicio recupera los conceptos de su presupuesto aceptado, si lo tiene; en los demás servicios utiliza su precio. Puedes dejar esta selección vacía para emitir una factura manual.",
                color =
                    TextMuted
            )
            // A circuit quote covers several services; it is listed once.
            linkedIds.value
                .distinctBy { serviceId ->
                    acceptedSources.value[
                        serviceId
                    ]
                        ?.let {
                            "quote:${it.quoteId}"
                        }
                        ?: "service:$serviceId"
                }
                .forEach { serviceId ->
                val quoteDraft =
                    acceptedSources.value[
                        serviceId
                    ]
                // A quote with `tripGroupId` above zero is labelled as a circuit with its day
                // count and route. Otherwise the service is looked up by id in `services`. For
                // example, ids [10, 11, 12] from quote 5 plus id 20 without a quote give two rows,
                // the circuit and service 20. A service id absent from `services` still gets a
                // row, with a placeholder text.
                val serviceLabel =
                    if (
                        quoteDraft == null ||
                        quoteDraft
                            .tripGroupId
                            <= 0L
                    ) {
                        services
                            .firstOrNull {
                                it.id ==
                                    serviceId
                            }
                            ?.let {
                                "${it.reference} · ${it.date}"
                            }
                            ?: "Servicio #$serviceId no disponible"
                    } else {
                        "Circuito · ${quoteDraft.linkedServiceIds.size} jornadas · ${quoteDraft.serviceFrom} — ${quoteDraft.serviceTo}"
                    }
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment =
                        Alignment.Top
                ) {
                    Text(
                        serviceLabel,
                        Modifier.weight(1f)
                    )
                    // Removes the whole source: every service id of the row's quote, or just this
                    // id when there is no quote. It takes them out of all three states together,
                    // so they stay consistent. Removing the circuit row above drops 10, 11 and 12
                    // at once. Lines already added from that source stay in `lines`.
                    TextButton(
                        onClick = {
                            val source =
                                quoteDraft
                                    ?.linkedServiceIds
                                    ?.toSet()
                                    ?: setOf(
                                        serviceId
                                    )
                            linkedIds.value =
                                linkedIds.value
                                    .filterNot {
                                        it in
                                            source
                                    }
                            acceptedSources.value =
                                acceptedSources.value -
                                    source
                            verifiedSourceIds.value =
                                verifiedSourceIds.value -
                                    source
                        },
                        enabled = editable
                    ) {
                        Text("Quitar")
                    }
                }
            }
            // The query lives in its own state and is not written into the draft.
            PremiumTextField(
                value = serviceSearch.value,
                onValueChange = {
                    serviceSearch.value =
                        it
                },
                label = "Buscar servicio por referencia, cliente o recorrido",
                modifier =
                    Modifier.fillMaxWidth(),
                enabled = editable
            )
            // Results appear only for a non-blank query. Vehicle tasks and already-linked services
            // are excluded, and at most 12 matches are listed. The match is a case-insensitive
            // substring of reference, client, origin and destination joined by spaces, so a query
            // like "R-12 acme" can match across two fields.
            if (serviceSearch.value.isNotBlank()) {
                services
                    .filter { service ->
                        !service
                            .isVehicleTask &&
                            service.id !in
                                linkedIds.value &&
                            "${service.reference} ${service.clientName} ${service.origin} ${service.destination}"
                                .contains(
                                    serviceSearch.value,
                                    ignoreCase =
                                        true
                                )
                    }
                    .take(12)
                    .forEach { service ->
                    TextButton(
                        onClick = {
                            invoiceComposerDialogLinkService(accountId, company, scope, localBusy, errorMessage, loadServiceQuote, service, clients, latestIdentity, lines, services, linkedIds, acceptedSources, data, profile, raw, verifiedSourceIds, clientMenu, notice)
                        },
                        enabled =
                            editable &&
                                lines.value.size <
                                100 &&
                                (invoiceComposerDialogValue(
                                    data,
                                    "customer_tax_id"
                                ).isBlank() ||
                                    service.clientTaxId
                                        .equals(
                                            invoiceComposerDialogValue(
                                                data,
                                                "customer_tax_id"
                                            ),
                                            true
                                        ))
                    ) {
                        // A service can be linked only while the draft has no client tax id or the
                        // service's `clientTaxId` equals it, ignoring case. With "B123" in the
                        // draft, a service for "b123" is enabled and one for "A999" is not.
                        Text(
                            service.reference
                        )
                    }
                }
            }
        }
        // The issuance section summarises the invoice and collects series, dates and payment data.
        2 -> {
            // The total is base plus tax, formatted as a Spanish euro amount. If either value is
            // null, a dash is shown instead.
            val formattedTotal =
                if (
                    totalBase != null &&
                    taxAmount != null
                ) {
                    val currencyFormatter =
                        NumberFormat
                            .getCurrencyInstance(
                                Locale(
                                    "es",
                                    "ES"
                                )
                            )
                    currencyFormatter.format(totalBase + taxAmount)
                } else {
                    "—"
                }
            // Base and tax use `toPlainString`, so large or small amounts never appear in exponent
            // notation.
            GuidanceCard(
                "Total: $formattedTotal",
                "$displayedCustomerName · ${invoiceComposerDialogValue(data, "customer_tax_id")}\nBase ${totalBase?.toPlainString() ?: "—"} € + IVA ${taxAmount?.toPlainString() ?: "—"} €",
                Modifier.fillMaxWidth(),
                "success"
            )
            Text(
                "Emite: ${company.legalName} · ${company.taxId}",
                fontWeight =
                    FontWeight.SemiBold
            )
            Text(
                displayedIssuerAddress,
                color =
                    TextMuted
            )
            Box(
                contentAlignment =
                    Alignment.TopStart
            ) {
                // Same toggle pattern as the client picker. The series menu content receives
                // `seriesMenu` so it can close itself.
                OutlinedButton(
                    onClick = {
                        seriesMenu.value =
                            !seriesMenu.value
                    },
                    enabled = editable
                ) {
                    Text("Serie")
                }
                DropdownMenu(
                    expanded =
                        seriesMenu.value,
                    onDismissRequest = {
                        seriesMenu.value = false
                    }
                ) {
                    invoiceComposerDialogSeriesMenu(availableSeries, raw, notice, errorMessage, seriesMenu)
                }
            }
            Row(
                horizontalArrangement =
                    Arrangement.spacedBy(8.dp)
            ) {
                // The date fields write through `edit` under their raw keys, so a date change also
                // clears the error and the notice.
                QuoteDateField(
                    "Fecha de emisión *",
                    invoiceComposerDialogValue(
                        data,
                        "issue_date"
                    ),
                    {
                        edit {
                            put(
                                "issue_date",
                                it
                            )
                        }
                    },
                    editable,
                    Modifier.weight(1f)
                )
                QuoteDateField(
                    "Vencimiento",
                    invoiceComposerDialogValue(
                        data,
                        "due_date"
                    ),
                    {
                        edit {
                            put(
                                "due_date",
                                it
                            )
                        }
                    },
                    editable,
                    Modifier.weight(1f)
                )
            }
            // The operation date field is offered only when `verifactuEnabled` is true.
            if (verifactuEnabled) {
                QuoteDateField(
                    "Fecha de operación *",
                    invoiceComposerDialogValue(
                        data,
                        "operation_date"
                    ),
                    {
                        edit {
                            put(
                                "operation_date",
                                it
                            )
                        }
                    },
                    editable,
                    Modifier.fillMaxWidth()
                )
            }
            Text(
                "Domicilio del destinatario: $displayedCustomerAddress",
                color =
                    TextMuted
            )
            // The line summary reads `normalized`, not `lines`, so it shows values only when
            // normalisation succeeded. On failure nothing is listed here.
            normalized.getOrNull()
                ?.forEach { line ->
                Text(
                    "${line.description} · ${line.quantity} × ${line.unitPrice} € · dto. ${line.discountPercent} % · base ${line.baseAmount} €"
                )
            }
            PremiumTextField(
                value = invoiceComposerDialogValue(
                    data,
                    "payment_method"
                ),
                onValueChange = {
                    edit {
                        put(
                            "payment_method",
                            it
                        )
                    }
                },
                label =
                    "Forma de pago",
                modifier =
                    Modifier.fillMaxWidth(),
                enabled = editable
            )
            // The IBAN hint appears only for a prepared electronic invoice whose payment method
            // `isFacturaeBankTransfer` accepts.
            if (
                electronicPrepared &&
                isFacturaeBankTransfer(
                    invoiceComposerDialogValue(
                        data,
                        "payment_method"
                    )
                )
            ) {
                Text(
                    "Facturae incluirá la fecha de vencimiento y el IBAN de tu empresa. Revisa el IBAN en Datos fiscales antes de emitir.",
                    color =
                        TextMuted
                )
            }
            PremiumTextField(
                value = invoiceComposerDialogValue(
                    data,
                    "payment_terms"
                ),
                onValueChange = {
                    edit {
                        put(
                            "payment_terms",
                            it
                        )
                    }
                },
                label =
                    "Condiciones de pago",
                modifier =
                    Modifier.fillMaxWidth(),
                enabled = editable
            )
            // Notes are multi-line, with at least two lines shown, unlike the other single-line
            // text fields.
            PremiumTextField(
                value = invoiceComposerDialogValue(
                    data,
                    "notes"
                ),
                onValueChange = {
                    edit {
                        put(
                            "notes",
                            it
                        )
                    }
                },
                label =
                    "Observaciones",
                modifier =
                    Modifier.fillMaxWidth(),
                singleLine = false,
                minLines = 2,
                enabled = editable
            )
            Text(
                "La emisión conserva una copia de los datos y conceptos. Revisa el IVA aplicable antes de continuar; este flujo no configura otros regímenes fiscales.",
                color =
                    TextMuted
            )
        }
    }
    // Navigation and saving row shared by all sections.
    Row(
        horizontalArrangement =
            Arrangement.spacedBy(8.dp)
    ) {
        // Back appears only after the first section. It clears the error so a message about the
        // later section does not carry over, and it is disabled while a local operation runs.
        if (section.value > 0) {
            TextButton(
                onClick = {
                    errorMessage.value = null
                    section.value = section.value - 1
                },
                enabled = !localBusy.value
            ) {
                Text("Atrás")
            }
        }
        // Saving hands the whole draft state and the draft store to `invoiceComposerDialogSave`.
        // It is enabled exactly when fields are editable.
        OutlinedButton(
            onClick = {
                invoiceComposerDialogSave(busy, onDismiss, pendingRequest, accountId, company, scope, loaded, localBusy, draftLoadFailed, raw, lines, linkedIds, effectiveDraftStore, notice, latestIdentity, errorMessage, false)
            },
            enabled = editable
        ) {
            Text("Guardar borrador")
        }
    }
}
