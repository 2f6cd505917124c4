@file:JvmName("ClientFiscalDetailsDialogKt")

package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.ClientBillingCenter
import es.rentatec.decatransportes.api.ClientBillingDetailsSnapshot
import es.rentatec.decatransportes.api.ClientBillingDraft
import es.rentatec.decatransportes.api.clientBillingCenterComplete
import es.rentatec.decatransportes.api.clientBillingCenters
import es.rentatec.decatransportes.api.clientBillingPersonTypes
import es.rentatec.decatransportes.api.clientBillingRecipientTypes
import es.rentatec.decatransportes.api.clientBillingSectionTitles
import es.rentatec.decatransportes.api.formatClientBillingAddressLine
import es.rentatec.decatransportes.model.PassengerClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the billing-details dialog: status cards, the identity and contact summary,
// the selected section (recipient and address, DIR3 centers, summary) and the action row.
@Composable
private fun ColumnScope.clientBillingDetailsDialogLambda41(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    onLoad: (ClientBillingDetailsSnapshot) -> Unit,
    client: PassengerClient,
    current: MutableState<ClientBillingDetailsSnapshot?>,
    draft: MutableState<ClientBillingDraft>,
    pending: MutableState<ClientBillingDraft?>,
    conflict: MutableState<Boolean>,
    identityReviewed: MutableState<Boolean>,
    editable: Boolean,
    missing: List<String>,
    dirty: Boolean,
    validation: String?,
    section: MutableIntState,
    centerIndex: MutableIntState,
    discardAction: MutableState<() -> Unit>,
) {
    if (busy.value) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    if (error.value.isNotBlank()) {
        GuidanceCard(
            title = "Revisa la ficha",
            body = error.value,
            modifier = Modifier.fillMaxWidth(),
            tone = "warning",
        )
    }
    if (notice.value.isNotBlank()) {
        GuidanceCard(
            title = "Datos guardados",
            body = notice.value,
            modifier = Modifier.fillMaxWidth(),
            tone = "success",
        )
    }
    // Shown only while a save is unconfirmed and nothing is running. A busy retry shows the
    // progress bar instead of this card.
    if (pending.value != null && !busy.value) {
        GuidanceCard(
            title = "Guardado pendiente de confirmar",
            body = "Reintenta el mismo envío. El borrador permanece bloqueado para evitar que un segundo guardado sustituya datos sin comprobar el resultado anterior.",
            modifier = Modifier.fillMaxWidth(),
            tone = "warning",
        )
    }

        // Nothing below can be edited until a snapshot has been loaded.
        if (current.value == null) {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Loading fills current, draft, pending, conflict and identityReviewed
                        // from the remote snapshot. This button stays visible until current is
                        // set.
                        ClientFiscalDetailsDialog4.clientBillingDetailsDialog4Launch(
                            client = client,
                            busy = busy,
                            error = error,
                            notice = notice,
                            onLoad = onLoad,
                            current = current,
                            draft = draft,
                            pending = pending,
                            conflict = conflict,
                            identityReviewed = identityReviewed,
                        )
                    }
                },
                enabled = !busy.value,
            ) { Text("Abrir y validar borrador") }
        } else {
            // This branch is reached only when current.value was non-null in the check above. The
            // snapshot is copied to a local so every read below uses the same loaded data.
            val loaded = current.value!!
            val fiscalName = loaded.clientName
            val fiscalIdentity = loaded.clientTaxId.ifBlank { "NIF/CIF pendiente" }
            // Blank email or phone entries are dropped so the join adds no stray " · ". If both
            // are blank, the second line of the card is empty.
            val contactSummary = listOf(loaded.clientEmail, loaded.clientPhone)
                .filter(String::isNotBlank)
            GuidanceCard(
                title = "Identidad y contacto",
                body = buildString {
                    append(fiscalName)
                    append(" · ")
                    append(fiscalIdentity)
                    append('\n')
                    append(contactSummary.joinToString(" · "))
                    append("\nLa razón social, el NIF y los contactos se editan desde la ficha general de Clientes.")
                },
                modifier = Modifier.fillMaxWidth(),
            )
            if (loaded.identityChanged) {
                GuidanceCard(
                    title = "Ha cambiado el NIF del cliente",
                    body = "Estos datos estaban asociados a " +
                        "${loaded.storedTaxId.ifBlank { "un NIF sin completar" }}. " +
                        "Revisa la ficha antes de guardarla para " +
                        "${fiscalIdentity.takeIf { loaded.clientTaxId.isNotBlank() } ?: "el cliente actual"}.",
                    modifier = Modifier.fillMaxWidth(),
                    tone = "warning",
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = identityReviewed.value,
                        onCheckedChange = {
                            identityReviewed.value = it
                        },
                        enabled = !busy.value && pending.value == null,
                    )
                    Text(
                        "He revisado los datos para el NIF actual.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                clientBillingSectionTitles.forEachIndexed { index, title ->
                    FilterChip(selected = section.intValue == index, onClick = { section.intValue = index }, label = { Text(title) })
                }
            }
            // The section is the index into clientBillingSectionTitles. 0 is recipient and
            // address, 1 is DIR3 centers, and any other value shows the summary.
            when (section.intValue) {
                0 -> {
                    Text("TIPO DE DESTINATARIO", color = textMuted, style = MaterialTheme.typography.labelMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                        clientBillingRecipientTypes.forEach { (code, label) ->
                            FilterChip(selected = draft.value.recipientType == code, enabled = editable, onClick = { draft.value = draft.value.copy(recipientType = code) }, label = { Text(label) })
                        }
                    }
                    // Person-type chips appear only for "business". The name fields below depend
                    // only on personType, so a draft that already holds "F" keeps them visible
                    // under any recipient type.
                    if (draft.value.recipientType == "business") {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                            clientBillingPersonTypes.forEach { (code, label) ->
                                FilterChip(selected = draft.value.customer.personType == code, enabled = editable, onClick = { draft.value = draft.value.withCustomer(draft.value.customer.copy(personType = code)) }, label = { Text(label) })
                            }
                        }
                    }
                    if (draft.value.customer.personType == "F") {
                        PremiumTextField(draft.value.customer.firstName, { value -> draft.value = draft.value.withCustomer(draft.value.customer.copy(firstName = value)) }, "Nombre", Modifier.fillMaxWidth(), enabled = editable)
                        PremiumTextField(draft.value.customer.lastName1, { value -> draft.value = draft.value.withCustomer(draft.value.customer.copy(lastName1 = value)) }, "Primer apellido", Modifier.fillMaxWidth(), enabled = editable)
                        PremiumTextField(draft.value.customer.lastName2, { value -> draft.value = draft.value.withCustomer(draft.value.customer.copy(lastName2 = value)) }, "Segundo apellido", Modifier.fillMaxWidth(), enabled = editable)
                    }
                    Text("DOMICILIO ESTRUCTURADO", color = textMuted, style = MaterialTheme.typography.labelMedium)
                    ClientBillingAddressFields(
                        address = draft.value.customer.address,
                        editable = editable,
                        onChange = { address ->
                            draft.value = draft.value.withCustomer(draft.value.customer.copy(address = address))
                        },
                    )
                    if (loaded.clientAddress.isNotBlank()) {
                        Text(
                            "Dirección de la ficha general: ${loaded.clientAddress}",
                            color = textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                1 -> {
                    // Centers stay editable for every recipient type. This card only explains that
                    // they appear in the summary when the recipient is "public".
                    if (draft.value.recipientType != "public") {
                        GuidanceCard(
                            title = "Datos de administración opcionales",
                            body = "Puedes conservar los códigos DIR3 si este cliente los utiliza. Selecciona Administración en Destinatario para incluirlos en el resumen de la ficha.",
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Text("CENTROS DIR3", color = textMuted, style = MaterialTheme.typography.labelMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        clientBillingCenters.forEachIndexed { index, (_, label) ->
                            FilterChip(selected = centerIndex.intValue == index, onClick = { centerIndex.intValue = index }, label = { Text(label.substringBefore(" ")) })
                        }
                    }
                    // centerIndex must stay within clientBillingCenters, or this indexing throws.
                    val (key, label) = clientBillingCenters[centerIndex.intValue]
                    // A center absent from the map is edited as an empty one. The first change
                    // adds it to the draft through withCenter.
                    val center: ClientBillingCenter = draft.value.centers[key] ?: ClientBillingCenter()
                    PremiumTextField(
                        value = center.code,
                        onValueChange = { code ->
                            draft.value = draft.value.withCenter(key, center.copy(code = code))
                        },
                        label = "$label · código DIR3",
                        modifier = Modifier.fillMaxWidth(),
                        enabled = editable,
                    )
                    Text("Introduce el código y la dirección facilitados por el organismo. Los tres centros pueden ser diferentes.", color = textMuted, style = MaterialTheme.typography.bodySmall)
                    // Clearing stores an empty center under the key rather than removing the key.
                    TextButton(
                        onClick = {
                            draft.value = draft.value.withCenter(key, ClientBillingCenter())
                        },
                        enabled = editable,
                    ) { Text("Vaciar centro completo") }
                    ClientBillingAddressFields(
                        address = center.address,
                        editable = editable,
                        onChange = { address ->
                            draft.value = draft.value.withCenter(key, center.copy(address = address))
                        },
                    )
                    HorizontalDivider(color = borderSoft)
                    // The 20-character limits are stated in the labels only. Nothing here trims
                    // the input.
                    PremiumTextField(draft.value.contractReference, { value -> draft.value = draft.value.copy(contractReference = value) }, "Referencia de contrato (hasta 20 caracteres)", Modifier.fillMaxWidth(), enabled = editable)
                    PremiumTextField(draft.value.fileReference, { value -> draft.value = draft.value.copy(fileReference = value) }, "Expediente (hasta 20 caracteres)", Modifier.fillMaxWidth(), enabled = editable)
                }
                else -> {
                    if (missing.isEmpty()) {
                        GuidanceCard(
                            title = "Datos principales completados",
                            body = "La ficha contiene los campos habituales del destinatario. Revisa su exactitud y los requisitos de la operación al preparar la factura.",
                            modifier = Modifier.fillMaxWidth(),
                            tone = "success",
                        )
                    } else {
                        GuidanceCard(
                            title = "Puedes guardar y completar después",
                            body = missing.joinToString("\n") { "Pendiente: $it" },
                            modifier = Modifier.fillMaxWidth(),
                            tone = "warning",
                        )
                    }
                    SelectionContainer {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // A recipientType that matches no entry in clientBillingRecipientTypes
                            // shows "Pendiente".
                            Row { Text("Destinatario", color = textMuted, modifier = Modifier.width(128.dp)); Text(clientBillingRecipientTypes.firstOrNull { it.first == draft.value.recipientType }?.second ?: "Pendiente") }
                            Row { Text("Persona", color = textMuted, modifier = Modifier.width(128.dp)); Text(formatClientBillingPersonType(draft.value.customer.personType)) }
                            Row { Text("Domicilio", color = textMuted, modifier = Modifier.width(128.dp)); Text(formatClientBillingAddressLine(draft.value.customer.address)) }
                            // Each map entry is destructured into its key and its center value.
                            // Only entries that clientBillingCenterComplete accepts are counted,
                            // so cleared centers add nothing.
                            Row { Text("Centros con datos", color = textMuted, modifier = Modifier.width(128.dp)); Text(draft.value.centers.count { (code, address) -> clientBillingCenterComplete(code, address) }.toString()) }
                            // Blank references are skipped. For example, contract "A1" with no
                            // file reference shows "contrato A1", and both blank shows "Sin
                            // referencias".
                            Row { Text("Contrato / expediente", color = textMuted, modifier = Modifier.width(128.dp)); Text(listOf(draft.value.contractReference.takeIf(String::isNotBlank)?.let { "contrato $it" }, draft.value.fileReference.takeIf(String::isNotBlank)?.let { "expediente $it" }).filterNotNull().joinToString(" · ").ifBlank { "Sin referencias" }) }
                        }
                    }
                    // The last-saved time is shown only when the draft has no unsaved changes,
                    // because otherwise the summary describes unsaved text.
                    Text(
                        if (dirty) "Resumen del borrador actual, todavía sin guardar." else "Última actualización: ${loaded.updatedAt.ifBlank { "sin datos guardados" }}",
                        color = textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            validation?.let { GuidanceCard(title = "Revisa este campo", body = it, modifier = Modifier.fillMaxWidth(), tone = "warning") }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // original is rebuilt from the loaded snapshot, and target is read before
                // launching. Edits made while the save runs therefore do not change what this
                // request compares or sends.
                OutlinedButton(
                    onClick = {
                        val original = ClientBillingDraft.fromClient(loaded)
                        val target = draft.value
                        scope.launch {
                            ClientFiscalDetailsDialog22.clientBillingDetailsDialog22(
                                client = client,
                                target = target,
                                busy = busy,
                                error = error,
                                notice = notice,
                                onLoad = onLoad,
                                current = current,
                                draft = draft,
                                pending = pending,
                                conflict = conflict,
                                identityReviewed = identityReviewed,
                                original = original,
                            )
                        }
                    },
                    enabled = !busy.value,
                ) { Text(
                    when {
                        // Order matters here: the reviewed case must be tested before the plain
                        // identityChanged case, or it would never be chosen.
                        loaded.identityChanged && identityReviewed.value -> {
                            "Guardar cambios y confirmar datos anteriores"
                        }

                        loaded.identityChanged -> {
                            "Guardar como datos fiscales nuevos"
                        }

                        else -> "Guardar borrador remotamente"
                    },
                ) }
                // With unsaved changes, the reset is stored in discardAction instead of running at
                // once. A clean draft resets immediately.
                TextButton(
                    onClick = {
                        val confirmDiscard: () -> Unit = {
                            error.value = ""
                            notice.value = ""
                            pending.value = null
                            draft.value = if (loaded.identityChanged) {
                                // After an NIF change, a discard starts from a blank draft for the
                                // client rather than from the stored data, because that data
                                // belongs to the previous NIF.
                                ClientBillingDraft.blankForClient(loaded)
                            } else ClientBillingDraft.fromClient(loaded)
                        }
                        if (dirty) discardAction.value = confirmDiscard else confirmDiscard()
                    },
                    enabled = !busy.value,
                ) { Text("Descartar y partir de cero") }
            }
        }
}
