package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared on RowScope, so it can only be called inside a Row, such as a button's content. The
 * text switches to the billing label once paymentReady is true.
 */
@Composable
private fun RowScope.PaymentButtonLabel(paymentReady: Boolean) {
    Text(if (paymentReady) "Gestionar facturaci\u00f3n" else "Preparando pago\u2026")
}

@Composable
private fun AdditionalFeaturesSection(additionalFeatures: List<String>) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Funciones añadidas",
            color = BrandNavy,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = "Además de DeCa, tu panel incorpora estas herramientas de gestión.",
            color = TextMuted,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
        // An empty list still shows the heading and intro text. Each entry gets a bullet prefix,
        // so "Informes" renders as "• Informes".
        additionalFeatures.forEach { feature ->
            Text(
                text = "• $feature",
                color = TextMuted,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
    }
}
