package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess

// Dashboard metric cards: a single row on wide layouts, two rows of two otherwise.
@Composable
private fun ViajerosDashboardContent(
    drivers: List<DriverAccess>,
    docs: List<TripDocument>,
    company: CompanyAccess,
    boxScope: BoxWithConstraintsScope
) {
    when {
        // 900dp is the only breakpoint. Exactly 900dp already gets the single row, and anything
        // narrower gets the two-by-two grid.
        boxScope.maxWidth >= 900.dp -> Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only drivers flagged active are counted, so an empty or all-inactive list shows "0".
            MetricCard("Conductores", drivers.count { it.active }.toString(), "activos", Modifier.weight(1f))
            // The caption is fixed text. The number is simply the size of the list passed in, and
            // nothing here limits it to 100.
            MetricCard("Hojas cargadas", docs.size.toString(), "últimas 100", Modifier.weight(1f))
            MetricCard("Suscripción", if (company.subscriptionActive) "Activa" else "Pendiente", null, Modifier.weight(1f))
            MetricCard("Legal", if (company.legalOk) "Correcto" else "Pendiente", null, Modifier.weight(1f))
        }
        else -> {
            // These cards repeat the wide row. Any change to a card must be made in both branches
            // or the layouts will disagree.
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    MetricCard("Conductores", drivers.count { it.active }.toString(), "activos", Modifier.weight(1f))
                    MetricCard("Hojas cargadas", docs.size.toString(), "últimas 100", Modifier.weight(1f))
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    MetricCard("Suscripción", if (company.subscriptionActive) "Activa" else "Pendiente", null, Modifier.weight(1f))
                    MetricCard("Legal", if (company.legalOk) "Correcto" else "Pendiente", null, Modifier.weight(1f))
                }
            }
        }
    }
}
