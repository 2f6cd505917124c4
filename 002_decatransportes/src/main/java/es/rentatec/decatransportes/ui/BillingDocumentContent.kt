/*
 * Renders one passenger invoice in a width-aware container, choosing a stacked or side-by-side
 * arrangement from the available width; both arrangements draw BillingDetails and BillingActions
 * with the same arguments and differ only in spacing and alignment.
 */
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
import es.rentatec.decatransportes.model.PassengerInvoice

/**
 * One invoice row, laid out for the width of its BoxWithConstraints.
 */
@Composable
internal fun BoxWithConstraintsScope.BillingDocumentContent(
    invoice: PassengerInvoice,
    verifactu: Boolean,
    ready: Boolean,
    onReview: (PassengerInvoice) -> Unit,
    busy: Boolean
) {
    run {
        // Narrow layouts stack the details above the actions; wide ones place them side by side.
        val compact = maxWidth < 620.dp
        // The comparison is strict, so a width of 600 dp stacks while exactly 620 dp goes side by
        // side.
        if (compact) {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
                BillingDetails(invoice, verifactu, ready)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This full-width Row lays out whatever BillingActions emits horizontally, 12
                    // dp apart, under the details.
                    BillingActions(invoice, ready, onReview, busy, verifactu)
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the details whatever width the actions column leaves, so long
                // text wraps rather than squeezing the actions.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    BillingDetails(invoice, verifactu, ready)
                }
                // Unweighted, this column takes only its actions' natural width, aligned to the
                // trailing edge.
                Column(verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.End) {
                    BillingActions(invoice, ready, onReview, busy, verifactu)
                }
            }
        }
    }
}
