package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.util.SavedContractor
import es.rentatec.decatransportes.util.SavedVehicle

// Add/edit dialog for a driver; the fields are re-seeded whenever the edited driver changes.
@Composable
private fun DriverDialog(
    driver: DriverAccess?,
    onDismiss: () -> Unit,
    onSave: (String, String, String) -> Unit
) {
    // Keyed on driver, so opening the dialog for another driver re-seeds all three fields. For the
    // same driver, typed text survives recomposition.
    val nameState = remember(driver) { mutableStateOf(driver?.driverName.orEmpty()) }
    val dniState = remember(driver) { mutableStateOf(driver?.dni.orEmpty()) }
    // A pending (not yet activated) email takes precedence over the current one.
    val emailState = remember(driver) {
        // A blank pending email counts as none, so the current email is shown instead. A new
        // driver (null) starts with an empty string.
        mutableStateOf(driver?.pendingEmail?.takeIf(String::isNotBlank) ?: driver?.email.orEmpty())
    }
    // The email check only looks for an "@", so "a@" already enables saving. Blank or
    // whitespace-only name and DNI keep the button disabled.
    val valid = nameState.value.isNotBlank() && dniState.value.isNotBlank() && emailState.value.contains("@")

    // The save callback receives trimmed values, while the validity check runs on the untrimmed
    // text.
    PremiumFormDialog(
        title = if (driver == null) "Añadir conductor" else "Editar conductor",
        subtitle = if (driver == null) {
            "Invita al conductor a tu empresa, aunque ya trabaje con otras. Sus demás vínculos se mantienen."
        } else {
            "Actualiza los datos identificativos del conductor sin alterar su historial."
        },
        sectionTitle = "Conductores",
        saveLabel = if (driver == null) "Guardar conductor" else "Guardar cambios",
        saveEnabled = valid,
        onSave = { onSave(nameState.value.trim(), dniState.value.trim(), emailState.value.trim()) },
        onDismiss = onDismiss,
        helper = if (driver == null) {
            "Introduce nombre, documento identificativo y un correo válido. Podrás copiar el enlace de activación."
        } else {
            "Si cambias el correo, comparte el enlace nuevo. El acceso actual seguirá funcionando hasta su activación."
        }
    ) {
        PremiumTextField(
            value = nameState.value,
            onValue = { nameState.value = it },
            label = "Nombre completo",
            leadingIcon = { Icon(Icons.Outlined.Person, contentDescription = null) }
        )
        PremiumTextField(
            value = dniState.value,
            onValue = { dniState.value = it },
            label = "DNI / identificador",
            leadingIcon = { Icon(Icons.Outlined.Badge, contentDescription = null) }
        )
        PremiumTextField(
            value = emailState.value,
            onValue = { emailState.value = it },
            label = "Email",
            leadingIcon = { Icon(Icons.Outlined.Mail, contentDescription = null) },
            keyboardType = KeyboardType.Email
        )
    }
}

// Favourites section for saved vehicles and contractors.
@Composable
private fun ViajerosFavorites(
    vehicles: List<SavedVehicle>,
    contractors: List<SavedContractor>,
    onSaveVehicle: (String, String) -> Unit,
    onDeleteVehicle: (SavedVehicle) -> Unit,
    onSaveContractor: (String, String) -> Unit,
    onDeleteContractor: (SavedContractor) -> Unit
) {
    // These fields are remembered without keys, so changes to the vehicle or contractor lists
    // never reset the typed text. They reset only when this section leaves composition.
    val vehicleNameState = remember { mutableStateOf("") }
    val vehiclePlateState = remember { mutableStateOf("") }
    val contractorNameState = remember { mutableStateOf("") }
    val contractorTaxState = remember { mutableStateOf("") }

    ScrollablePage(Modifier.fillMaxSize()) {
        ViajerosFavoritesContent(vehicles, onSaveVehicle, vehicleNameState, vehiclePlateState, onDeleteVehicle, contractors, onSaveContractor, contractorNameState, contractorTaxState, onDeleteContractor, this)
    }
}
