/*
 * Builds parts of a Compose screen: the body of a plan card and two helpers for a company
 * selector. PlanCardContent stacks the name with an optional badge, the price, a note, a fixed
 * four-item feature list and a full-width button whose enabled state depends on both a callback
 * and a payment flag. The selector helpers set the accessibility description from the active
 * company's legal name and handle an item tap by closing the shared menu state before passing the
 * company on.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.CompanyAccess

// Content of the plan card: header with the optional badge, price, note,
// feature list and the choose button.
@Composable
private fun ColumnScope.PlanCardContent(
    price: String,
    note: String,
    onChoose: (() -> Unit)?,
    paymentReady: Boolean,
    name: String,
    recommended: Boolean,
) {
    Column(Modifier.padding(22.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the name all the row width the badge leaves, so a long name is
            // squeezed instead of pushing the badge off the row.
            Text(
                name,
                Modifier.weight(1f),
                color = brandNavy,
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            if (recommended) {
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = brandBlue,
                ) {
                    Text("⭐ Recomendado", Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                        color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        Text(price, color = brandNavy, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.45).sp)
        Spacer(Modifier.height(5.dp))
        Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Spacer(Modifier.height(16.dp))
        // The features are the same on every card; only the name, price, note and flags differ per
        // call.
        listOf(
            "DeCA ilimitados",
            "Conductores / camioneros ilimitados",
            "PDF + QR + histórico",
            "Soporte y actualizaciones",
        ).forEach {
            Text("✓  $it", Modifier.padding(vertical = 2.dp), color = Color(0xFF31566F), fontSize = 13.sp)
        }
        Spacer(Modifier.height(18.dp))
        // Both conditions must hold: a card with a callback but paymentReady false still shows a
        // disabled button, and the click lambda stays null-safe for a missing callback.
        val enabled = onChoose != null && paymentReady
        Button(
            onClick = { onChoose?.invoke() },
            Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = enabled,
            shape = RoundedCornerShape(12.dp),
        ) { planCardButtonContent(paymentReady, name) }
    }
}

// ─────────── SELECTOR DE EMPRESA ───────────

private fun CompanySelectorSemantics(selected: CompanyAccess, semantics: SemanticsPropertyReceiver) {
    // Screen readers hear the prefix joined to the legal name, for example "Empresa activa: "
    // followed by the name exactly as stored.
    semantics.contentDescription = "Empresa activa: " + selected.legalName
}

// Closes the menu before reporting the chosen company.
private fun companySelectorItemClick(
    onSelect: (CompanyAccess) -> Unit,
    company: CompanyAccess,
    open: MutableState<Boolean>,
) {
    // The menu state is cleared first, so the menu is already marked closed even if onSelect
    // throws.
    open.value = false
    onSelect(company)
}
