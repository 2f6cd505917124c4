package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.rentatec.decatransportes.model.DriverAccess

// One driver line: name and contact data, status, edit button and an actions menu.
@Composable
internal fun DriverAccessRow(driver: DriverAccess, busy: Boolean, editingState: MutableState<DriverAccess?>, actionsState: MutableState<Boolean>, onInvite: (DriverAccess) -> Unit, onToggle: (DriverAccess) -> Unit) {
    // These delegate to state owned by the caller. The row only writes them: a non-null editing
    // value picks the driver to edit, and actions opens this row's menu.
    var editing by editingState
    var actions by actionsState
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weighted column takes the leftover width. Single-line ellipsis keeps long names or
        // emails from pushing the buttons off the row. The pending-email line appears only when it
        // is non-blank.
        Column(Modifier.weight(1f)) { Text(driver.driverName.ifBlank { "Sin nombre" }, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, lineHeight = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis); Text("${driver.dni} · ${driver.email}", color = textMuted, fontSize = 12.sp, lineHeight = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis); if (driver.pendingEmail.isNotBlank()) Text("Correo pendiente de activar: ${driver.pendingEmail}", color = textMuted, fontSize = 12.sp) }
        Text(if (driver.active) "Activo" else "Bloqueado", color = if (driver.active) Color(0xFF0F776E) else textMuted, fontSize = 12.sp)
        // While busy, edit and every menu action are disabled.
        OutlinedButton(onClick = { editing = driver }, enabled = !busy, modifier = Modifier.height(30.dp), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) { Text("Editar", fontSize = 12.sp) }
        // Each menu item closes the menu before calling its callback, so the menu never stays open
        // while the invite or toggle runs. The toggle label always offers the opposite of the
        // current status. Invite is allowed only for an active driver, and only when access is not
        // ready yet or a pending email exists to resend to.
        Box { TextButton(onClick = { actions = true }, enabled = !busy, modifier = Modifier.width(34.dp).height(30.dp).semantics { contentDescription = "Acciones de ${driver.driverName}" }, contentPadding = PaddingValues(0.dp)) { Text("⋮", fontSize = 17.sp) }; DropdownMenu(actions, { actions = false }) { DropdownMenuItem(text = { Text("Invitar") }, enabled = driver.active && !busy && (!driver.accessReady || driver.pendingEmail.isNotBlank()), onClick = { actions = false; onInvite(driver) }); DropdownMenuItem(text = { Text(if (driver.active) "Bloquear" else "Activar") }, enabled = !busy, onClick = { actions = false; onToggle(driver) }) } }
    }
}
