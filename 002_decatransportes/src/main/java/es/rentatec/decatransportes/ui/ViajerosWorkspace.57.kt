package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Label of a plan card's checkout button; shows a waiting text until the payment is ready.
@Composable
fun RowScope.planCardButtonContent(paymentReady: Boolean, name: String) {
    // Until payment is ready, the plan name is not shown at all; both labels are bold.
    Text(
        if (paymentReady) "Elegir $name" else "Preparando pago seguro…",
        fontWeight = FontWeight.Bold,
    )
}
