/*
 * Private helpers for a travellers workspace screen: they format and select a secondary driver,
 * lay out the plate and service-date inputs, and react to edits in the client search box. None of
 * them keeps state of its own. Each one writes into MutableState or MutableLongState holders
 * passed in by the caller, so the owning composable picks up the change on its next recomposition.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.SavedContractor
import java.util.Locale

/**
 * Joins name and DNI with a spaced middle dot, so name "A" and DNI "B" give "A · B".
 */
private fun secondaryDriverLabel(driver: DriverAccess): String =
    driver.driverName + " · " + driver.dni

private fun selectSecondaryDriver(secondaryDriverId: MutableLongState, driver: DriverAccess) {
    // Only the membership id is stored, so the selection is identified by that id alone.
    secondaryDriverId.longValue = driver.membershipId
}

@Composable
private fun BoxWithConstraintsScope.MatriculaFechaFields(
    busy: Boolean,
    matricula: MutableState<String>,
    fecha: MutableState<String>,
) {
    // Side by side on wide layouts, stacked otherwise.
    if (maxWidth >= 560.dp) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Every edit is uppercased with Locale.ROOT, so "1234 abc" is stored as "1234 ABC"
            // whatever the device locale. The weight(1f) on both fields splits the row evenly.
            PremiumTextField(
                matricula.value,
                { matricula.value = it.uppercase(Locale.ROOT) },
                "Matrícula *",
                Modifier.weight(1f),
                "1234 ABC",
                "Matrícula del vehículo asignado",
            )
            // Passing !busy leaves the date field enabled only while busy is false.
            QuoteDateField(
                "Fecha del servicio *",
                fecha.value,
                { fecha.value = it },
                !busy,
                Modifier.weight(1f),
            )
        }
    } else {
        // Stacked mode gives each field the full width instead of a weight.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            PremiumTextField(
                matricula.value,
                { matricula.value = it.uppercase(Locale.ROOT) },
                "Matrícula *",
                Modifier.fillMaxWidth(),
                "1234 ABC",
            )
            QuoteDateField(
                "Fecha del servicio *",
                fecha.value,
                { fecha.value = it },
                !busy,
                Modifier.fillMaxWidth(),
            )
        }
    }
}

// Typing in the client search box reopens the suggestions and clears the chosen contractor.
private fun onClientSearchChange(
    clientSearch: MutableState<String>,
    clientSearchActive: MutableState<Boolean>,
    selectedContractor: MutableState<SavedContractor?>,
    value: String,
) {
    clientSearch.value = value
    clientSearchActive.value = true
    // The chosen contractor is dropped on any change, even when the text still matches it, so the
    // user must pick again from the reopened suggestions.
    selectedContractor.value = null
}
