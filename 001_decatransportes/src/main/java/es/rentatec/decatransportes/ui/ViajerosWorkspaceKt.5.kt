/*
 * Lays out the support page as a column holding a header, a row of three metric cards and three
 * white elevated cards whose contents come from slots the caller passes in, and also wraps a
 * button for the dashboard's new-item action. The support content is a ColumnScope extension, so
 * it can only be called inside a Column, and each slot lambda is ColumnScope content placed inside
 * its card.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CompanyAccess

// Page content of the support screen: header, version/company/installation metrics
// and three white elevated cards, the first of them holding the support chat.
@Composable
private fun ColumnScope.RentaTecSupportContent(
    company: CompanyAccess,
    installId: String,
    supportChatCard: @Composable ColumnScope.() -> Unit,
    firstInfoCard: @Composable ColumnScope.() -> Unit,
    secondInfoCard: @Composable ColumnScope.() -> Unit,
) {
    PageHeader(
        "Soporte Orvane",
        "Chat directo con Soporte usando la misma conversaci\u00f3n que transitweb.example."
    )
    Spacer(Modifier.height(16.dp))
    // Each metric gets weight 1f, so the three split the row width equally after the two 12.dp
    // gaps are taken out.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Version and build are fixed literals here, not read at runtime.
        MetricCard("Versi\u00f3n", "1.9.38", "build 225", Modifier.weight(1f))
        // The company metric always reads "Activa"; only the legal name beneath it varies.
        MetricCard("Empresa", "Activa", company.legalName, Modifier.weight(1f))
        // Only the tail of the installation id is shown
        MetricCard("Instalaci\u00f3n", installId.takeLast(12), "identificador de soporte", Modifier.weight(1f))
    }
    Spacer(Modifier.height(16.dp))
    // All three cards share the same shape and colour, so a change to one should be repeated in
    // the others to keep them matching; the cards stack in parameter order.
    ElevatedCard(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = Color.White),
        content = supportChatCard
    )
    // Gaps between the cards are 12.dp, tighter than the 16.dp used after the header and the
    // metrics.
    Spacer(Modifier.height(12.dp))
    ElevatedCard(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = Color.White),
        content = firstInfoCard
    )
    Spacer(Modifier.height(12.dp))
    ElevatedCard(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = Color.White),
        content = secondInfoCard
    )
}

// The dashboard's new-item button
@Composable
private fun ViajerosDashboardNewButton(onNew: () -> Unit, label: @Composable RowScope.() -> Unit) {
    // The label lambda becomes the button's row content, so it can place an icon and text side by
    // side.
    Button(onClick = onNew, content = label)
}
