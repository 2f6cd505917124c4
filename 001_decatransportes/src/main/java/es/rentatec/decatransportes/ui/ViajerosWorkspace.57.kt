/*
 * Two private composables render pieces of the new-trip form: a close button that exists only when
 * a handler is supplied, and a header that shows the carrier's legal name and tax id from
 * CompanyAccess with a fixed note.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.CompanyAccess

// Close button of the new-trip form; nothing is shown when no close handler is given.
@Composable
private fun ViajerosNewFormCloseButton(onCloseForm: (() -> Unit)?, busy: Boolean) {
    // A null handler removes the button from the layout entirely instead of showing it disabled.
    if (onCloseForm != null) {
        // The button keeps a minimum height of 44 dp and is disabled whenever busy is true.
        OutlinedButton(
            onClick = onCloseForm,
            modifier = Modifier.heightIn(min = 44.dp),
            enabled = !busy
        ) {
            Text("Cerrar")
        }
    }
}

// Carrier header of the new-trip form.
@Composable
private fun ViajerosNewFormCarrierHeader(company: CompanyAccess) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        // The legal name and tax id are joined with middle dots and shown exactly as they are
        // stored, with no formatting.
        Text("Transportista · ${company.legalName} · ${company.taxId}", color = BrandNavy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text("Estos datos se incorporan a la hoja. Emítela antes de comenzar el servicio.", color = TextMuted, fontSize = 12.sp)
    }
}
