/*
 * Helpers that read and write caller-owned MutableState<String> holders for a driver form and a
 * vehicle favourites form, plus a composable that lays out the driver's three text fields. Each
 * field shows its value through a getter over its state, and each edit goes through an input
 * function that replaces state.value, so Compose recomposes and the field shows the new text.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Passes the typed text through unchanged, whereas plate input is upper-cased.
 */
private fun driverDialogEmailInput(email: MutableState<String>, it: String) = setDriverDialogEmail(email, it)

private fun driverDialogName(name: MutableState<String>): String = name.value

private fun setDriverDialogName(name: MutableState<String>, value: String) { name.value = value }

private fun driverDialogDni(dni: MutableState<String>): String = dni.value

private fun setDriverDialogDni(dni: MutableState<String>, value: String) { dni.value = value }

private fun driverDialogEmail(email: MutableState<String>): String = email.value

private fun setDriverDialogEmail(email: MutableState<String>, value: String) { email.value = value }

// Content of the driver dialog form: name, DNI/NIF and e-mail fields.
@Composable private fun ColumnScope.driverDialogFields(name: MutableState<String>, dni: MutableState<String>, email: MutableState<String>) {
    // Fields appear in order name, DNI, e-mail, each filling the column's width.
    PremiumTextField(driverDialogName(name), { driverDialogNameInput(name, it) }, "Nombre y apellidos *", Modifier.fillMaxWidth(), "Nombre completo")
    PremiumTextField(driverDialogDni(dni), { driverDialogDniInput(dni, it) }, "DNI / NIF *", Modifier.fillMaxWidth(), "12345678A", "Se mostrará en las hojas de ruta asociadas.")
    PremiumTextField(driverDialogEmail(email), { driverDialogEmailInput(email, it) }, "Correo electrónico *", Modifier.fillMaxWidth(), "conductor@empresa.com", "Se utilizará para el acceso del conductor.")
}

/**
 * Stores the vehicle name exactly as typed.
 */
private fun favoritesNameInput(vehicleName: MutableState<String>, it: String) = setVehicleName(vehicleName, it)

// Plates are always stored in upper case.
private fun favoritesPlateInput(vehiclePlate: MutableState<String>, it: String) = setVehiclePlate(vehiclePlate, it.uppercase())
