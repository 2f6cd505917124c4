/*
 * Chooses between a row and a column from the width reported by the enclosing BoxWithConstraints,
 * then renders the same two PlanCard calls in either branch. Both cards share the paymentReady
 * flag; each gets its own price and checkout callback.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lays out the two subscription plan cards, side by side on wide screens and stacked on narrow ones.
@Composable
private fun BoxWithConstraintsScope.CompanyPanelContent(
    monthlyPrice: String,
    onCheckoutMonthly: () -> Unit,
    paymentReady: Boolean,
    yearlyPrice: String,
    yearlyNote: String,
    onCheckoutYearly: () -> Unit
) {
    // The comparison is inclusive: a maxWidth of exactly 820dp takes the Row, 819dp the Column.
    if (maxWidth >= 820.dp) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // weight(1f) on both cards splits the width left after the 16dp gap equally between
            // them.
            PlanCard(
                name = "Plan mensual",
                price = monthlyPrice,
                note = "Todo incluido · cancela cuando quieras",
                recommended = false,
                onChoose = onCheckoutMonthly,
                paymentReady = paymentReady,
                modifier = Modifier.weight(1f)
            )
            // Only the yearly card is marked recommended, and its note comes from the caller,
            // while the monthly note is fixed text.
            PlanCard(
                name = "Plan anual",
                price = yearlyPrice,
                note = yearlyNote,
                recommended = true,
                onChoose = onCheckoutYearly,
                paymentReady = paymentReady,
                modifier = Modifier.weight(1f)
            )
        }
    } else {
        // Stacking uses a 14dp gap, and fillMaxWidth stands in for the row's weight.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            PlanCard(
                name = "Plan mensual",
                price = monthlyPrice,
                note = "Todo incluido · cancela cuando quieras",
                recommended = false,
                onChoose = onCheckoutMonthly,
                paymentReady = paymentReady,
                modifier = Modifier.fillMaxWidth()
            )
            // The arguments match the row branch except the modifier, so any change to a card must
            // be made in both branches.
            PlanCard(
                name = "Plan anual",
                price = yearlyPrice,
                note = yearlyNote,
                recommended = true,
                onChoose = onCheckoutYearly,
                paymentReady = paymentReady,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
