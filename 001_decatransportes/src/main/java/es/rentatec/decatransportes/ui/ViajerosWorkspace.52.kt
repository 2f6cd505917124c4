/*
 * Renders four metric cards that summarise active drivers, loaded documents, subscription state
 * and legal state, all computed directly from the arguments on each composition with nothing
 * stored. The caller must pass the scope of an enclosing BoxWithConstraints, since its maxWidth
 * alone picks the layout branch.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess

// Dashboard content that lays out the driver, document, subscription and legal
// metric cards in a row or in a column, depending on the available width.
@Composable
private fun viajerosDashboardContent(
    drivers: List<DriverAccess>,
    docs: List<DailyDocument>,
    company: CompanyAccess,
    scope: BoxWithConstraintsScope
) {
    // At or above 900.dp all four cards share one row; below it they split into two rows of two.
    // For example, 900.dp gives the row and 899.dp gives the column.
    if (scope.maxWidth >= 900.dp) {
        // The four weight(1f) cards split the width left after the three 14.dp gaps equally.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            MetricCard(
                title = "Conductores",
                value = drivers.count { it.active }.toString(),
                subtitle = "activos",
                modifier = Modifier.weight(1f)
            )
            MetricCard(
                title = "Hojas cargadas",
                value = docs.size.toString(),
                subtitle = "últimas 100",
                modifier = Modifier.weight(1f)
            )
            MetricCard(
                title = "Suscripción",
                value = if (company.subscriptionActive) "Activa" else "Pendiente",
                modifier = Modifier.weight(1f)
            )
            MetricCard(
                title = "Legal",
                value = if (company.legalOk) "Correcto" else "Pendiente",
                modifier = Modifier.weight(1f)
            )
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each card gets half of the width left after the 12.dp gap, so a 400.dp row gives
            // (400 - 12) / 2 = 194.dp per card.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                MetricCard(
                    title = "Conductores",
                    value = drivers.count { it.active }.toString(),
                    subtitle = "activos",
                    modifier = Modifier.weight(1f)
                )
                MetricCard(
                    title = "Hojas cargadas",
                    value = docs.size.toString(),
                    subtitle = "últimas 100",
                    modifier = Modifier.weight(1f)
                )
            }
            // These cards repeat the wide branch's value mappings, so any label change must be
            // made in both branches.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                MetricCard(
                    title = "Suscripción",
                    value = if (company.subscriptionActive) "Activa" else "Pendiente",
                    modifier = Modifier.weight(1f)
                )
                MetricCard(
                    title = "Legal",
                    value = if (company.legalOk) "Correcto" else "Pendiente",
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
