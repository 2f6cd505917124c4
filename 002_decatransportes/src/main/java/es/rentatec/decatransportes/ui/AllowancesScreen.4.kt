/*
 * Supplies small Compose building blocks for an allowances screen: a padded card container, a
 * metric card showing a label, an amount and a detail line, and a coloured status pill.
 * AllowanceMetric places its three texts inside AllowancePanel, so padding and spacing come from
 * the panel's column. The pill picks theme container colours from the status string.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The ink colour is for the emphasized amount; the muted colour is for the label and detail lines.
 */
private val DietasInk = Color(0xFF14283F)
private val DietasMuted = Color(0xFF5D6F82)

@Composable
private fun AllowancePanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier goes on the card. The inner column always fills the card's width, with
    // 18dp padding and 10dp gaps.
    Card(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The slot runs in ColumnScope, so the caller's children stack vertically with that
            // spacing.
            content()
        }
    }
}

@Composable
private fun AllowanceMetric(
    label: String,
    amount: Long,
    detail: String,
    modifier: Modifier = Modifier,
) {
    AllowancePanel(modifier = modifier) {
        Text(label, color = DietasMuted, style = MaterialTheme.typography.labelLarge)
        // The raw Long is passed to allowanceMoney for its display text.
        Text(
            text = allowanceMoney(amount),
            color = DietasInk,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(detail, color = DietasMuted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun AllowanceStatusPill(
    status: String,
) {
    // Pill colours depend on the allowance status.
    val background: Color
    // Both vals have no initializer, so the compiler requires every branch of the when to assign
    // each of them.
    val foreground: Color
    when (status) {
        DIETA_STATUS_PAID -> {
            background = MaterialTheme.colorScheme.primaryContainer
            foreground = MaterialTheme.colorScheme.onPrimaryContainer
        }

        DIETA_STATUS_CANCELED -> {
            background = MaterialTheme.colorScheme.errorContainer
            foreground = MaterialTheme.colorScheme.onErrorContainer
        }

        else -> {
            background = MaterialTheme.colorScheme.secondaryContainer
            foreground = MaterialTheme.colorScheme.onSecondaryContainer
        }
    }
    // RoundedCornerShape(50) is a percentage, so the corners are half the height and the ends are
    // fully round.
    Surface(color = background, shape = RoundedCornerShape(50)) {
        Text(
            text = allowanceStatus(status),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = foreground,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Lets a semantics block mark its node as selected through a named call.
 */
private fun SemanticsPropertyReceiver.driverRowSelected(selected: Boolean) {
    this.selected = selected
}
