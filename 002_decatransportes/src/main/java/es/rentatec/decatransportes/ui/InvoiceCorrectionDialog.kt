/*
 * Builds a corrective invoice that changes the taxable base of an existing passenger invoice,
 * turning the dialog's inputs into a request through invoiceCorrectionRequest. All form state is
 * remembered under the original invoice's id, so opening the dialog for another invoice starts
 * every field afresh. A derived flag enables the confirm button, and create() builds the request,
 * passing it to onCreate or showing the thrown message. When verifactuEnabled is true, an
 * operation date, a type R1 to R4 and a confirmation of that type are also required.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.InvoicePendingRequest
import es.rentatec.decatransportes.api.invoiceCorrectionRequest
import es.rentatec.decatransportes.model.PassengerInvoice
import java.time.LocalDate

@Composable
fun InvoiceCorrectionDialog(
    companyId: Long,
    original: PassengerInvoice,
    busy: Boolean,
    onDismiss: () -> Unit,
    onCreate: (InvoicePendingRequest) -> Unit,
    verifactuEnabled: Boolean = false
) {
    // The issue date defaults to today's ISO date, and the series defaults to "R" followed by the
    // current year. Edits survive recomposition until original.id changes.
    var date by remember(original.id) { mutableStateOf(LocalDate.now().toString()) }
    var series by remember(original.id) { mutableStateOf("R${LocalDate.now().year}") }
    var reason by remember(original.id) { mutableStateOf("") }
    var basisDifference by remember(original.id) { mutableStateOf("") }
    // When the original has no service range, both period bounds fall back to its issue date.
    var from by remember(original.id) { mutableStateOf(original.serviceFrom.ifBlank { original.issueDate }) }
    var to by remember(original.id) { mutableStateOf(original.serviceTo.ifBlank { original.issueDate }) }
    var rectificationType by remember(original.id) { mutableStateOf("") }
    // Both the type and this confirmation are needed before confirm is allowed under VERI*FACTU.
    var typeConfirmed by remember(original.id) { mutableStateOf(false) }
    var error by remember(original.id) { mutableStateOf("") }
    // Prefilled only when the original service covers a single day.
    var operationDate by remember(original.id) {
        mutableStateOf(original.serviceFrom.takeIf { it.isNotBlank() && it == original.serviceTo } ?: "")
    }
    // Without VERI*FACTU this is true without parsing anything. With it, operationDate must parse
    // as an ISO LocalDate, so a blank prefill from a multi-day service keeps confirm disabled
    // until a date is entered.
    val operationDateValid = !verifactuEnabled || runCatching {
        LocalDate.parse(operationDate)
    }.isSuccess
    // Confirm needs all of these: not busy, a reason of at least five characters after trimming ("
    // abc " counts 3 and fails), a non-blank difference, a valid operation date and, under
    // VERI*FACTU, a chosen and confirmed type. The difference is only checked for blankness here.
    val canves = !busy && reason.trim().length >= 5 && basisDifference.isNotBlank() && operationDateValid &&
        (!verifactuEnabled || (rectificationType.isNotBlank() && typeConfirmed))

    // Any exception thrown while building the request becomes the error text above the fields,
    // with a generic message when the exception has none. The type is sent as null and the
    // operation date as an empty string when VERI*FACTU is off.
    fun create() {
        runCatching {
            invoiceCorrectionRequest(
                companyId = companyId,
                original = original,
                issueDate = date,
                series = series,
                difference = basisDifference,
                reason = reason,
                reasonCode = "16",
                periodFrom = from,
                periodTo = to,
                verifactuType = rectificationType.takeIf { verifactuEnabled },
                fiscalReasonConfirmed = typeConfirmed,
                verifactuOperationDate = if (verifactuEnabled) operationDate else ""
            )
        }
            .onSuccess(onCreate)
            .onFailure { error = it.message ?: "Revisa los datos." }
    }

    // Dismissal is ignored while busy, so the dialog stays open during a pending request. Confirm
    // runs create() and follows canves.
    PremiumFormDialog(
        title = "Rectificar importe \u00b7 ${original.invoiceNumber}",
        message = "La original se conserva. Se emitir\u00e1 otra factura, en serie separada y vinculada a ella.",
        subtitle = "Rectificaci\u00f3n",
        confirmText = "Emitir rectificativa",
        onDismiss = { if (!busy) onDismiss() },
        canConfirm = canves,
        onConfirm = ::create,
        note = "Rectificaci\u00f3n por diferencias de base imponible (motivo 16). Conserva el IVA y los datos fiscales de la factura original. Para cambiar destinatario, r\u00e9gimen o impuesto se necesita un flujo distinto; esta opci\u00f3n no los modifica."
    ) {
        GuidanceCard(
            "Factura original",
            "${original.invoiceNumber} \u00b7 ${original.customerName} \u00b7 Base ${original.baseAmount} \u20ac",
            Modifier.fillMaxWidth(),
            "info"
        )
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        QuoteDateField("Fecha de rectificaci\u00f3n", date, onChange = { date = it }, enabled = !busy)
        PremiumTextField(
            series,
            { series = it.uppercase() },
            "Serie de rectificativas *",
            Modifier.fillMaxWidth(),
            enabled = !busy
        )
        PremiumTextField(
            basisDifference,
            { basisDifference = it },
            "Diferencia de base (\u20ac) *",
            Modifier.fillMaxWidth(),
            enabled = !busy,
            placeholder = "-100,00 para abonar / 100,00 para incrementar"
        )
        PremiumTextField(
            reason,
            { reason = it },
            "Motivo *",
            Modifier.fillMaxWidth(),
            enabled = !busy,
            singleLine = false,
            minLines = 2
        )
        if (verifactuEnabled) {
            QuoteDateField(
                label = "Fecha de operaci\u00f3n VERI*FACTU *",
                value = operationDate,
                onChange = { operationDate = it },
                enabled = !busy
            )
            // Copies the current rectification date into the operation date, giving a one-tap way
            // to satisfy operationDateValid.
            TextButton(
                onClick = { operationDate = date },
                enabled = !busy
            ) { Text("Usar la fecha de rectificaci\u00f3n") }
        }
        if (verifactuEnabled) {
            Text("Clasificaci\u00f3n fiscal de la rectificaci\u00f3n", style = MaterialTheme.typography.titleSmall)
            listOf(
                "R1" to "Error fundado en derecho o art\u00edculo 80.Uno y Dos LIVA",
                "R2" to "Art\u00edculo 80.Tres LIVA \u00b7 Concurso de acreedores",
                "R3" to "Art\u00edculo 80.Cuatro LIVA \u00b7 Cr\u00e9ditos incobrables",
                "R4" to "Resto de causas de rectificaci\u00f3n"
            ).forEach { (value, label) ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    RadioButton(
                        selected = rectificationType == value,
                        onClick = { rectificationType = value; typeConfirmed = false },
                        enabled = !busy
                    )
                    Text("$value \u00b7 $label", Modifier.weight(1f).padding(top = 12.dp), style = MaterialTheme.typography.bodySmall)
                }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Checkbox(
                    checked = typeConfirmed,
                    onCheckedChange = { typeConfirmed = it },
                    enabled = !busy && rectificationType.isNotBlank()
                )
                Text(
                    "Confirmo que el tipo seleccionado corresponde al motivo fiscal de esta rectificaci\u00f3n.",
                    Modifier.weight(1f).padding(top = 12.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The period bounds go to the request as periodFrom and periodTo without any check in this
        // dialog.
        QuoteDateField("Per\u00edodo rectificado \u00b7 desde", from, onChange = { from = it }, enabled = !busy)
        QuoteDateField("Per\u00edodo rectificado \u00b7 hasta", to, onChange = { to = it }, enabled = !busy)
    }
}
