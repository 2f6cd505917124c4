/*
 * Builds the Compose form for a passenger-transport sheet. It can start empty, continue a draft,
 * or revise an existing document. All field values live in remembered state inside a key block, so
 * changing the draft, revision or company discards and re-seeds them. On each recomposition the
 * form recomputes driver-team validity, the Canarias error and overall completeness from that
 * state. The scrolling body receives values plus setter lambdas, and the bottom bar receives the
 * current values, validity flags and onSubmit.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.isDistinctDecaDriver
import es.rentatec.decatransportes.util.SavedContractor
import es.rentatec.decatransportes.util.SavedVehicle
import java.time.LocalDate
import java.util.Locale

// Form for a new passenger-transport sheet: its fields and their validation.
@Composable
fun ViajerosNewForm(
    company: CompanyAccess,
    drivers: List<DriverAccess>,
    savedVehicles: List<SavedVehicle>,
    savedContractors: List<SavedContractor>,
    draft: DecaDocument?,
    revision: DecaDocument?,
    busy: Boolean,
    onCancelRevision: () -> Unit,
    onCloseForm: (() -> Unit)? = null,
    linkedService: PassengerService? = null,
    forceCanarias: Boolean = false,
    onSubmit: (CreateDocumentRequest) -> Unit
) {
    // A missing draft or revision counts as id 0. For example, draft 12 with no revision for
    // company 3 gives "12-0-3".
    val formKey = "${draft?.id ?: 0L}-${revision?.id ?: 0L}-${company.companyId}"
    // Every remember below resets when formKey changes; without this, field values from the
    // previously shown document would carry over.
    key(formKey) {
        // A draft membership id of zero or less is treated as unset and falls back to the
        // company's default driver.
        var driverId by remember { mutableStateOf(draft?.companyMembershipId?.takeIf { it > 0 } ?: company.defaults.driverMembershipId) }
        var teamDriving by remember { mutableStateOf(draft?.teamDriving ?: false) }
        var secondaryDriverId by remember { mutableLongStateOf(draft?.secondaryDriverMembershipId ?: 0L) }
        var matricula by remember { mutableStateOf(draft?.matricula ?: company.defaults.matricula) }
        // The draft's service date is kept only for a revision or a draft with a negative id, and
        // is empty if there is no draft. Otherwise the date starts as today in ISO yyyy-MM-dd
        // form.
        var fecha by remember { mutableStateOf(if (revision != null || (draft?.id ?: 0L) < 0L) draft?.fechaServicio.orEmpty() else LocalDate.now().toString()) }
        var contratante by remember { mutableStateOf(draft?.empresaContratante ?: company.defaults.empresaContratante) }
        var cif by remember { mutableStateOf(draft?.cifContratante ?: company.defaults.cifContratante) }
        var origen by remember { mutableStateOf(draft?.origen ?: company.defaults.origen) }
        var destino by remember { mutableStateOf(draft?.destino ?: company.defaults.destino) }
        var tipo by remember { mutableStateOf(draft?.tipoServicio ?: company.defaults.tipoServicio) }
        var detalle by remember { mutableStateOf(draft?.detalleServicio ?: company.defaults.detalleServicio) }
        // Stops and the revision reason always start empty and are never seeded from the draft.
        var paradas by remember { mutableStateOf("") }
        var reason by remember { mutableStateOf("") }
        val originalCanarias = revision?.canarias ?: draft?.canarias
        // The Canarias section starts enabled when the source document already has Canarias
        // details or the caller forces it.
        var canariasEnabled by remember { mutableStateOf(originalCanarias != null || forceCanarias) }
        var canariasState by remember {
            val base = originalCanarias ?: CanariasDetails()
            // With a linked service, the start and end times take the service's values unless
            // those are blank. The end date keeps the document's value and falls back to the
            // service date only when that value is blank.
            val synchronized = linkedService?.let {
                base.copy(
                    startTime = it.startTime.ifBlank { base.startTime },
                    endDate = base.endDate.ifBlank { it.date },
                    endTime = it.endTime.ifBlank { base.endTime }
                )
            } ?: base
            mutableStateOf(synchronized)
        }
        // Canarias details are locked only when the revision being edited already carries them.
        val canariasLocked = revision?.canarias != null
        val activeDrivers = drivers.filter { it.active }
        val selectedDriver = activeDrivers.find { it.membershipId == driverId }
        val selectedSecondary = activeDrivers.find { it.membershipId == secondaryDriverId }
        // This is true when a revision keeps its original team pairing unchanged, and it lets that
        // pair skip the distinct-driver check.
        val preserveExistingTeam = revision != null &&
            revision.teamDriving &&
            teamDriving &&
            driverId == revision.companyMembershipId &&
            secondaryDriverId == revision.secondaryDriverMembershipId
        // A primary driver must match an active driver; an unknown or inactive membership id makes
        // the team invalid.
        val teamValid = selectedDriver != null && (!teamDriving || preserveExistingTeam || isDistinctDecaDriver(selectedDriver, selectedSecondary))
        // Because && binds tighter than ||, no linked service means valid. Otherwise both times
        // must be 24-hour HH:mm: "07:30" passes, while "7:30" and "24:00" fail.
        val linkedServiceValuesValid = linkedService == null || Regex("^(?:[01][0-9]|2[0-3]):[0-5][0-9]$").matches(linkedService.startTime) && Regex("^(?:[01][0-9]|2[0-3]):[0-5][0-9]$").matches(linkedService.endTime)
        // Rules are checked in order and the first match wins. With nothing linked-service
        // specific failing, validation defers to the Canarias details, which are told whether this
        // is a revision.
        val canariasError = when {
            !canariasEnabled -> null
            linkedService != null && destino.isBlank() -> "Completa el destino en la ficha del servicio o crea una hoja directa si el destino es libre."
            linkedService != null && !linkedServiceValuesValid -> "Completa las horas de inicio y fin en la ficha del servicio antes de generar la hoja."
            linkedService != null && (canariasState.startTime != linkedService.startTime || canariasState.endTime != linkedService.endTime) -> "Las horas de Canarias deben coincidir con las horas de la ficha del servicio."
            else -> canariasState.validationError(fecha, revision != null)
        }
        // A blank destination is allowed only when Canarias is enabled, no service is linked and
        // the end is flexible.
        val canariasDestinationRequired = linkedService != null || !canariasEnabled || !canariasState.endFlexible
        val canariasValid = destino.isNotBlank() || !canariasDestinationRequired
        // Destination and service type are not in the blank check here; destination is covered by
        // canariasValid. A revision also needs a non-blank reason.
        val complete = teamValid &&
            listOf(matricula, fecha, contratante, cif, origen, detalle).all { it.isNotBlank() } &&
            canariasValid &&
            canariasError == null &&
            (revision == null || reason.isNotBlank())
        var selectedVehicle by remember { mutableStateOf<SavedVehicle?>(null) }
        var selectedContractor by remember { mutableStateOf<SavedContractor?>(null) }
        var clientQuery by remember { mutableStateOf("") }
        var clientPickerOpen by remember { mutableStateOf(false) }
        // Up to 8 saved contractors whose name, tax id or address contains the query
        val clientMatches = remember(savedContractors, clientQuery) {
            // The query is trimmed and lowercased with Locale.ROOT; a blank query yields no
            // matches rather than the whole list.
            val normalizedClientQuery = clientQuery.trim().lowercase(Locale.ROOT)
            if (normalizedClientQuery.isBlank()) {
                emptyList()
            } else {
                savedContractors.filter {
                    it.name.lowercase(Locale.ROOT).contains(normalizedClientQuery) ||
                        it.taxId.lowercase(Locale.ROOT).contains(normalizedClientQuery) ||
                        it.address.lowercase(Locale.ROOT).contains(normalizedClientQuery)
                }.take(8)
            }
        }
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the scroll area the remaining height, so the submit bar below keeps
            // its place on screen.
            ScrollablePage(Modifier.weight(1f).fillMaxWidth()) {
                // Each lambda writes straight into this form's state, so edits in the body update
                // the validation values above on the next recomposition.
                scrollableContent(this, revision, savedVehicles, canariasLocked, busy, draft, canariasError, onCloseForm, selectedVehicle, { selectedVehicle = it }, { matricula = it }, company, activeDrivers, selectedDriver, selectedSecondary, preserveExistingTeam, { teamDriving = it }, { secondaryDriverId = it }, { driverId = it }, { fecha = it }, savedContractors, clientMatches, clientQuery, { clientQuery = it }, clientPickerOpen, { clientPickerOpen = it }, { selectedContractor = it }, { contratante = it }, { cif = it }, canariasEnabled, { canariasEnabled = it }, { origen = it }, { destino = it }, tipo, { tipo = it }, detalle, { detalle = it }, paradas, { paradas = it }, reason, { reason = it }, canariasState, { canariasState = it })
            }
            // Submit bar below the scrolling content
            Surface(Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 5.dp) {
                // The bar gets the raw field values and flags and builds the submission itself;
                // the form only supplies onSubmit.
                surfaceContent(busy, company, canariasError, teamValid, complete, onSubmit, revision, preserveExistingTeam, draft, onCancelRevision, detalle, paradas, tipo, driverId, matricula, fecha, contratante, cif, origen, destino, reason, teamDriving, secondaryDriverId, canariasState, canariasEnabled)
            }
        }
    }
}
