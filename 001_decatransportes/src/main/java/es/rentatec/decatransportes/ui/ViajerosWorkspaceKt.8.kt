/*
 * Renders a pricing card for one subscription plan and provides two small helpers for a company
 * selector. PlanCard stacks the plan name with an optional recommended badge, the price, a note, a
 * fixed list of included features and a full-width choose button. Whether that button works
 * depends on both the callback and a payment-ready flag. The selector helpers set the
 * accessibility text for the active company and, on a pick, close the menu before passing the
 * chosen company on.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.R
import es.rentatec.decatransportes.model.CompanyAccess

/**
 * Passing null for onChoose makes the card display-only, and the button stays disabled even when
 * paymentReady is true.
 */
@Composable
private fun PlanCard(
    name: String,
    price: String,
    note: String,
    recommended: Boolean,
    onChoose: (() -> Unit)?,
    paymentReady: Boolean,
    modifier: Modifier = Modifier,
) {
    ElevatedCard(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = brandSurface),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 1.dp),
    ) {
        Column(Modifier.padding(22.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name all the row width the badge leaves free, so a long
                // name wraps instead of pushing the badge off the card.
                Text(
                    name,
                    Modifier.weight(1f),
                    color = brandNavy,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                if (recommended) {
                    // A 999.dp corner radius is larger than half the badge height, so the corners
                    // clamp to a fully rounded pill.
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = brandBlue,
                    ) {
                        Text(
                            "RECOMENDADO",
                            Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                            color = Color(0xFFFFFFFF),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Text(
                price,
                color = brandNavy,
                fontSize = 32.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-0.45).sp
            )
            Spacer(Modifier.height(5.dp))
            Text(
                note,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(16.dp))

            // This feature list is identical for every plan, so cards differ only in name, price,
            // note and the recommended flag.
            listOf(
                "DeCA ilimitados",
                "Conductores / camioneros ilimitados",
                "PDF + QR + histórico",
                "Soporte y actualizaciones"
            ).forEach {
                Text(
                    "✓  $it",
                    Modifier.padding(vertical = 2.dp),
                    color = Color(0xFF31566F),
                    fontSize = 13.sp
                )
            }

            Spacer(Modifier.height(18.dp))

            // Enabled only when onChoose is non-null and paymentReady is true; for example, a
            // callback with paymentReady false gives a disabled button labelled Próximamente.
            Button(
                onClick = { onChoose?.invoke() },
                Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = onChoose != null && paymentReady,
                shape = RoundedCornerShape(12.dp),
            ) {
                // When payment is ready, the label comes from the plan_choose string resource with
                // the plan name as its format argument; otherwise a fixed placeholder is shown.
                Text(
                    if (paymentReady) stringResource(R.string.plan_choose, name) else "Próximamente"
                )
            }
        }
    }
}

// Accessibility description of the active company in the selector.
private fun WorkspaceCompanySelectorDescription(selected: CompanyAccess, semantics: SemanticsPropertyReceiver) {
    // Screen readers get the prefix plus the legal name, so a company whose legalName is X is
    // announced as "Empresa activa: X".
    semantics.contentDescription = "Empresa activa: " + selected.legalName
}

// Closes the selector menu and reports the chosen company.
private fun WorkspaceCompanySelectorSelect(
    onSelect: (CompanyAccess) -> Unit,
    company: CompanyAccess,
    openDelegate: MutableState<Boolean>
) {
    // The menu is marked closed before onSelect runs, so it is already dismissed even if the
    // callback throws or triggers recomposition.
    openDelegate.value = false
    onSelect(company)
}
