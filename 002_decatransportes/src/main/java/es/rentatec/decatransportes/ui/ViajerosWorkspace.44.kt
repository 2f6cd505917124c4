/*
 * Builds the footer of the new DeCA form: a one-line status message and the action buttons. The
 * message comes from a chain of conditions, and its colour follows the same test that enables the
 * main button. Pressing that button hands the submit callback, the company, the revision data and
 * every form state holder to ViajerosNewFormSubmit. A cancel button appears only while a draft is
 * present. The private extension properties below expose the value of a state holder under a field
 * name.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument

// Status line and action buttons at the bottom of the new DeCA form.
@Composable
private fun ViajerosNewFormContent(
    busy: Boolean,
    company: CompanyAccess,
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
    canariasEnabled: MutableState<Boolean>
) {
    Column(Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // The first true branch wins, so only the most urgent problem is shown. For example, if
        // busy is true and the subscription is also inactive, only the busy message appears.
        val formStatus = when {
            busy -> "Generando la hoja; espera un momento."
            !company.subscriptionActive -> "La suscripción debe estar activa para generar la hoja."
            !company.legalOk -> "Acepta las condiciones vigentes desde Empresa y facturación."
            canariasError != null -> canariasError
            !assignmentValid -> "Selecciona el conductor y, si corresponde, el segundo conductor."
            !complete -> "Completa los datos obligatorios marcados con *."
            else -> "Todo listo. Pulsa Generar hoja DeCA para crear el PDF y el QR."
        }
        // The text is brandNavy only when the form is complete, the subscription is active, the
        // legal terms are accepted and nothing is busy; otherwise it uses the theme's error
        // colour.
        Text(formStatus, fontSize = 12.sp, color = if (complete && company.subscriptionActive && company.legalOk && !busy) brandNavy else MaterialTheme.colorScheme.error)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The click lambda is cached and rebuilt only when one of these five keys changes. The
            // state holders are captured as objects rather than as snapshots of their values.
            val onSubscribe = remember(complete, onSubmit, company, revision, preserveExistingTeam) {
                {
                    ViajerosNewFormSubmit(
                        complete, onSubmit, company, revision, preserveExistingTeam,
                        detalle, paradas, tipo, driverId, matricula, fecha, contratante, cif,
                        origen, destino, reason, teamDriving, secondaryDriverId, canarias, canariasEnabled
                    )
                }
            }
            // The button is enabled by the same four conditions that set the navy status colour.
            Button(
                onClick = onSubscribe,
                enabled = !busy && company.subscriptionActive && company.legalOk && complete,
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.heightIn(min = 48.dp),
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 13.dp)
            ) {
                ViajerosNewFormButtonContent(revision)
            }
            // The draft decides whether this button appears, but the click runs onCancelRevision.
            if (draft != null) {
                OutlinedButton(onClick = onCancelRevision, shape = RoundedCornerShape(14.dp), modifier = Modifier.heightIn(min = 48.dp)) {
                    Text("Cancelar revisión")
                }
            }
        }
    }
}

/**
 * These accessors pass reads and writes straight through to the holder's value, so a write here is
 * a normal Compose state write.
 */
private var MutableState<Long>.driverId: Long
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<Boolean>.teamDriving: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

/**
 * This one uses longValue, the primitive accessor of MutableLongState, instead of value.
 */
private var MutableLongState.secondaryDriverId: Long
    get() = longValue
    set(newValue) {
        longValue = newValue
    }

/**
 * This accessor is read-only: it returns the current string and offers no setter.
 */
private val MutableState<String>.matricula: String
    get() = value
