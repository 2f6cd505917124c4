/*
 * Shows the selected company's legal name in a white button and, when tapped, opens a dropdown
 * listing every company, passing the chosen one to onSelect. Whether the menu is open is kept
 * locally by this composable.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.CompanyAccess

@Composable
private fun WorkspaceCompanySelector(
    companies: List<CompanyAccess>,
    selected: CompanyAccess,
    enabled: Boolean,
    modifier: Modifier,
    onSelect: (CompanyAccess) -> Unit
) {
    // With an empty list nothing is drawn, and selected is never read.
    if (companies.isEmpty()) return
    // Remembered state survives recomposition, but the caller cannot open or close the menu.
    var open by remember { mutableStateOf(false) }

    Box(modifier) {
        TextButton(
            onClick = { open = true },
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = brandNavy),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
        ) {
            Text(
                text = selected.legalName,
                modifier = Modifier.weight(1f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontSize = 12.sp,
                color = brandNavy
            )
            // The arrow only appears for two or more companies, yet a single company still opens a
            // one-item menu.
            if (companies.size > 1) Text(" ▾", color = textMuted)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each item closes the menu and then calls onSelect; selected only changes if the
            // caller passes a new value.
            companies.forEach { company ->
                DropdownMenuItem(
                    text = { Text(company.legalName) },
                    onClick = {
                        open = false
                        onSelect(company)
                    }
                )
            }
        }
    }
}
