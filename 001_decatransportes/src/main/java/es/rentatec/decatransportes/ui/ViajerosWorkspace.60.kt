/*
 * Builds the bottom of the travellers form in Compose: one status line, a submit button and, while
 * a draft exists, a button that cancels the revision. The status text and the submit button's
 * enabled flag come from the same busy, subscription, legal and completeness flags, so the message
 * explains why the button is disabled. The click hands every form state holder to
 * viajerosNewFormSubmitAction, which reads the current values at that moment. Cancelling is left
 * to the caller's onCancelRevision.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument

// Footer of the new-form: a status line, the submit button and, while a draft is open,
// the button that cancels the revision.
@Composable private fun viajerosNewFormContent(
    busy: Boolean,
    company: CompanyAccess,
    inputError: String?,
    canariasError: String?,
    assignmentValid: Boolean,
    complete: Boolean,
    onSubmit: (DecaDocument) -> Unit,
    revision: DecaDocument?,
    preserveExistingTeam: Boolean,
    draft: DecaDocument?,
    onCancelRevision: () -> Unit,
    detalle: MutableState<String>,
    paradas: MutableState<String>,
    tipo: MutableState<String>,
    driverId: MutableState<Long>,
    matricula: MutableState<String>,
    fecha: MutableState<String>,
    contratante: MutableState<String>,
    cif: MutableState<String>,
    origen: MutableState<String>,
    destino: MutableState<String>,
    reason: MutableState<String>,
    teamDriving: MutableState<Boolean>,
    secondaryDriverId: MutableLongState,
    canarias: MutableState<Boolean>,
    canariasEnabled: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The first matching branch wins, so the order sets priority: with busy true and the
        // subscription inactive, the line still reads the "Generando" text.
        val formStatus = when {
            busy -> "Generando la hoja; espera un momento."
            !company.subscriptionActive -> "La suscripción debe estar activa para generar la hoja."
            !company.legalOk -> "Acepta las condiciones vigentes desde Empresa y facturación."
            else -> inputError ?: canariasError ?: when {
                !assignmentValid -> "Selecciona el conductor y, si corresponde, el segundo conductor."
                !complete -> "Completa los datos obligatorios marcados con *."
                else -> "Todo listo. Pulsa Generar hoja DeCA para crear el PDF y el QR."
            }
        }
        // Navy uses the same four conditions as the submit button's enabled flag, so navy text
        // appears exactly when submitting is possible and red text otherwise.
        Text(formStatus, color = if (complete && company.subscriptionActive && company.legalOk && !busy) brandNavy else MaterialTheme.colorScheme.error, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The button's label comes from viajerosNewFormButtonContent, which receives the
            // revision and this button's RowScope.
            Button(
                enabled = !busy && company.subscriptionActive && company.legalOk && complete,
                modifier = Modifier.heightIn(min = 48.dp),
                shape = RoundedCornerShape(14.dp),
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 13.dp),
                onClick = {
                    viajerosNewFormSubmitAction(
                        complete,
                        busy,
                        company,
                        onSubmit,
                        revision,
                        preserveExistingTeam,
                        detalle,
                        paradas,
                        tipo,
                        driverId,
                        matricula,
                        fecha,
                        contratante,
                        cif,
                        origen,
                        destino,
                        reason,
                        teamDriving,
                        secondaryDriverId,
                        canarias,
                        canariasEnabled,
                    )
                },
            ) { viajerosNewFormButtonContent(revision, this) }
            // The cancel button depends on draft, not on revision, and it stays usable whether or
            // not the form is complete; only busy disables it.
            if (draft != null) {
                OutlinedButton(
                    enabled = !busy,
                    modifier = Modifier.heightIn(min = 48.dp),
                    shape = RoundedCornerShape(14.dp),
                    onClick = onCancelRevision,
                ) { Text("CANCELAR REVISIÓN", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
    }
}
