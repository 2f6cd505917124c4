/*
 * Shows a fixed Spanish heading and intro line above a caller-supplied list of feature strings,
 * all stacked in one padded column.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the feature list of the company panel:
// a heading, an intro line, and one bulleted line per additional feature.
@Composable
private fun CompanyPanelFeatures(additionalFeatures: List<String>) {
    // A 6dp gap separates every child, so each feature line is spaced the same as the heading and
    // intro.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("Funciones añadidas", color = brandNavy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Además de DeCa, tu panel incorpora estas herramientas de gestión.",
            color = textMuted,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
        // An empty list leaves only the heading and intro. Items appear in list order with a
        // literal bullet prefix, and duplicates are shown as they are.
        additionalFeatures.forEach { feature ->
            Text("• " + feature, color = textMuted, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}
