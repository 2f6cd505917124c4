/*
 * Private accessor pairs read and replace the string held in a Compose MutableState for vehicle
 * name, vehicle plate, contractor name and contractor tax. Each pair works only on the state
 * object passed in, so a read sees an earlier write only when both calls get the same holder.
 */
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

/**
 * Reading value during composition subscribes the caller to this state, so a later write schedules
 * its recomposition.
 */
private fun viajerosFavoritesLambda1(vehicleName: MutableState<String>): String {
    return vehicleName.value
}

/**
 * The string is stored as given, with no trimming or validation; an empty string is kept and
 * replaces any earlier text.
 */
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
