package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.tachograph.TachoCompliancePolicy
import es.rentatec.decatransportes.tachograph.TachoDriverComplianceReport

/**
 * The receiver supplies maxWidth, so the layout follows the space this panel is given, not the
 * screen size. Both layouts get the same state and callback.
 */
@Composable
private fun BoxWithConstraintsScope.tachographCompliancePanelContent(
    drivers: List<TachoDriverComplianceReport>,
    driver: TachoDriverComplianceReport,
    loading: Boolean,
    selectedCard: MutableState<TachoDriverComplianceReport?>,
    policy: TachoCompliancePolicy,
    onPolicy: (TachoCompliancePolicy) -> Unit
) {
    // Con anchura suficiente, selectores y regímenes van en fila;
    // si la anchura se aprieta, se apilan en columna.
    if (maxWidth >= 750.dp) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Equal weights split the row evenly after the 14dp gap: at exactly 750dp each half
            // gets (750 - 14) / 2 = 368dp.
            tachographCompliancePanelSelectors(drivers, driver, loading, selectedCard, Modifier.weight(1f))
            tachographCompliancePanelRegimes(policy, onPolicy, loading, Modifier.weight(1f))
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // In the column, each block takes the full width instead of sharing it.
            tachographCompliancePanelSelectors(drivers, driver, loading, selectedCard, Modifier.fillMaxWidth())
            tachographCompliancePanelRegimes(policy, onPolicy, loading, Modifier.fillMaxWidth())
        }
    }
}
