package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import es.rentatec.decatransportes.model.PassengerService

// Menu entry that closes the menu and runs onGenerate; disabled while the service has no id.
@Composable
private fun ColumnScope.ServiceMenuItem(service: PassengerService, open: MutableState<Boolean>, onGenerate: () -> Unit) {
    // Only positive ids enable the entry, so a service with id zero or negative never reaches
    // onGenerate.
    val enabled = service.id > 0L
    // The menu state is cleared before onGenerate runs, so it still closes if that callback
    // throws.
    DropdownMenuItem(
        text = {
            Text("Generar", maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        enabled = enabled,
        onClick = {
            open.value = false
            onGenerate()
        }
    )
}
