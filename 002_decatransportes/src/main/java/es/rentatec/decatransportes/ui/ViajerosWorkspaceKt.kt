/*
 * Lets the company list, search, add, edit, block and invite its drivers. Local state holds the
 * search text and which dialog is open. Each dialog confirmation passes the entered name, DNI and
 * email to the caller's callback and then closes the dialog.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.DriverAccess

// Drivers screen: search field, summary strip, filtered list and the add and edit dialogs.
@Composable
private fun ViajerosDrivers(
    drivers: List<DriverAccess>,
    busy: Boolean,
    onAdd: (String, String, String) -> Unit,
    onUpdate: (DriverAccess, String, String, String) -> Unit,
    onToggle: (DriverAccess) -> Unit,
    onInvite: (DriverAccess) -> Unit
) {
    var adding by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<DriverAccess?>(null) }
    var search by remember { mutableStateOf("") }
    // A blank query keeps every driver; otherwise the trimmed text is matched without regard to
    // case against name, DNI or email, so "ana" matches a driver named "Ana Ruiz".
    val filtered = drivers.filter { d ->
        search.isBlank() || listOf(d.driverName, d.dni, d.email).any { it.contains(search.trim(), ignoreCase = true) }
    }

    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        PageHeader(
            title = "Conductores",
            subtitle = "La empresa administra los conductores. Acceso genera o regenera su acceso al móvil; Bloquear suspende su acceso.",
            action = { Button(onClick = { adding = true }, enabled = !busy) { Text("Añadir conductor") } }
        )
        Spacer(Modifier.height(6.dp))
        SearchField(search, { search = it }, "Buscar nombre, DNI o correo…", Modifier.fillMaxWidth())
        // Active drivers are counted over the full list, not the filtered one, so the search never
        // changes this figure.
        val activeCount = drivers.count { it.active }
        CompactSummaryStrip(
            entries = listOf(
                "Mostrados" to "${filtered.size} / ${drivers.size}",
                "Activos" to activeCount.toString()
            )
        )
        // The weight lets the list take the height left below the header, search field and
        // summary.
        ScrollableLazyColumn(Modifier.weight(1f), 2.dp) {
            items(filtered) { driver ->
                DriverCompactRow(
                    driver,
                    busy,
                    { editing = driver },
                    { onInvite(driver) },
                    { onToggle(driver) }
                )
            }
        }
    }
    // The dialog gets null here for the add case and closes only after onAdd has been called.
    if (adding) DriverDialog(null, { adding = false }, { n, d, e -> onAdd(n, d, e); adding = false })
    // Editing holds the driver being changed; clearing it closes the dialog on both dismiss and
    // save.
    editing?.let { d -> DriverDialog(d, { editing = null }, { n, dni, e -> onUpdate(d, n, dni, e); editing = null }) }
}
