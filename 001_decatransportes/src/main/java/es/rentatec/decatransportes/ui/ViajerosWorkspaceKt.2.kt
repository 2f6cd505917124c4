package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CompanyAccess
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * One plan offer; a recommended plan gets a tinted background and higher elevation.
 */
@Composable
private fun PlanCard(
    name: String,
    price: String,
    note: String,
    recommended: Boolean,
    onChoose: () -> Unit,
    paymentReady: Boolean,
    modifier: Modifier = Modifier
) {
    ElevatedCard(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = if (recommended) Color(0xFFF4F9FF) else Color.White),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = if (recommended) 4.dp else 2.dp)
    ) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(name, style = MaterialTheme.typography.labelLarge, color = PrimaryDark)
            AutoSizeText(price, maximumFontSize = 38, minimumFontSize = 28, fontWeight = FontWeight.Black, color = Color(0xFF111827))
            Text(note, style = MaterialTheme.typography.bodySmall, color = MutedColor)
            // The button stays disabled until paymentReady is true, and keeps at least 44 dp of
            // height.
            Button(onClick = onChoose, enabled = paymentReady, modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp), colors = ButtonDefaults.buttonColors(containerColor = PrimaryDark)) {
                // The label may shrink down to 10 so it stays on one line in narrow cards.
                AutoSizeText("Activar 30 días", maximumLines = 1, minimumFontSize = 10)
            }
        }
    }
}

/**
 * Shows the selected company and, when there is more than one, a menu to pick another; it never
 * changes the selection itself.
 */
@Composable
private fun WorkspaceCompanySelector(
    companies: List<CompanyAccess>,
    selected: CompanyAccess,
    enabled: Boolean,
    modifier: Modifier,
    onSelect: (CompanyAccess) -> Unit
) {
    var open by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        TextButton(
            onClick = { if (companies.size > 1) open = true },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .semantics {
                    // This text replaces the visible label for accessibility services, so they
                    // announce the active company and that tapping changes it.
                    contentDescription = "Empresa activa ${selected.name}. Toque para cambiar."
                },
            enabled = enabled,
            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 6.dp, vertical = 0.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // weight(1f) gives the name only the width the arrow leaves, so long names stay on
                // one line instead of pushing the arrow out.
                TextOverflowMarquee(
                    text = selected.name,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                    color = PrimaryDark,
                    modifier = Modifier.weight(1f)
                )
                if (companies.size > 1) Icon(Icons.Rounded.ArrowDropDown, null, tint = PrimaryDark, modifier = Modifier.size(20.dp))
            }
        }
        // The menu shows only while both open and enabled are true, so disabling the selector
        // hides an open menu.
        DropdownMenu(expanded = open && enabled, onDismissRequest = { open = false }) {
            companies.forEach { company ->
                DropdownMenuItem(
                    modifier = Modifier.heightIn(min = 48.dp),
                    text = { Text(company.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    onClick = {
                        open = false
                        onSelect(company)
                    }
                )
            }
        }
    }
}

// Cancels the DeCA generation when the company or the session is no longer the current one.
private suspend fun generateSavedServiceDecaRequireCurrentIdentity(
    isCurrent: () -> Boolean
) {
    // Cancellation is checked before identity, so a cancelled coroutine ends with its own cause.
    // Throwing CancellationException makes an identity change count as a normal cancellation, not
    // a failure.
    coroutineContext.ensureActive()
    // isCurrent is read only after the cancellation check and on every call, so it should be cheap
    // and side-effect free.
    if (!isCurrent()) {
        throw CancellationException("La empresa o la sesión cambió durante la generación del DeCA.")
    }
}
