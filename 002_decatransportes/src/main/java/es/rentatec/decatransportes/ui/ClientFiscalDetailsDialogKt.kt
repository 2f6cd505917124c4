/*
 * Renders the billing-details form for one passenger client from state the caller owns, and keeps
 * no state of its own: every edit leaves through onDraftChange as a new draft built with copy,
 * withCustomer or withCenter. The chosen section and DIR3 center also travel out through their own
 * callbacks, as do notices and errors. Until a snapshot exists, the form shows only a button that
 * asks the caller to load one. Once loaded, the snapshot supplies the read-only identity and
 * contact data and the base for discarding edits. The busy flag and a pending save lock the
 * controls that could start or change a save.
 */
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
import es.rentatec.decatransportes.api.clientBillingSummary
import es.rentatec.decatransportes.api.fromClient
import es.rentatec.decatransportes.api.blankForClient
import es.rentatec.decatransportes.api.withCenter
import es.rentatec.decatransportes.api.withCustomer
import es.rentatec.decatransportes.api.formatClientBillingAddressLine
import es.rentatec.decatransportes.api.formatClientBillingPersonType
import es.rentatec.decatransportes.model.PassengerClient
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

// Body of the billing-details dialog: status cards, the identity and contact summary,
// the selected section (recipient and address, DIR3 centers, summary) and the action row.
@Composable
fun ColumnScope.ClientBillingDetailsForm(
    client: PassengerClient,
    snapshot: ClientBillingDetailsSnapshot?,
    draft: ClientBillingDraft,
    onDraftChange: (ClientBillingDraft) -> Unit,
    editable: Boolean,
    missing: List<String>,
    hasChanges: Boolean,
    validationError: String?,
    section: Int,
    onSectionChange: (Int) -> Unit,
    centerIndex: Int,
    onCenterIndexChange: (Int) -> Unit,
    busy: Boolean,
    error: String,
    notice: String,
    conflict: Boolean,
    identityReviewed: Boolean,
    onIdentityReviewedChange: (Boolean) -> Unit,
    pending: Pair<ClientBillingDetailsSnapshot, ClientBillingDraft?>?,
    onReload: () -> Unit,
    onDiscardRequest: (() -> Unit) -> Unit,
    onNotice: (String) -> Unit = {},
    onError: (String) -> Unit = {},
) {
    // The bar only signals that the caller is working; each control below reads busy on its own to
    // disable itself.
    if (busy) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    // Blank or whitespace-only messages are hidden, so the caller clears this card by passing an
    // empty string rather than null.
    if (error.isNotBlank()) {
        GuidanceCard(
            title = "Revisa la ficha",
            body = error,
            modifier = Modifier.fillMaxWidth(),
            tone = "warning",
        )
    }
    // Hidden in the same way as the error card when blank; the caller sets this text, directly or
    // through onNotice after a copy.
    if (notice.isNotBlank()) {
        GuidanceCard(
            title = "Datos guardados",
            body = notice,
            modifier = Modifier.fillMaxWidth(),
            tone = "success",
        )
    }
    // This warning is suppressed while busy, so it appears only between attempts; pending also
    // disables the identity checkbox and the discard button further down.
    if (pending != null && !busy) {
        GuidanceCard(
            title = "Guardado pendiente de confirmar",
            body = "Reintenta el mismo envío. El borrador permanece bloqueado para evitar que un segundo guardado sustituya datos sin comprobar el resultado anterior.",
            modifier = Modifier.fillMaxWidth(),
            tone = "warning",
        )
    }

        // Nothing below this check can render without a snapshot, because every panel reads
        // clientName, tax ID and address data from it.
        if (snapshot == null) {
            // The button only calls onReload and is disabled while busy, so repeated clicks during
            // a load do nothing.
            OutlinedButton(
                onClick = {
                    onReload()
                },
                enabled = !busy,
            ) { Text("Abrir y validar borrador") }
        } else {
            // A non-null local that the click lambdas below capture, such as the copy and discard
            // handlers.
            val loaded = snapshot
            val fiscalName = loaded.clientName
            // A blank tax ID is replaced by a placeholder here, so fiscalIdentity is never empty
            // when it is shown.
            val fiscalIdentity = loaded.clientTaxId.ifBlank { "NIF/CIF pendiente" }
            // Blank email or phone entries are dropped, so a client with only a phone shows just
            // the phone, and one with neither leaves the second line empty.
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
            // Shown only when the snapshot reports the stored data belongs to a different tax ID
            // than the client's current one.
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
                // The checkbox only reports its new value to the caller; whether an unchecked box
                // blocks saving is decided outside this function.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = identityReviewed,
                        onCheckedChange = {
                            onIdentityReviewedChange(it)
                        },
                        enabled = !busy && pending == null,
                    )
                    Text(
                        "He revisado los datos para el NIF actual.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Selecting a chip only calls onSectionChange; the caller must pass the new index back
            // for the panel to switch.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                clientBillingSectionTitles.forEachIndexed { index, title ->
                    FilterChip(selected = section == index, onClick = { onSectionChange(index) }, label = { Text(title) })
                }
            }
            // Index 0 shows the recipient and address panel and 1 the DIR3 panel; every other
            // value, including out-of-range ones, falls to the summary.
            when (section) {
                0 -> {
                    Text("TIPO DE DESTINATARIO", color = textMuted, style = MaterialTheme.typography.labelMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                        clientBillingRecipientTypes.forEach { (code, label) ->
                            FilterChip(selected = draft.recipientType == code, enabled = editable, onClick = {
                                // A private individual is always a natural person and the
                                // administration a legal one; a business keeps the chosen type.
                                val personType = when (code) {
                                    "individual" -> "F"
                                    "public" -> "J"
                                    else -> draft.customer.personType
                                }
                                onDraftChange(draft.copy(recipientType = code).withCustomer(draft.customer.copy(personType = personType)))
                            }, label = { Text(label) })
                        }
                    }
                    // Person-type chips appear only for business recipients, since the recipient
                    // chips above force the type for the other two codes.
                    if (draft.recipientType == "business") {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                            clientBillingPersonTypes.forEach { (code, label) ->
                                FilterChip(selected = draft.customer.personType == code, enabled = editable, onClick = { onDraftChange(draft.withCustomer(draft.customer.copy(personType = code))) }, label = { Text(label) })
                            }
                        }
                    }
                    // Name fields appear only for natural persons; switching to another type hides
                    // them but the copy keeps their values in the draft.
                    if (draft.customer.personType == "F") {
                        PremiumTextField(draft.customer.firstName, { value -> onDraftChange(draft.withCustomer(draft.customer.copy(firstName = value))) }, "Nombre", Modifier.fillMaxWidth(), enabled = editable)
                        PremiumTextField(draft.customer.lastName1, { value -> onDraftChange(draft.withCustomer(draft.customer.copy(lastName1 = value))) }, "Primer apellido", Modifier.fillMaxWidth(), enabled = editable)
                        PremiumTextField(draft.customer.lastName2, { value -> onDraftChange(draft.withCustomer(draft.customer.copy(lastName2 = value))) }, "Segundo apellido", Modifier.fillMaxWidth(), enabled = editable)
                    }
                    Text("DOMICILIO ESTRUCTURADO", color = textMuted, style = MaterialTheme.typography.labelMedium)
                    ClientBillingAddressFields(
                        address = draft.customer.address,
                        editable = editable,
                        onChange = { address ->
                            onDraftChange(draft.withCustomer(draft.customer.copy(address = address)))
                        },
                    )
                    // The general client address is shown for reference only; it is never copied
                    // into the structured address.
                    if (loaded.clientAddress.isNotBlank()) {
                        Text(
                            "Dirección de la ficha general: ${loaded.clientAddress}",
                            color = textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                1 -> {
                    // The hint appears for non-public recipients, but the DIR3 fields stay
                    // editable for every recipient type.
                    if (draft.recipientType != "public") {
                        GuidanceCard(
                            title = "Datos de administración opcionales",
                            body = "Puedes conservar los códigos DIR3 si este cliente los utiliza. Selecciona Administración en Destinatario para incluirlos en el resumen de la ficha.",
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Text("CENTROS DIR3", color = textMuted, style = MaterialTheme.typography.labelMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each chip shows the label's text before the first space, or the whole
                        // label if it has none.
                        clientBillingCenters.forEachIndexed { index, (_, label) ->
                            FilterChip(selected = centerIndex == index, onClick = { onCenterIndexChange(index) }, label = { Text(label.substringBefore(" ")) })
                        }
                    }
                    // centerIndex must be a valid index into clientBillingCenters, or this lookup
                    // throws.
                    val (key, label) = clientBillingCenters[centerIndex]
                    // A center missing from the map is edited as an empty one, so the first
                    // keystroke stores a full center under this key through withCenter.
                    val center: ClientBillingCenter = draft.centers[key] ?: ClientBillingCenter()
                    PremiumTextField(
                        value = center.code,
                        onValueChange = { code ->
                            onDraftChange(draft.withCenter(key, center.copy(code = code)))
                        },
                        label = "$label · código DIR3",
                        modifier = Modifier.fillMaxWidth(),
                        enabled = editable,
                    )
                    Text("Introduce el código y la dirección facilitados por el organismo. Los tres centros pueden ser diferentes.", color = textMuted, style = MaterialTheme.typography.bodySmall)
                    // Replaces the whole entry for this key, code and address alike, with an empty
                    // center.
                    TextButton(
                        onClick = {
                            onDraftChange(draft.withCenter(key, ClientBillingCenter()))
                        },
                        enabled = editable,
                    ) { Text("Vaciar centro completo") }
                    ClientBillingAddressFields(
                        address = center.address,
                        editable = editable,
                        onChange = { address ->
                            onDraftChange(draft.withCenter(key, center.copy(address = address)))
                        },
                    )
                    HorizontalDivider(color = borderSoft)
                    // The field does not cut input to the twenty characters its label mentions;
                    // any limit must come from validation outside this function.
                    PremiumTextField(draft.contractReference, { value -> onDraftChange(draft.copy(contractReference = value)) }, "Referencia de contrato (hasta 20 caracteres)", Modifier.fillMaxWidth(), enabled = editable)
                    PremiumTextField(draft.fileReference, { value -> onDraftChange(draft.copy(fileReference = value)) }, "Expediente (hasta 20 caracteres)", Modifier.fillMaxWidth(), enabled = editable)
                }
                else -> {
                    // The missing list comes from the caller; an empty list is what selects the
                    // success card.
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
                            // An unknown or empty recipient code has no match in
                            // clientBillingRecipientTypes and shows as pending.
                            Row { Text("Destinatario", color = textMuted, modifier = Modifier.width(128.dp)); Text(clientBillingRecipientTypes.firstOrNull { it.first == draft.recipientType }?.second ?: "Pendiente") }
                            Row { Text("Persona", color = textMuted, modifier = Modifier.width(128.dp)); Text(formatClientBillingPersonType(draft.customer.personType)) }
                            Row { Text("Domicilio", color = textMuted, modifier = Modifier.width(128.dp)); Text(formatClientBillingAddressLine(draft.customer.address)) }
                            // Counts map entries for which clientBillingCenterComplete accepts the
                            // key and center, so partly filled centers are left out of the count.
                            Row { Text("Centros con datos", color = textMuted, modifier = Modifier.width(128.dp)); Text(draft.centers.count { (code, address) -> clientBillingCenterComplete(code, address) }.toString()) }
                            // Blank references are dropped; for example, contract C1 with an empty
                            // file reference reads "contrato C1", and both blank read "Sin
                            // referencias".
                            Row { Text("Contrato / expediente", color = textMuted, modifier = Modifier.width(128.dp)); Text(listOf(draft.contractReference.takeIf(String::isNotBlank)?.let { "contrato $it" }, draft.fileReference.takeIf(String::isNotBlank)?.let { "expediente $it" }).filterNotNull().joinToString(" · ").ifBlank { "Sin referencias" }) }
                        }
                    }
                    // With unsaved edits, the line says the summary reflects the draft; otherwise
                    // it shows the snapshot's updatedAt, or a fallback when that is blank.
                    Text(
                        if (hasChanges) "Resumen del borrador actual, todavía sin guardar." else "Última actualización: ${loaded.updatedAt.ifBlank { "sin datos guardados" }}",
                        color = textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The validation message is shown under whichever section is open, so a field error
            // stays visible after switching panels.
            validationError?.let { GuidanceCard(title = "Revisa este campo", body = it, modifier = Modifier.fillMaxWidth(), tone = "warning") }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Copy is disabled only while busy; it still works on a locked or read-only draft,
                // because it just reads the snapshot and draft.
                OutlinedButton(
                    onClick = {
                        // Copies the billing summary to the desktop system clipboard. Any AWT
                        // clipboard failure is caught here and reported instead of thrown.
                        runCatching {
                            // The summary built from both snapshot and draft is written with no
                            // clipboard owner, so no callback runs when other content replaces it.
                            Toolkit.getDefaultToolkit().systemClipboard
                                .setContents(StringSelection(clientBillingSummary(loaded, draft)), null)
                        }.onSuccess {
                            onNotice("Datos copiados al portapapeles. Puedes pegarlos para consultarlos mientras preparas la factura.")
                        }.onFailure {
                            onError("No se pudo copiar. Abre Resumen y selecciona el texto para copiarlo.")
                        }
                    },
                    enabled = !busy,
                ) { Text("Copiar") }
                // The reset rebuilds from the snapshot: a blank draft when the tax ID has changed,
                // so data tied to the old ID is not reused, and otherwise the draft derived from
                // the client's stored data.
                TextButton(
                    onClick = {
                        val confirmDiscard: () -> Unit = {
                            onDraftChange(if (loaded.identityChanged) {
                                // Unsaved edits route the reset through onDiscardRequest, which
                                // gets the reset action to run once the user confirms; without
                                // edits it runs at once.
                                ClientBillingDraft.blankForClient(loaded)
                            } else ClientBillingDraft.fromClient(loaded))
                        }
                        if (hasChanges) onDiscardRequest(confirmDiscard) else confirmDiscard()
                    },
                    enabled = !busy && editable && pending == null,
                ) { Text("Descartar y partir de cero") }
            }
        }
}
