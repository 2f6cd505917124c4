/*
 * Provides the passenger-transport screens' driver management card and the remembered field state
 * for a new-document form. ViajerosDrivers filters the supplied driver list by name, gives each
 * row an action menu and owns two flags that decide whether the shared DriverDialog opens to add a
 * driver or to edit one. Confirming a dialog first clears its flag and then hands the trimmed
 * values to the caller's onAdd or onUpdate. Invite and delete go straight to onInvite and
 * onToggle, so any change to the list comes back through the drivers parameter.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.ui.theme.RentaTecOverlay
import es.rentatec.decatransportes.ui.theme.TBStyle
import es.rentatec.decatransportes.ui.theme.TBText
import es.rentatec.decatransportes.util.SavedContractor
import es.rentatec.decatransportes.util.SavedVehicle

@Composable
private fun ViajerosNewForm(
    company: CompanyAccess,
    drivers: List<DriverAccess>,
    savedVehicles: List<SavedVehicle>,
    savedContractors: List<SavedContractor>,
    draft: DecaDocument?,
    revision: DecaDocument?,
    busy: Boolean,
    onCancelRevision: () -> Unit,
    onCloseForm: () -> Unit,
    linkedService: PassengerService? = null,
    forceCanarias: Boolean = false,
    onSubmit: (DecaDocument) -> Unit,
) {
    // Each field is held in remember, so it keeps its value across recompositions but starts again
    // from these defaults when the form leaves composition and comes back.
    var matricula by remember { mutableStateOf("") }
    var fecha by remember { mutableStateOf("") }
    var contratante by remember { mutableStateOf("") }
    var cif by remember { mutableStateOf("") }
    var origen by remember { mutableStateOf("") }
    var destino by remember { mutableStateOf("") }
    var tipo by remember { mutableStateOf("") }
    var detalle by remember { mutableStateOf("") }
    // The stops count is held as text starting at "1", so a text input can edit it directly
    // without converting to and from a number.
    var paradas by remember { mutableStateOf("1") }
    var reason by remember { mutableStateOf("") }
    // The Canarias details start from the default CanariasDetails(), and a separate flag records
    // whether that section is switched on.
    var canariasEnabled by remember { mutableStateOf(false) }
    var canarias by remember { mutableStateOf(CanariasDetails()) }

    // Both selections stay null until the user picks an entry from the saved vehicles or saved
    // contractors.
    var selectedVehicle by remember { mutableStateOf<SavedVehicle?>(null) }
    var selectedContractor by remember { mutableStateOf<SavedContractor?>(null) }

    // Contractor picker.
    var clientSearch by remember { mutableStateOf("") }
    // Whether the search is active is held apart from the query text, so the two can change
    // independently.
    var clientSearchActive by remember { mutableStateOf(false) }
}


/**
 * Drivers section: searchable list with an add button and the add/edit dialogs.
 */
@Composable
fun ViajerosDrivers(
    drivers: List<DriverAccess>,
    busy: Boolean,
    onAdd: (String, String, String) -> Unit,
    onUpdate: (DriverAccess, String, String, String) -> Unit,
    onToggle: (DriverAccess) -> Unit,
    onInvite: (DriverAccess) -> Unit,
) {
    // A non-null editing opens the edit dialog for that driver, and adding opens the create
    // dialog; both are handled at the end of this function.
    var editing by remember { mutableStateOf<DriverAccess?>(null) }
    var adding by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    // The filter is recomputed on every recomposition. A blank search shows all drivers; otherwise
    // it is a case-insensitive substring match, so "ana" matches both "Ana López" and "Mariana".
    val filtered = drivers.filter {
        search.isBlank() || it.name.contains(search, ignoreCase = true)
    }

    Card {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TBText("CONDUCTORES", TBStyle.Caption, modifier = Modifier.weight(1f))
                Button(
                    onClick = { adding = true },
                    modifier = Modifier.height(32.dp),
                    enabled = !busy,
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                ) {
                    Text("AÑADIR")
                }
            }
            TBInput(value = search, onValueChange = { search = it }, label = "BUSCAR")
            ScrollableLazyColumn {
                // The hint also appears when drivers exist but none match the search.
                if (filtered.isEmpty()) {
                    item {
                        TBText("Añade conductores para buscarlos al crear nuevos viajes.", TBStyle.Caption)
                    }
                }
                // Keying rows by membershipId keeps each row's remembered menu state attached to
                // the same driver when filtering changes the list. Compose requires these keys to
                // be unique within the list.
                items(filtered, key = { it.membershipId }) { d ->
                    // Whether the row's action menu is open.
                    var actions by remember { mutableStateOf(false) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TBText(d.name, TBStyle.Caption, modifier = Modifier.weight(1f))
                        Box {
                            // The menu button is disabled while busy, so no row action can start
                            // while another operation is running.
                            IconButton(enabled = !busy, onClick = { actions = true }) { Text("⋯") }
                            DropdownMenu(expanded = actions, onDismissRequest = { actions = false }) {
                                DropdownMenuItem(
                                    text = { Text("Editar") },
                                    onClick = { actions = false; editing = d },
                                )
                                DropdownMenuItem(
                                    text = { Text("Invitar") },
                                    onClick = { actions = false; onInvite(d) },
                                )
                                DropdownMenuItem(
                                    text = { Text("Eliminar") },
                                    onClick = { actions = false; onToggle(d) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The flag is cleared before onAdd runs, so the dialog closes on confirm whatever the callback
    // does.
    if (adding) {
        DriverDialog(
            initial = null,
            isBusy = busy,
            onDismiss = { adding = false },
            onConfirm = { n, dni, email ->
                adding = false
                onAdd(n, dni, email)
            },
        )
    }
    // The driver captured here is the one passed to onUpdate, even if the list changes while the
    // dialog is open.
    editing?.let { d ->
        DriverDialog(
            initial = d,
            isBusy = busy,
            onDismiss = { editing = null },
            onConfirm = { n, dni, email ->
                editing = null
                onUpdate(d, n, dni, email)
            },
        )
    }
}


/**
 * Add/edit driver dialog with three fields: name, DNI and email.
 * In edit mode (`initial != null`) all fields are prefilled and the title
 * reads "EDITAR CONDUCTOR". In create mode the button reads "AÑADIR".
 */
@Composable
private fun DriverDialog(
    initial: DriverAccess?,
    isBusy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (name: String, dni: String, email: String) -> Unit,
) {
    // Because remember has no keys, the fields are filled from initial only when the dialog first
    // appears. Later changes to initial do not refresh them.
    var name  by remember { mutableStateOf(initial?.name  ?: "") }
    var dni   by remember { mutableStateOf(initial?.dni   ?: "") }
    var email by remember { mutableStateOf(initial?.email ?: "") }

    RentaTecOverlay(
        size  = TBDialogSizeForm,
        title = if (initial == null) "AÑADIR CONDUCTOR" else "EDITAR CONDUCTOR",
        onClose = onDismiss,
    ) {
        TBInput(value = name,
                onValueChange = { name = it }, label = "NOMBRE Y APELLIDOS", imeAction = ImeAction.Next)
        // The DNI is uppercased on every keystroke, so typing "12345678z" stores "12345678Z".
        TBInput(value = dni,
                onValueChange = { dni = it.uppercase() }, label = "DNI (OPCIONAL)", imeAction = ImeAction.Next,
                keyboardType = KeyboardType.Ascii)
        TBInput(value = email,
                onValueChange = { email = it }, label = "EMAIL", imeAction = ImeAction.Done,
                keyboardType = KeyboardType.Email)
        Spacer(Modifier.height(AppSpacing.SpaceSM))
        TBText(
            text = "El conductor recibirá un email para crear su cuenta. Una vez se registre podrá aparecer en rojo como aún no asignable (sin permiso) o verde como \"ya asignable\".",
            style = TBStyle.Micro,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(AppSpacing.SpaceMD))
        TBButton(
            text    = if (initial == null) "AÑADIR" else "GUARDAR",
            enabled = !isBusy,
            onClick = { onConfirm(name.trim(), dni.trim(), email.trim()) },
        )
    }
}
