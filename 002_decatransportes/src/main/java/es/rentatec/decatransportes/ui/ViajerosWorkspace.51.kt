/*
 * Builds part of the travellers workspace UI: a favorites page that stacks a header and two
 * section cards, one for vehicles and one for contractors. Each card receives its list, the
 * text-field states and the save and delete callbacks. The remaining helpers serve a documents
 * filter: they write search, period and status values into MutableState objects the caller owns,
 * so any composable reading those states recomposes. They also map period keys to Spanish labels.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the favorites page: one card for vehicles and one for contractors.
@Composable
private fun ColumnScope.favoritesPageContent(vehicles: List<VehicleProfile>, onSaveVehicle: (String, String) -> Unit, vehicleName: MutableState<String>, vehiclePlate: MutableState<String>, onDeleteVehicle: (Long) -> Unit, contractors: List<ContractorProfile>, onSaveContractor: (String, String) -> Unit, contractorName: MutableState<String>, contractorTax: MutableState<String>, onDeleteContractor: (Long) -> Unit) {
    PageHeader("Datos frecuentes", "Guarda vehículos y contratantes para rellenar las hojas DeCA con un clic")
    Spacer(Modifier.height(18.dp))
    SectionCard(Modifier.fillMaxWidth()) {
        // Passes the card content lambda's receiver as the final argument, so the section renders
        // inside this card.
        favoriteVehiclesSection(vehicles, onSaveVehicle, vehicleName, vehiclePlate, onDeleteVehicle, this)
    }
    Spacer(Modifier.height(18.dp))
    SectionCard(Modifier.fillMaxWidth()) {
        favoriteContractorsSection(contractors, onSaveContractor, contractorName, contractorTax, onDeleteContractor, this)
    }
}

// Recomposes the favorites page with the same arguments.
@Composable
private fun restartViajerosFavorites(vehicles: List<VehicleProfile>, contractors: List<ContractorProfile>, onSaveVehicle: (String, String) -> Unit, onDeleteVehicle: (Long) -> Unit, onSaveContractor: (String, String) -> Unit, onDeleteContractor: (Long) -> Unit) = ViajerosFavorites(vehicles, contractors, onSaveVehicle, onDeleteVehicle, onSaveContractor, onDeleteContractor)

/**
 * Stores the value exactly as given, without trimming or validation.
 */
private fun viajerosDocumentsSearchA(search: MutableState<String>, value: String) {
    search.value = value
}

/**
 * Unrecognised keys fall to the else branch, so any value other than the three listed shows "Todas
 * las fechas"; for example "week" gives "Últimos 7 días".
 */
private fun viajerosDocumentsPeriodLabelA(value: String): String = when (value) {
    "today" -> "Hoy"
    "week" -> "Últimos 7 días"
    "month" -> "Últimos 30 días"
    else -> "Todas las fechas"
}

private fun viajerosDocumentsPeriodChangedA(period: MutableState<String>, value: String) {
    period.value = value
}

private fun viajerosDocumentsSearchB(search: MutableState<String>, value: String) {
    search.value = value
}

/**
 * Uses the same key-to-label mapping as the A variant.
 */
private fun viajerosDocumentsPeriodLabelB(value: String): String = when (value) {
    "today" -> "Hoy"
    "week" -> "Últimos 7 días"
    "month" -> "Últimos 30 días"
    else -> "Todas las fechas"
}

private fun viajerosDocumentsPeriodChangedB(period: MutableState<String>, value: String) {
    period.value = value
}

/**
 * Unlike the other setters, this one takes the new value first and the state second.
 */
private fun viajerosDocumentsStatusChanged(value: String, statusFilter: MutableState<String>) {
    statusFilter.value = value
}

/**
 * Draws a label at a fixed 12sp size.
 */
@Composable
private fun viajerosDocumentsLabelText(label: String) = Text(label, fontSize = 12.sp)
