/*
 * Holds a plate and a service date as saveable text state tied to the current company and
 * membership, then lays out a plate field and a date field according to the available width. Both
 * layout branches pass the same state, the same write lambdas and the same busy flag, so only the
 * arrangement differs. The plate field gets the saved vehicles' plates as suggestions and hands
 * plate-saving requests up through onRememberPlate.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.SavedVehicle

@Composable
private fun ViajerosNewForm(
    company: CompanyAccess,
    savedVehicles: List<SavedVehicle>,
    busy: Boolean,
    onRememberPlate: (String, String) -> Unit,
) {
    // Keying on both IDs means that a change to either one discards the saved value and restarts
    // the field at an empty string, while rotation keeps what was typed.
    var matricula by rememberSaveable(company.companyId, company.membershipId) { mutableStateOf("") }
    var fecha by rememberSaveable(company.companyId, company.membershipId) { mutableStateOf("") }

    // The state is declared above this box, so crossing the width threshold rebuilds the fields
    // without losing their values.
    BoxWithConstraints {
        // Plate and date fields side by side on wide screens, stacked on narrow ones.
        if (maxWidth >= 560.dp) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                DecaPlateField(
                    rememberKey = "${company.companyId}:${company.membershipId}",
                    value = matricula,
                    onValueChange = remember(company.companyId, company.membershipId) { { matricula = it } },
                    suggestions = savedVehicles.map { it.plate },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    onRememberPlate = onRememberPlate,
                )
                QuoteDateField(
                    label = "Fecha del servicio *",
                    value = fecha,
                    onValueChange = remember(company.companyId, company.membershipId) { { fecha = it } },
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                )
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // In the stacked layout each field takes the full width instead of a weighted
                // share.
                DecaPlateField(
                    rememberKey = "${company.companyId}:${company.membershipId}",
                    value = matricula,
                    onValueChange = remember(company.companyId, company.membershipId) { { matricula = it } },
                    suggestions = savedVehicles.map { it.plate },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    onRememberPlate = onRememberPlate,
                )
                QuoteDateField(
                    label = "Fecha del servicio *",
                    value = fecha,
                    onValueChange = remember(company.companyId, company.membershipId) { { fecha = it } },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
