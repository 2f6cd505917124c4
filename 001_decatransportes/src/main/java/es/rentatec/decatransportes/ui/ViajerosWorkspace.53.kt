/*
 * Builds the traveller dashboard and the callbacks for a driver-selection form in Compose. The
 * dashboard shows a header, status boxes and a list of recent route sheets. The form callbacks
 * write into state holders owned by the caller: a team-driving flag, the primary driver id and the
 * secondary driver id. They keep the secondary driver valid by resetting its id to 0L when team
 * driving is switched off or when it clashes with a newly chosen primary driver.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.isDistinctDecaDriver

/**
 * Runs as a ColumnScope extension, so its header, status boxes and activity card are stacked in
 * the caller's column in that order.
 */
@Composable private fun ColumnScope.dashboardContent(
    company: CompanyAccess,
    onNew: () -> Unit,
    drivers: List<DriverAccess>,
    docs: List<DecaDocument>
) {
    PageHeader("Panel de Viajeros", company.legalName) {
        dashboardHeaderActions(onNew)
    }
    Spacer(Modifier.height(22.dp))
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Passes the BoxWithConstraints scope on, which gives dashboardStatusBoxes access to the
        // measured width constraints.
        dashboardStatusBoxes(drivers, docs, company, this)
    }
    Spacer(Modifier.height(20.dp))
    SectionCard(Modifier.fillMaxWidth()) {
        Text("Actividad reciente", fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(12.dp))
        // An empty list shows only this message, and the loop below then draws nothing.
        if (docs.isEmpty()) {
            Text("Todavía no hay hojas de ruta.")
        }
        // Only the first eight documents are shown, in list order, and each row has a divider
        // above it. For example, twelve documents give eight rows.
        docs.take(8).forEach { d ->
            HorizontalDivider()
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                Arrangement.SpaceBetween,
                Alignment.Top
            ) {
                Column {
                    Text(
                        "DeCA #${d.id} · ${d.origen} → ${d.destino}",
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        "${d.fechaServicio} · ${d.conductor}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The label and the badge's second argument both come from isCurrent(), so they
                // always agree.
                StatusBadge(
                    if (d.isCurrent()) "Vigente" else "Sustituida",
                    d.isCurrent()
                )
            }
        }
    }
}

/**
 * Gives the team-driving control a spoken description for screen readers.
 */
private fun SemanticsPropertyReceiver.teamDrivingSemantics() {
    contentDescription = "Conducción en equipo"
}

private fun onTeamDrivingChanged(
    teamDriving: MutableState<Boolean>,
    secondaryDriverId: MutableLongState,
    checked: Boolean
) {
    teamDriving.value = checked
    // Turning team driving off drops the second driver
    if (!checked) {
        secondaryDriverId.longValue = 0L
    }
}

private fun driverLabel(driver: DriverAccess): String = "${driver.driverName} · ${driver.dni}"

private fun onPrimaryDriverChosen(
    selectedSecondary: DriverAccess?,
    driverId: MutableState<Long>,
    teamDriving: MutableState<Boolean>,
    secondaryDriverId: MutableLongState,
    chosen: DriverAccess
) {
    driverId.value = chosen.membershipId
    // The second driver must differ from the new primary one
    if (teamDriving.value && !isDistinctDecaDriver(chosen, selectedSecondary)) {
        secondaryDriverId.longValue = 0L
    }
}

private fun secondaryDriverLabel(driver: DriverAccess): String = "${driver.driverName} · ${driver.dni}"

private fun onSecondaryDriverChosen(secondaryDriverId: MutableLongState, secondaryDriver: DriverAccess) {
    // Stores the membership id as given; it is not compared with the primary driver here.
    secondaryDriverId.longValue = secondaryDriver.membershipId
}
