/*
 * Renders one passenger client as row content for picking it in a quote: a weighted column of
 * details, then a fixed "Elegir" label. It runs as a function over RowScope, so it needs the
 * caller's Row to supply the scope. Blank fields show placeholder text or are hidden.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.PassengerClient

internal class QuoteClientChoice(
    private val client: PassengerClient,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Weight is a RowScope-only modifier, so it resolves only inside this scope.
        with(scope) {
            // Weight 1f gives the details all width left after the spacer and label, so long text
            // wraps rather than crowding the label out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = client.name.ifBlank { "Cliente sin nombre" },
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // Blank parts are dropped before joining, so tax ID "B123" with a blank contact
                // shows just "B123"; if both are blank the placeholder shows.
                Text(
                    text = listOf(client.taxId, client.contactName)
                        .filter { it.isNotBlank() }
                        .joinToString(" · ")
                        .ifBlank { "Sin NIF/CIF" },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (client.address.isNotBlank()) {
                    Text(
                        text = client.address,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Email and phone are joined the same way, but an empty result hides the line
                // instead of showing a placeholder.
                val contact = listOf(client.email, client.phone).filter { it.isNotBlank() }.joinToString(" · ")
                if (contact.isNotBlank()) {
                    Text(
                        text = contact,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            Spacer(Modifier.width(8.dp))
            Text("Elegir", style = MaterialTheme.typography.labelMedium)
        }
    }
}
