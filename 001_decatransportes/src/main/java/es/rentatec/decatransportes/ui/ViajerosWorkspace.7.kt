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
