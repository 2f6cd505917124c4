package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.InvoicePendingRequest
import es.rentatec.decatransportes.model.InvoiceLine
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient

// ═════════════════════════════════════════════════════════════════════════════
// Confirmación y secciones del diálogo
// ═════════════════════════════════════════════════════════════════════════════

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
    // A pending request takes precedence over section stepping: while one exists, confirming hands
    // it to onCreate whatever section is showing.
    if (pendingRequest != null) {
        onCreate(pendingRequest)
    } else if (section.value < 2) {
        errorMessage.value = null
        section.value += 1
    } else if (issuanceEnabled) {
        // A Result is either a success or a failure, so exactly one of these two lines acts. A
        // failure with a null message clears the error text.
        candidate.onSuccess(onCreate)
        candidate.exceptionOrNull()?.let { errorMessage.value = it.message }
    }
}

/** Cambia de sección y limpia el aviso de error heredado. */
private fun selectSection(
    errorMessage: MutableState<String?>,
    section: MutableState<Int>,
    index: Int,
) {
    // Clearing before switching keeps an error from one section from showing on another.
    errorMessage.value = null
    section.value = index
}

/** Texto de una etiqueta. */
@Composable
private fun LabelText(label: String) {
    Text(label)
}

// ═════════════════════════════════════════════════════════════════════════════
// Selector de cliente guardado
// ═════════════════════════════════════════════════════════════════════════════

/** Guarda el texto buscado por el operador en el selector de clientes. */
private fun onClientSearchChange(clientSearch: MutableState<String>, value: String) {
    clientSearch.value = value
}

/** Rellena la factura con el cliente elegido y cierra el menú de selección. */
private fun pickClient(
    profile: PassengerBillingProfile,
    raw: MutableState<Map<String, Any?>>,
    linkedIds: MutableState<Set<String>>,
    clientMenu: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    client: PassengerClient,
) {
    chooseClient(profile, raw, linkedIds, clientMenu, errorMessage, client)
}

/** Texto de una fila del selector: nombre y documento fiscal. */
@Composable
private fun ClientItemLabel(client: PassengerClient) {
    Text("${client.name} · ${client.taxId}")
}

/** Cuerpo del menú de clientes: buscador y lista filtrada de clientes guardados. */
@Composable
private fun ColumnScope.ClientMenuContent(
    clientSearch: MutableState<String>,
    clients: List<PassengerClient>,
    raw: MutableState<Map<String, Any?>>,
    profile: PassengerBillingProfile,
    linkedIds: MutableState<Set<String>>,
    clientMenu: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    PremiumTextField(
        clientSearch.value,
        { onClientSearchChange(clientSearch, it) },
        "Buscar cliente",
        Modifier.width(420.dp),
    )
    // A blank search lists every client. Otherwise the text is matched, ignoring case, against the
    // name and tax id joined by a space, so "ana b12" matches a client named "Ana" with tax id
    // "B123".
    clients.filter {
        clientSearch.value.isBlank() || "${it.name} ${it.taxId}".contains(clientSearch.value, true)
    }.take(30).forEach { client ->
        DropdownMenuItem(
            text = { ClientItemLabel(client) },
            onClick = { pickClient(profile, raw, linkedIds, clientMenu, errorMessage, client) },
        )
    }
}

// ═════════════════════════════════════════════════════════════════════════════
// Gestión del cliente y las condiciones fiscales
// ═════════════════════════════════════════════════════════════════════════════

/** Edita el nombre de la factura desvinculándolo del cliente guardado. */
private fun onCustomerNameChange(
    raw: MutableState<Map<String, Any?>>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    value: String,
) {
    update(raw, notice, errorMessage, "customer_name", value)
    // Writes 0 as customer_id after the name, so a hand-typed name is not sent with the id of a
    // client picked earlier.
    update(raw, notice, errorMessage, "customer_id", 0)
}

/** Edita el NIF/CIF en mayúsculas desvinculándolo del cliente guardado. */
private fun onTaxIdChange(
    raw: MutableState<Map<String, Any?>>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    value: String,
) {
    // Stored in upper case, so "b123" is kept as "B123".
    update(raw, notice, errorMessage, "customer_tax_id", value.uppercase())
    // Same unlinking as for the name: a typed tax id no longer carries the picked client's id.
    update(raw, notice, errorMessage, "customer_id", 0)
}

/** Edita la dirección fiscal del cliente. */
private fun onAddressChange(
    raw: MutableState<Map<String, Any?>>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    value: String,
) {
    update(raw, notice, errorMessage, "customer_address", value)
}

/** Edita el correo del cliente. */
private fun onEmailChange(
    raw: MutableState<Map<String, Any?>>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    value: String,
) {
    update(raw, notice, errorMessage, "customer_email", value)
}

/** Edita el teléfono de la factura. */
private fun onPhoneChange(
    raw: MutableState<Map<String, Any?>>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    value: String,
) {
    update(raw, notice, errorMessage, "customer_phone", value)
}

/** Cambia el tipo de destinatario de la factura. */
private fun onRecipientTypeChange(
    raw: MutableState<Map<String, Any?>>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    value: String,
) {
    update(raw, notice, errorMessage, "recipient_type", value)
}

/** Activa o desactiva la preparación del borrador electrónico. */
private fun onPrepareElectronicChange(
    raw: MutableState<Map<String, Any?>>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    value: Boolean,
) {
    update(raw, notice, errorMessage, "prepare_electronic", value)
}

/** Edita los detalles de la factura electrónica. */
private fun onElectronicDetailsChange(
    raw: MutableState<Map<String, Any?>>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    value: String,
) {
    update(raw, notice, errorMessage, "electronic_details", value)
}

// ═════════════════════════════════════════════════════════════════════════════
// Conceptos de la factura
// ═════════════════════════════════════════════════════════════════════════════

/** Cambia el concepto descriptivo de una línea de factura. */
private fun onDescriptionChange(
    line: InvoiceLine,
    lines: MutableState<List<InvoiceLine>>,
    index: Int,
    errorMessage: MutableState<String?>,
    value: String,
) {
    lineChange(lines, index, errorMessage, line.copy(description = value))
}

/** Modifica las unidades de una línea de factura. */
private fun onQuantityChange(
    line: InvoiceLine,
    lines: MutableState<List<InvoiceLine>>,
    index: Int,
    errorMessage: MutableState<String?>,
    value: String,
) {
    lineChange(lines, index, errorMessage, line.copy(quantity = value))
}

/** Modifica el precio unitario de una línea. */
private fun onUnitPriceChange(
    line: InvoiceLine,
    lines: MutableState<List<InvoiceLine>>,
    index: Int,
    errorMessage: MutableState<String?>,
    value: String,
) {
    lineChange(lines, index, errorMessage, line.copy(unitPrice = value))
}

/**
 * Stores the discount as the text entered, as is done for quantity and unit price.
 */
private fun onDiscountChange(
    line: InvoiceLine,
    lines: MutableState<List<InvoiceLine>>,
    index: Int,
    errorMessage: MutableState<String?>,
    value: String,
) {
    lineChange(lines, index, errorMessage, line.copy(discount = value))
}

/** Cambia el tipo de IVA aplicado a todas las líneas a la vez. */
private fun onRateChange(
    lines: MutableState<List<InvoiceLine>>,
    errorMessage: MutableState<String?>,
    rate: String,
) {
    // Every line gets the same rate, overwriting any rate a line had before.
    lines.value = lines.value.map { it.copy(taxRate = rate) }
    errorMessage.value = null
}

/** Sustituye una línea completa de la factura por su versión editada. */
private fun lineChange(
    lines: MutableState<List<InvoiceLine>>,
    index: Int,
    errorMessage: MutableState<String?>,
    changed: InvoiceLine,
) {
    // An index outside the list replaces nothing, but the error is still cleared.
    lines.value = lines.value.mapIndexed { current, line ->
        if (current == index) changed else line
    }
    // Any line edit clears the current error until the next confirmation checks again.
    errorMessage.value = null
}
