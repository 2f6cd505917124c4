package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess

// This part lays out the new trip form page: its header, company banner, driver,
// contractor and trip sections, and the Canarias block with its remembered callbacks.
// Members used here and declared in other parts:
// @Composable fun ViajerosNewFormHeaderContent(onCloseForm: () -> Unit, busy: Boolean)
// @Composable fun ViajerosNewFormCompanyBanner(company: CompanyAccess)
// @Composable fun ColumnScope.ViajerosNewFormDriverSection(company: CompanyAccess, activeDrivers: List<*>, selectedDriver: DriverAccess?, selectedSecondary: DriverAccess?, busy: Boolean, draft: DecaDocument?, preserveExistingTeam: Boolean, seventhDayWarning: String, teamDrivingState: MutableState<Boolean>, secondaryDriverIdState: MutableLongState, driverIdState: MutableState<String>, savedVehicles: List<*>, onRememberPlate: (String, String) -> Unit, matriculaState: MutableState<String>, fechaState: MutableState<String>)
// @Composable fun ColumnScope.ViajerosNewFormContractorSection(savedContractors: List<*>, clientMatches: List<*>, clientSearchState: MutableState<String>, clientSearchActiveState: MutableState<Boolean>, selectedContractorState: MutableState<String>, contratanteState: MutableState<String>, cifState: MutableState<String>, busy: Boolean, canariasEnabledState: MutableState<Boolean>, origenState: MutableState<String>, destinoState: MutableState<String>)
// @Composable fun ColumnScope.ViajerosNewFormTripSection(busy: Boolean, revision: DecaDocument?, tipoState: MutableState<String>, detalleState: MutableState<String>, paradasState: MutableState<String>, reasonState: MutableState<String>)
// fun ViajerosNewFormCanariasToggled(canariasLocked: Boolean, revision: DecaDocument?, draft: DecaDocument?, canariasEnabledState: MutableState<Boolean>, fechaState: MutableState<String>, checked: Boolean)
// fun ViajerosNewFormCanariasDetailsChanged(canariasState: MutableState<CanariasDetails>, details: CanariasDetails)
// fun ViajerosNewFormFecha(fechaState: MutableState<String>): String
// fun ViajerosNewFormCanariasEnabled(canariasEnabledState: MutableState<Boolean>): Boolean
// fun ViajerosNewFormCanarias(canariasState: MutableState<CanariasDetails>): CanariasDetails
@Composable
private fun ColumnScope.ViajerosNewFormPage(
    revision: DecaDocument?,
    canariasLocked: Boolean,
    busy: Boolean,
    draft: DecaDocument?,
    canariasError: String,
    onCloseForm: () -> Unit,
    company: CompanyAccess,
    activeDrivers: List<DriverAccess>,
    selectedDriver: DriverAccess?,
    selectedSecondary: DriverAccess?,
    preserveExistingTeam: Boolean,
    seventhDayWarning: String,
    teamDrivingState: MutableState<Boolean>,
    secondaryDriverIdState: MutableLongState,
    driverIdState: MutableState<String>,
    savedVehicles: List<*>,
    onRememberPlate: (String, String?) -> Unit,
    matriculaState: MutableState<String>,
    fechaState: MutableState<String>,
    savedContractors: List<*>,
    clientMatches: List<*>,
    clientSearchState: MutableState<String>,
    clientSearchActiveState: MutableState<Boolean>,
    selectedContractorState: MutableState<String>,
    contratanteState: MutableState<String>,
    cifState: MutableState<String>,
    canariasEnabledState: MutableState<Boolean>,
    origenState: MutableState<String>,
    destinoState: MutableState<String>,
    tipoState: MutableState<String>,
    detalleState: MutableState<String>,
    paradasState: MutableState<String>,
    reasonState: MutableState<String>,
    canariasState: MutableState<CanariasDetails>
) {
	                    // A null revision means a new sheet. Otherwise the title shows the
	                    // revision id and the subtitle describes creating a rectifying version.
	                    PageHeader(
	                        if (revision == null) "Nueva hoja DeCA · Viajeros" else "Rectificar hoja DeCA #${revision.id}",
	                        if (revision == null) "Completa los datos del servicio. Obtendrás un PDF con su QR."
	                        else "Crea una nueva versión manteniendo la trazabilidad del documento original",
                        action = {
	                        ViajerosNewFormHeaderContent(onCloseForm, busy)
                        }
                    )
                    // Spacing is 16dp under the header and 14dp between the cards below.
                    Spacer(Modifier.height(16.dp))
	                    // The company banner sits on a full-width surface with 10dp corners,
	                    // tinted with brandNavy at 4% alpha.
	                    Surface(
	                        Modifier.fillMaxWidth(),
	                        shape = RoundedCornerShape(10.dp),
	                        color = brandNavy.copy(alpha = .04f)
	                    ) {
                        ViajerosNewFormCompanyBanner(company)
	                    }
                Spacer(Modifier.height(14.dp))
	                    SectionCard(Modifier.fillMaxWidth()) {
                        // onRememberPlate accepts a nullable second argument, so it can be passed
                        // where a (String, String) callback is expected. Kotlin function types
                        // accept wider parameter types in that position.
                        ViajerosNewFormDriverSection(company, activeDrivers, selectedDriver, selectedSecondary, busy, draft, preserveExistingTeam, seventhDayWarning, teamDrivingState, secondaryDriverIdState, driverIdState, savedVehicles, onRememberPlate, matriculaState, fechaState)
	                    }
                Spacer(Modifier.height(14.dp))
	                    SectionCard(Modifier.fillMaxWidth()) {
                        ViajerosNewFormContractorSection(savedContractors, clientMatches, clientSearchState, clientSearchActiveState, selectedContractorState, contratanteState, cifState, busy, canariasEnabledState, origenState, destinoState)
	                    }
                Spacer(Modifier.height(14.dp))
	                    SectionCard(Modifier.fillMaxWidth()) {
                        ViajerosNewFormTripSection(busy, revision, tipoState, detalleState, paradasState, reasonState)
	                    }
                Spacer(Modifier.height(14.dp))
                // These values are read here once per composition and passed to CanariasForm as
                // plain values, not as the state objects.
                val canariasUi = ViajerosNewFormCanariasEnabled(canariasEnabledState)
                val canariasForUi = ViajerosNewFormCanarias(canariasState)
                // Keyed on canariasLocked, revision and draft because the lambda captures their
                // current values; without the keys it would keep the values from the first
                // composition. Otherwise the same lambda instance is reused across recompositions.
                val onCanariasToggled = remember(canariasLocked, revision, draft) {
                    { checked: Boolean -> ViajerosNewFormCanariasToggled(canariasLocked, revision, draft, canariasEnabledState, fechaState, checked) }
                }
                // No keys, because the lambda captures only canariasState. It stays the same
                // instance for as long as this call stays in composition.
                val onCanariasChanged = remember {
                    { details: CanariasDetails -> ViajerosNewFormCanariasDetailsChanged(canariasState, details) }
                }
                // CanariasForm gets the lock flag, busy flag and error text from the caller, plus
                // the current trip date from fechaState. Toggling and edits go back through the
                // remembered callbacks above.
                CanariasForm(
	                        enabled = canariasUi,
                    locked = canariasLocked,
                    busy = busy,
                    canarias = canariasForUi,
	                        onEnabledChange = onCanariasToggled,
	                        onChange = onCanariasChanged,
	                        error = canariasError,
	                        fecha = ViajerosNewFormFecha(fechaState)
	                    )
}
