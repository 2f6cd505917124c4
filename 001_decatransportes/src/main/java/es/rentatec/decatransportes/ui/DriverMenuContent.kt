package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import es.rentatec.decatransportes.model.DriverAccess

private class DriverMenuContent(
    private val d: DriverAccess,
    private val busy: Boolean,
    private val onInvite: (DriverAccess) -> Unit,
    private val onToggle: (DriverAccess) -> Unit,
    private val actions: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        // Invite is allowed only for an active driver while nothing is busy, and only when access
        // is not ready yet or a pending email exists to resend to.
        val canInvite = d.active && !busy && (!d.accessReady || d.pendingEmail.isNotBlank())
        DropdownMenuItem(
            text = { Text("Invitar") },
            enabled = canInvite,
            onClick = remember(onInvite, d) { { actions.value = false; onInvite(d) } }
        )
        DropdownMenuItem(
            text = { DriverStatusLabel(d) },
            enabled = !busy,
            onClick = remember(onToggle, d) { { actions.value = false; onToggle(d) } }
        )
    }
}
