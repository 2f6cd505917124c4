/*
 * Builds section 01 of the new-form screen. There the user picks the main driver, an optional
 * second driver in team mode, the vehicle plate and the start date. The composable owns no state.
 * Every choice is written straight into holders passed in by the caller, and the resolved
 * `selectedDriver` and `selectedSecondary` come back in on the next recomposition. A second-driver
 * id of `0L` means no second driver. While `busy` is true, every picker and the checkbox are
 * disabled.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.isDistinctDecaDriver

// region new-form screen

@Composable
@Suppress("LongParameterList", "LongMethod", "FunctionName")
private fun ColumnScope.AssignmentSection(
    company: CompanyAccess,
    activeDrivers: List<DriverAccess>,
    selectedDriver: DriverAccess?,
    selectedSecondary: DriverAccess?,
    busy: Boolean,
    draft: DecaDocument?,
    preserveExistingTeam: Boolean,
    seventhDayWarning: String?,
    teamDriving: MutableState<Boolean>,
    secondaryDriverId: MutableLongState,
    driverId: MutableState<Long?>,
    savedVehicles: List<SavedAddress>,
    onRememberPlate: (String, String) -> Unit,
    matricula: MutableState<String>,
    fecha: MutableState<String>,
) {
    FormSectionHeader(
        "01",
        "Asignación del servicio",
        "Selecciona quién realiza el servicio e identifica el vehículo y la fecha."
    )
    Spacer(Modifier.height(16.dp))
    // Only owners see the team-driving checkbox. If `teamDriving` is already true for anyone else,
    // the second-driver block below still renders, but its picker is disabled.
    if (company.isOwner) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This callback is remembered with no keys. That works because it reads and writes
            // through the state holders, not through captured values, so a stale lambda still
            // updates the current state.
            Checkbox(
                checked = teamDriving.value,
                onCheckedChange = remember {
                    { checked: Boolean ->
                        teamDriving.value = checked
                        // Leaving team mode drops the second driver
                        if (!checked) secondaryDriverId.longValue = 0L
                    }
                },
                enabled = !busy,
                modifier = Modifier.semantics { contentDescription = "Conducción en equipo" }
            )
            Column(Modifier.weight(1f)) {
                Text("Conducción en equipo", color = brandNavy, fontWeight = FontWeight.SemiBold)
                Text(
                    "Dos conductores en un único DeCA, con el mismo PDF y QR. " +
                        "El servicio no se duplica.",
                    fontSize = 12.sp,
                    color = textMuted
                )
            }
        }
        Spacer(Modifier.height(12.dp))
    }
    // This `onSelected` is keyed on `selectedSecondary` because it captures that value directly.
    // Without the key it would compare the new main driver against an outdated second driver.
    SimplePicker(
        label = if (teamDriving.value) "Conductor principal *" else "Conductor *",
        drivers = activeDrivers,
        selected = selectedDriver,
        optionLabel = remember { { driver: DriverAccess -> driver.name } },
        onSelected = remember(selectedSecondary) {
            { driver: DriverAccess ->
                driverId.value = driver.membershipId
                // The new main driver can't also be the second driver
                if (teamDriving.value && selectedSecondary != null &&
                    !isDistinctDecaDriver(driver, selectedSecondary)
                ) {
                    // Example: the second driver is A and the user then picks A as the main
                    // driver. `secondaryDriverId` resets to `0L`, so the second picker empties and
                    // the missing-driver warning below appears.
                    secondaryDriverId.longValue = 0L
                }
            }
        },
        enabled = !busy && company.isOwner,
        modifier = Modifier.fillMaxWidth()
    )
    if (teamDriving.value) {
        Spacer(Modifier.height(12.dp))
        // This looks up the current second-driver id among the draft's document drivers. It is
        // null when there is no draft or no document driver has that membership id.
        val historicalSecondary = draft?.documentDrivers?.firstOrNull {
            it.membershipId == secondaryDriverId.longValue
        }
        SimplePicker(
            label = "Segundo conductor *",
            drivers = activeDrivers.filter {
                // The options are only drivers that `isDistinctDecaDriver` treats as different
                // from the main driver. Because the list is rebuilt on every recomposition,
                // changing the main driver narrows it at once.
                isDistinctDecaDriver(selectedDriver, it)
            },
            selected = selectedSecondary,
            optionLabel = remember { { driver: DriverAccess -> driver.name } },
            onSelected = remember { { driver: DriverAccess -> secondaryDriverId.longValue = driver.membershipId } },
            enabled = !busy && company.isOwner && selectedDriver != null,
            // Shows the original document's second driver as "name · DNI"
            placeholder = if (preserveExistingTeam) {
                // Blank parts are dropped before joining. A name "Ana" with a blank DNI gives
                // "Ana", and two blank parts give an empty placeholder. When no historical driver
                // matches, the name falls back to the draft's `secondaryConductor` and no DNI is
                // shown.
                listOf(
                    historicalSecondary?.name ?: draft?.secondaryConductor.orEmpty(),
                    historicalSecondary?.dni.orEmpty()
                ).filter { it.isNotBlank() }.joinToString(" · ")
            } else {
                "Selecciona otro conductor activo"
            },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = if (preserveExistingTeam) {
                "Se conservará el equipo del documento original mientras no cambies la asignación."
            } else {
                "Elige dos personas distintas de esta empresa. La planificación conserva un conductor operativo principal."
            },
            fontSize = 12.sp,
            color = textMuted
        )
        // While the original team is being preserved, this warning stays hidden even if the
        // current selection is not distinct.
        if (!preserveExistingTeam && !isDistinctDecaDriver(selectedDriver, selectedSecondary)) {
            Text(
                "Falta seleccionar un segundo conductor distinto.",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.error
            )
        }
    }
    // The seventh-day notice only informs the user. Nothing in this section blocks generating the
    // document when `seventhDayWarning` is non-null.
    seventhDayWarning?.let { warning ->
        Spacer(Modifier.height(12.dp))
        Text(
            "Séptimo día: revisa el descanso. $warning Puedes continuar y generar el DeCA.",
            color = MaterialTheme.colorScheme.error,
            fontSize = 14.sp
        )
    }
    Spacer(Modifier.height(14.dp))
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // The width is inclusive, so exactly 720dp already gives the side-by-side layout.
        val twoColumns = maxWidth >= 720.dp
        if (twoColumns) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(Modifier.weight(1f)) {
                    VehiclePicker(
                        value = matricula.value,
                        onValueChange = { matricula.value = it },
                        vehicles = savedVehicles,
                        enabled = !busy,
                        onRememberPlate = onRememberPlate,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                LabeledField(
                    "Fecha inicio *", fecha.value, { fecha.value = it },
                    Modifier.weight(1f)
                )
            }
        } else {
            // The narrow layout stacks the same two controls. Any change to the `VehiclePicker` or
            // `LabeledField` arguments has to be made in both branches, or the two layouts will
            // behave differently.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                VehiclePicker(
                    value = matricula.value,
                    onValueChange = { matricula.value = it },
                    vehicles = savedVehicles,
                    enabled = !busy,
                    onRememberPlate = onRememberPlate,
                    modifier = Modifier.fillMaxWidth()
                )
                LabeledField(
                    "Fecha inicio *", fecha.value, { fecha.value = it },
                    Modifier.fillMaxWidth()
                )
            }
        }
    }
}
