/*
 * Shows the driver dialog's input fields and writes vehicle entries back into caller-owned Compose
 * state. Each field reads its value from a MutableState and writes every edit straight back to it,
 * so the caller's holders always carry the current text and recompose the fields.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Body of the driver dialog: name, DNI and e-mail inputs.
@Composable
private fun DriverFormFields(
    name: MutableState<String>,
    dni: MutableState<String>,
    email: MutableState<String>,
) {
    // The asterisk in each label marks a required field, but no check is made here; empty input is
    // written back as-is.
    PremiumTextField(
        value = name.value,
        onValueChange = { name.value = it },
        label = "Nombre y apellidos *",
        modifier = Modifier.fillMaxWidth(),
        placeholder = "Nombre completo",
    )
    PremiumTextField(
        value = dni.value,
        onValueChange = { dni.value = it },
        label = "DNI / NIF *",
        modifier = Modifier.fillMaxWidth(),
        placeholder = "12345678A",
        helperText = "Se mostrará en las hojas de ruta asociadas.",
    )
    PremiumTextField(
        value = email.value,
        onValueChange = { email.value = it },
        label = "Correo electrónico *",
        modifier = Modifier.fillMaxWidth(),
        placeholder = "conductor@empresa.com",
        helperText = "Se utilizará para el acceso del conductor.",
    )
}

/**
 * Stores the text unchanged, unlike the plate handler below.
 */
private fun onVehicleNameEntry(vehicleName: MutableState<String>, text: String) {
    vehicleName.value = text
}

// Plates are stored in upper case.
private fun onVehiclePlateEntry(vehiclePlate: MutableState<String>, text: String) {
    // For example, typing "1234bcd" stores "1234BCD"; uppercase() does not depend on the device
    // locale.
    vehiclePlate.value = text.uppercase()
}
