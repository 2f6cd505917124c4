/*
 * Renders the service-assignment part of the new-form screen as a Compose section inside a parent
 * column: a header, an owner-only team-driving checkbox, a primary driver picker and, only when
 * team driving is on, a secondary driver picker with helper and warning text. It then hands the
 * vehicle-plate and date fields to workspaceBoxContent. All editable values are state holders
 * owned by the caller. This code only reads them and passes them to the change handlers, so the
 * caller sees every update on the next recomposition. While busy is true, every control here is
 * disabled.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.isDistinctDecaDriver

// Service-assignment section of the new-form screen: team-driving checkbox, primary and
// secondary driver pickers, and the box that holds the vehicle and date fields.
@Composable
private fun ColumnScope.ViajerosNewFormAssignmentSection(
    company: CompanyAccess,
    activeDrivers: List<DriverAccess>,
    selectedDriver: DriverAccess?,
    selectedSecondary: DriverAccess?,
    busy: Boolean,
    draft: DecaDocument?,
    preserveExistingTeam: Boolean,
    teamDriving: MutableState<Boolean>,
    secondaryDriverId: MutableLongState,
    driverId: MutableState<String>,
    matricula: MutableState<String>,
    fecha: MutableState<String>,
) {
    FormSectionHeader(
        "01",
        "Asignación del servicio",
        "Selecciona quién realiza el servicio e identifica el vehículo y la fecha.",
    )

    Spacer(modifier = Modifier.height(16.dp))

    // Only the company owner may switch team driving on or off.
    if (company.isOwner) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The handler receives both the teamDriving and secondaryDriverId holders along with
            // the new checked value, so a toggle can update both in one step.
            Checkbox(
                checked = teamDriving.value,
                onCheckedChange = { onTeamDrivingChanged(teamDriving, secondaryDriverId, it) },
                modifier = Modifier.semantics { teamCheckboxSemantics(this) },
                enabled = !busy,
            )
            // A weight of 1f gives the title and description the row width left over after the
            // checkbox, so long text wraps instead of pushing the checkbox aside.
            Column(Modifier.weight(1f)) {
                Text(
                    text = "Conducción en equipo",
                    color = brandNavy,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "Dos conductores en un único DeCA, con el mismo PDF y QR. El servicio no se duplica.",
                    color = textMuted,
                    fontSize = 12.sp,
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
    }

    // Non-owners still see the current driver, but the picker is read-only for them. The label
    // gains "principal" only while team driving is on. The pick handler also gets the current
    // secondary and the team state, so it can react when the new primary affects the pair.
    SimplePicker(
        label = if (teamDriving.value) "Conductor principal *" else "Conductor *",
        options = activeDrivers,
        selected = selectedDriver,
        optionLabel = { driver -> primaryDriverLabel(driver) },
        onSelected = { driver ->
            onPrimaryDriverPicked(selectedSecondary, driverId, teamDriving, secondaryDriverId, driver)
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy && company.isOwner,
    )

    // When teamDriving is false, this whole block is skipped: no second picker, note or warning
    // appears. The stored secondaryDriverId is not touched here.
    if (teamDriving.value) {
        Spacer(modifier = Modifier.height(12.dp))

        // Secondary driver already stored on the document being edited, if any.
        val historicalSecondary = draft?.documentDrivers
            ?.firstOrNull { it.membershipId == secondaryDriverId.longValue }

        // The options leave out any driver that isDistinctDecaDriver rejects against the primary,
        // so the same person cannot be offered twice. The picker stays disabled until a primary is
        // chosen. When the team is preserved, the helper falls back from the stored driver's name
        // to the draft's secondaryConductor. Blank parts are dropped, so a name with no DNI shows
        // no stray " · " separator.
        SimplePicker(
            label = "Segundo conductor *",
            options = activeDrivers.filter { isDistinctDecaDriver(selectedDriver, it) },
            selected = selectedSecondary,
            optionLabel = { driver -> secondaryDriverLabel(driver) },
            onSelected = { driver -> onSecondaryDriverPicked(secondaryDriverId, driver) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && company.isOwner && selectedDriver != null,
            helper = if (preserveExistingTeam) {
                // Name and DNI of the preserved secondary driver, skipping blank parts.
                listOf(
                    historicalSecondary?.name ?: draft?.secondaryConductor ?: "",
                    historicalSecondary?.dni ?: "",
                ).filter { it.isNotBlank() }.joinToString(" · ")
            } else {
                "Selecciona otro conductor activo"
            },
        )

        Spacer(modifier = Modifier.height(6.dp))

        // The note changes with preserveExistingTeam: it either explains that the original team is
        // kept or asks for two different drivers.
        Text(
            text = if (preserveExistingTeam) {
                "Se conservará el equipo del documento original mientras no cambies la asignación."
            } else {
                "Elige dos personas distintas de esta empresa. La planificación conserva un conductor operativo principal."
            },
            color = textMuted,
            fontSize = 12.sp,
        )

        // The error line is suppressed while the original team is preserved. Otherwise it shows
        // whenever the current primary and secondary fail the distinctness check.
        if (!preserveExistingTeam && !isDistinctDecaDriver(selectedDriver, selectedSecondary)) {
            Text(
                text = "Falta seleccionar un segundo conductor distinto.",
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
            )
        }
    }

    Spacer(modifier = Modifier.height(14.dp))

    // BoxWithConstraints exposes the measured width of this full-width box. Passing its scope lets
    // workspaceBoxContent size the plate and date fields to the space available.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        workspaceBoxContent(
            busy = busy,
            matricula = matricula,
            fecha = fecha,
            scope = this,
        )
    }
}
