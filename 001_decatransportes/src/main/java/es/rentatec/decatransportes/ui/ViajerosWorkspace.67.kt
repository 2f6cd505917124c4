package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.util.SavedContractor

// Section card content for saved contractors: the add form, then each contractor's name, tax id and delete button.
@Composable
private fun ColumnScope.viajerosFavoritesLambda12(
    contractors: List<SavedContractor>,
    onSaveContractor: (String, String) -> Unit,
    contractorName: MutableState<String>,
    contractorTax: MutableState<String>,
    onDeleteContractor: (SavedContractor) -> Unit,
) {
    Text("Contratantes frecuentes", fontWeight = FontWeight.ExtraBold)
    Text("Guarda razón social y NIF/CIF para no escribirlos en cada servicio.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(12.dp))
    // BoxWithConstraints measures the full card width and hands its scope to the form, so the form
    // can read maxWidth and lay out its fields to fit.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
    viajerosFavoritesLambda12_1_0(onSaveContractor, contractorName, contractorTax, this)
    }
    Spacer(Modifier.height(14.dp))
    // With no contractors, this hint shows and the loop below draws nothing.
    if (contractors.isEmpty()) Text("Todavía no hay contratantes guardados.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    // A divider precedes every row, the first one included, so the list is set off from the form
    // or hint above. weight(1f) lets name and tax id take the free width and pushes the button to
    // the end.
    contractors.forEach { c -> HorizontalDivider(); Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(c.name, fontWeight = FontWeight.SemiBold); Text(c.taxId, color = MaterialTheme.colorScheme.onSurfaceVariant) }; TextButton(onClick = { onDeleteContractor(c) }) { } } }
}

/**
 * Getter and setter pairs over MutableState. Writing value recomposes every reader, so text fields
 * bound through them stay in sync with the state.
 */
private fun viajerosFavoritesLambda1(vehicleName: MutableState<String>): String {
    return vehicleName.value
}

private fun viajerosFavoritesLambda2(vehicleName: MutableState<String>, value: String) {
    vehicleName.value = value
}

private fun viajerosFavoritesLambda4(vehiclePlate: MutableState<String>): String {
    return vehiclePlate.value
}

private fun viajerosFavoritesLambda5(vehiclePlate: MutableState<String>, value: String) {
    vehiclePlate.value = value
}

private fun viajerosFavoritesLambda7(contractorName: MutableState<String>): String {
    return contractorName.value
}

private fun viajerosFavoritesLambda8(contractorName: MutableState<String>, value: String) {
    contractorName.value = value
}

private fun viajerosFavoritesLambda10(contractorTax: MutableState<String>): String {
    return contractorTax.value
}

private fun viajerosFavoritesLambda11(contractorTax: MutableState<String>, value: String) {
    contractorTax.value = value
}
