package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.DriverAccess

// ViajerosDrivers screen: the driver list with its search, summary and the add and edit dialogs.

@Composable
fun ViajerosDrivers(drivers: List<DriverAccess>, busy: Boolean, onAdd: (String, String, String) -> Unit, onUpdate: (DriverAccess, String, String, String) -> Unit, onToggle: (DriverAccess) -> Unit, onInvite: (DriverAccess) -> Unit) {
    val editing = remember { mutableStateOf<DriverAccess?>(null) }
    val adding = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    // A blank search shows every driver. Otherwise the trimmed text is matched case-insensitively
    // against name, DNI or email, so " ana " finds "Mariana".
    val filtered = drivers.filter { driver -> searchText(search).isBlank() || listOf(driver.driverName, driver.dni, driver.email).any { it.contains(searchText(search).trim(), ignoreCase = true) } }
    Column(Modifier.fillMaxSize()) {
        PageHeader(
            "Conductores",
            "Cada conductor puede estar vinculado a varias empresas. Acceso prepara su invitación; Bloquear suspende únicamente su acceso a esta empresa.",
        ) { headerActions(busy, adding) }
        Spacer(Modifier.height(6.dp))
        SearchField(searchText(search), { text -> setSearchText(search, text) }, "Buscar nombre, DNI o correo…", Modifier.fillMaxWidth())
        // "Mostrados" counts the filtered list over the total, e.g. "3 / 10". "Activos" counts all
        // drivers, not just the filtered ones.
        CompactSummaryStrip(listOf(
            "Mostrados" to "${filtered.size} / ${drivers.size}",
            "Activos" to drivers.count { it.active }.toString(),
        ))
        ScrollableLazyColumn(Modifier.weight(1f), 2.dp) {
            driverList(filtered, busy, editing, onInvite, onToggle, this)
        }
    }
    // Passing null opens the dialog as a new driver.
    if (isAdding(adding)) DriverDialog(null, { setAdding(adding, false) }, { name, dni, email -> addDriver(onAdd, adding, name, dni, email) })
    // The edit dialog shows only while a driver is being edited. Dismissing it clears that driver,
    // which closes it.
    editingDriver(editing)?.let { driver -> DriverDialog(driver, { setEditing(editing, null) }, { name, dni, email -> updateDriver(onUpdate, driver, editing, name, dni, email) }) }
}
