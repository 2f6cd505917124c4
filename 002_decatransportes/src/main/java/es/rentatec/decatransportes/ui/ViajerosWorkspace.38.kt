/*
 * Builds the travellers dashboard page and the small handlers behind a route-sheet form. The page
 * shows a header with a new-document action, a width-aware summary, and a list of recent route
 * sheets. The handlers write the chosen vehicle, driver and team-driving values into Compose state
 * holders owned by the caller. The team-driving flag and the second driver id are kept in step:
 * setting the id to 0L clears the second driver.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.isDistinctDecaDriver
import es.rentatec.decatransportes.util.SavedVehicle

// Page content of the dashboard: header, summary and the most recent route sheets.
@Composable
private fun ColumnScope.viajerosDashboardPage(company: CompanyAccess, onNew: () -> Unit, drivers: List<DriverAccess>, docs: List<DecaDocument>) {
    PageHeader("Panel de Viajeros", company.legalName) { viajerosDashboardActions(onNew) }
    Spacer(Modifier.height(22.dp))
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Passes the BoxWithConstraints scope as the last argument so the summary can base its
        // layout on the available width.
        viajerosDashboardSummary(drivers, docs, company, this)
    }
    Spacer(Modifier.height(20.dp))
    SectionCard(Modifier.fillMaxWidth()) {
        Text("Actividad reciente", fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(12.dp))
        // With no documents, only this placeholder shows, because the loop below then draws no
        // rows.
        if (docs.isEmpty()) {
            Text("Todav\u00eda no hay hojas de ruta.")
        }
        // Only the first eight documents are listed.
        docs.take(8).forEach { d ->
            HorizontalDivider()
            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Column {
                    Text("DeCA #${d.id} \u00b7 ${d.origen} \u2192 ${d.destino}", fontWeight = FontWeight.SemiBold)
                    Text("${d.fechaServicio} \u00b7 ${d.conductor}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The same isCurrent flag sets both the badge text and its second argument, so the
                // two always agree.
                StatusBadge(if (d.isCurrent) "Vigente" else "Sustituida", d.isCurrent)
            }
        }
    }
}

/**
 * A blank name, whether empty or whitespace only, falls back to the plate alone, with no leading
 * separator.
 */
private fun savedVehicleLabel(v: SavedVehicle): String =
    if (v.name.isBlank()) v.plate else "${v.name} \u00b7 ${v.plate}"

/**
 * Updates both holders together so the plate text field follows the chosen vehicle.
 */
private fun onSavedVehicleSelected(selectedVehicle: MutableState<SavedVehicle?>, matricula: MutableState<String>, v: SavedVehicle) {
    selectedVehicle.value = v
    matricula.value = v.plate
}

/**
 * Gives the team-driving control a spoken label for accessibility services.
 */
private fun SemanticsPropertyReceiver.teamDrivingSemantics() {
    contentDescription = "Conducci\u00f3n en equipo"
}

// Turning team driving off drops the second driver.
private fun onTeamDrivingChange(teamDriving: MutableState<Boolean>, secondaryDriverId: MutableLongState, it: Boolean) {
    teamDriving.value = it
    if (!it) {
        // Clearing the id means that turning team driving back on starts with no second driver
        // selected.
        secondaryDriverId.longValue = 0L
    }
}

/**
 * Joins the name and DNI, so two drivers with the same name can still be told apart in the list.
 */
private fun driverLabel(it: DriverAccess): String = "${it.driverName} \u00b7 ${it.dni}"

// A main driver that is not distinct from the chosen second driver clears the second one.
private fun onMainDriverChosen(selectedSecondary: DriverAccess?, driverId: MutableState<Long>, teamDriving: MutableState<Boolean>, secondaryDriverId: MutableLongState, chosen: DriverAccess) {
    driverId.value = chosen.membershipId
    // The check runs only while team driving is on. With it off, the second driver id is left
    // unchanged.
    if (teamDriving.value && !isDistinctDecaDriver(chosen, selectedSecondary)) {
        secondaryDriverId.longValue = 0L
    }
}
