/*
 * Two private composables back a drivers-and-favorites workspace: a dialog that adds or edits one
 * driver record, and a page for saved vehicles and contractors. Both keep their form text in local
 * Compose state and only hand trimmed strings to callbacks from the caller; neither changes the
 * objects passed in. The dialog fills its fields from the given DriverAccess. The favorites page
 * empties its inputs after each save. The lists it shows come only from its parameters, so a newly
 * saved item appears once the caller supplies an updated list.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.util.SavedContractor
import es.rentatec.decatransportes.util.SavedVehicle

/**
 * A null driver means add mode: the title, subtitle, button label and helper text all switch on
 * that null check. onSave receives name, DNI and email in that order.
 */
@Composable
private fun DriverDialog(
    driver: DriverAccess?,
    onDismiss: () -> Unit,
    onSave: (String, String, String) -> Unit,
) {
    // remember is keyed on driver, so passing a different driver object, or null, resets all three
    // fields to that driver's values and drops any typed text. The same object keeps the edits
    // across recompositions.
    var name by remember(driver) { mutableStateOf(driver?.driverName.orEmpty()) }
    var dni by remember(driver) { mutableStateOf(driver?.dni.orEmpty()) }
    // A pending (not yet activated) address takes precedence over the current one.
    var email by remember(driver) { mutableStateOf(driver?.pendingEmail?.takeIf { it.isNotBlank() } ?: driver?.email.orEmpty()) }
    // The only checks are non-blank name and DNI and an email containing "@". For example "a@"
    // enables saving, while "ana.example" does not. DNI format is not validated here.
    val canSave = name.isNotBlank() && dni.isNotBlank() && email.contains("@")

    // The save lambda trims at the moment of saving. Spaces around the name and DNI stay visible
    // while typing but are never passed to onSave.
    PremiumFormDialog(
        title = if (driver == null) "Añadir conductor" else "Editar conductor",
        subtitle = if (driver == null) {
            "Crea el registro del conductor y deja preparado su acceso a DeCa."
        } else {
            "Actualiza los datos identificativos del conductor sin alterar su historial."
        },
        sectionLabel = "Conductores",
        actionLabel = if (driver == null) "Guardar conductor" else "Guardar cambios",
        canSave = canSave,
        onDismiss = onDismiss,
        onSave = { onSave(name.trim(), dni.trim(), email.trim()) },
        helperText = if (driver == null) {
            "Introduce nombre, documento identificativo y un correo válido. Podrás copiar el enlace de activación."
        } else {
            "Si cambias el correo, comparte el enlace nuevo. El acceso actual seguirá funcionando hasta su activación."
        },
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Nombre completo") },
            placeholder = { Text("Nombre y apellidos") },
            leadingIcon = { Icon(Icons.Outlined.Badge, contentDescription = null) },
            supportingText = { Text("Aparecerá en prealertas y partes diarios.") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Next,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        // Input is uppercased on every keystroke, so "12345678a" is held as "12345678A". The
        // Characters capitalization option only asks the keyboard for capitals; this line enforces
        // them.
        OutlinedTextField(
            value = dni,
            onValueChange = { dni = it.uppercase() },
            label = { Text("DNI") },
            placeholder = { Text("12345678A") },
            leadingIcon = { Icon(Icons.Outlined.VerifiedUser, contentDescription = null) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Next,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        // Trimming on each change means spaces at the ends are removed as soon as they are typed.
        // Surrounding blanks therefore never count toward the "@" check.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it.trim() },
            label = { Text("Correo de acceso") },
            placeholder = { Text("nombre@empresa.example") },
            leadingIcon = { Icon(Icons.Outlined.Mail, contentDescription = null) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
/**
 * Vehicles and contractors follow the same pattern: input fields, a save button that clears them,
 * then one row per saved item with a delete button.
 */
@Composable
private fun ViajerosFavorites(
    vehicles: List<SavedVehicle>,
    contractors: List<SavedContractor>,
    onSaveVehicle: (String, String) -> Unit,
    onDeleteVehicle: (SavedVehicle) -> Unit,
    onSaveContractor: (String, String) -> Unit,
    onDeleteContractor: (SavedContractor) -> Unit,
) {
    // These states use remember with no key, so text survives recomposition but not this page
    // leaving composition. They are independent of the vehicles and contractors lists.
    var vehicleName by remember { mutableStateOf("") }
    var vehiclePlate by remember { mutableStateOf("") }
    var contractorName by remember { mutableStateOf("") }
    var contractorTax by remember { mutableStateOf("") }
    ScrollablePage(modifier = Modifier.fillMaxSize()) {
        Text("Vehículos")
        OutlinedTextField(
            value = vehicleName,
            onValueChange = { vehicleName = it },
            label = { Text("Nombre") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = vehiclePlate,
            onValueChange = { vehiclePlate = it.uppercase() },
            label = { Text("Matrícula") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The callback gets the trimmed name and plate, then both fields are cleared. A
        // whitespace-only entry such as "  " keeps the button disabled, because isNotBlank rejects
        // it.
        Button(
            onClick = {
                onSaveVehicle(vehicleName.trim(), vehiclePlate.trim())
                vehicleName = ""
                vehiclePlate = ""
            },
            enabled = vehicleName.isNotBlank() && vehiclePlate.isNotBlank(),
        ) {
            Text("Guardar vehículo")
        }
        // Each row's delete passes the exact list element to the callback, with no confirmation
        // step.
        vehicles.forEach { vehicle ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("${vehicle.name} · ${vehicle.plate}", modifier = Modifier.weight(1f))
                IconButton(onClick = { onDeleteVehicle(vehicle) }) {
                    Icon(Icons.Outlined.Delete, contentDescription = "Eliminar")
                }
            }
        }

        Text("Transportistas")
        OutlinedTextField(
            value = contractorName,
            onValueChange = { contractorName = it },
            label = { Text("Nombre") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // As with the vehicle plate, the tax ID is uppercased while typing.
        OutlinedTextField(
            value = contractorTax,
            onValueChange = { contractorTax = it.uppercase() },
            label = { Text("CIF / NIF") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Only the contractor name is required. An empty tax ID is saved as "", so that row
        // renders as "Name · ".
        Button(
            onClick = {
                onSaveContractor(contractorName.trim(), contractorTax.trim())
                contractorName = ""
                contractorTax = ""
            },
            enabled = contractorName.isNotBlank(),
        ) {
            Text("Guardar transportista")
        }
        contractors.forEach { contractor ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // This uses the same name · identifier layout as the vehicle rows. The weight on
                // the text pushes the delete icon to the row's end.
                Text("${contractor.name} · ${contractor.taxId}", modifier = Modifier.weight(1f))
                IconButton(onClick = { onDeleteContractor(contractor) }) {
                    Icon(Icons.Outlined.Delete, contentDescription = "Eliminar")
                }
            }
        }
    }
}
