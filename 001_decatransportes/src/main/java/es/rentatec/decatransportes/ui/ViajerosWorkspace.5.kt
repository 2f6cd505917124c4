package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.decaDocumentInputError
import es.rentatec.decatransportes.model.isDistinctDecaDriver
import es.rentatec.decatransportes.util.PassengerOpsStore
import es.rentatec.decatransportes.util.SavedContractor
import es.rentatec.decatransportes.util.SavedVehicle
import java.time.LocalDate
import kotlinx.coroutines.launch

// Form for a new passenger sheet: remembered input state, validation and the form layout.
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
    planningData: PassengerOpsData? = null,
    linkedService: PassengerService? = null,
    forceCanarias: Boolean = false,
    initialReason: String = "",
    onRememberPlate: (suspend (String) -> String)? = null,
    onSubmit: (CreateDocumentRequest) -> Unit,
) {
    // The form state is reset whenever the draft, the revision or the company changes.
    val formKey = "${draft?.id ?: 0L}-${revision?.id ?: 0L}-${company.companyId}"
    // Changing the draft, the revision or the company discards every remembered field below; a
    // missing id counts as 0 in the key.
    key(formKey) {
        var driverId by remember {
            // A draft driver id of 0 or less falls back to the company default.
            mutableStateOf(draft?.companyMembershipId?.takeIf { it > 0L } ?: company.defaults.driverMembershipId)
        }
        var teamDriving by remember { mutableStateOf(draft?.teamDriving ?: false) }
        var secondaryDriverId by remember { mutableLongStateOf(draft?.secondaryDriverMembershipId ?: 0L) }
        var matricula by remember { mutableStateOf(draft?.matricula ?: company.defaults.matricula) }
        var fecha by remember {
            mutableStateOf(
                if (revision == null && (draft?.id ?: 0L) >= 0L) {
                    LocalDate.now().toString()
                } else {
                    draft?.fechaServicio ?: ""
                },
            )
        }
        var contratante by remember { mutableStateOf(draft?.empresaContratante ?: company.defaults.empresaContratante) }
        var cif by remember { mutableStateOf(draft?.cifContratante ?: company.defaults.cifContratante) }
        var origen by remember { mutableStateOf(draft?.origen ?: company.defaults.origen) }
        var destino by remember { mutableStateOf(draft?.destino ?: company.defaults.destino) }
        var tipo by remember { mutableStateOf(draft?.tipoServicio ?: company.defaults.tipoServicio) }
        var detalle by remember { mutableStateOf(draft?.detalleServicio ?: company.defaults.detalleServicio) }
        var paradas by remember { mutableStateOf("") }
        var reason by remember { mutableStateOf(initialReason) }
        // The revision's Canarias data takes priority over the draft's.
        val originalCanarias = revision?.canarias ?: draft?.canarias
        var canariasEnabled by remember { mutableStateOf(originalCanarias != null || forceCanarias) }
        var canarias by remember {
            val details = originalCanarias ?: CanariasDetails()
            mutableStateOf(
                if (linkedService == null) {
                    details
                } else {
                    // Times come from the linked service; the end date only fills a blank one.
                    details.copy(
                        startTime = linkedService.startTime.ifBlank { details.startTime },
                        endDate = details.endDate.ifBlank { linkedService.date },
                        endTime = linkedService.endTime.ifBlank { details.endTime },
                    )
                },
            )
        }
        // A revision that already carried Canarias data cannot have it switched off.
        val canariasLocked = revision?.canarias != null
        val activeDrivers = drivers.filter { it.active }
        // Only active drivers can match, so a stored id of an inactive driver leaves this null and
        // blocks submission.
        val selectedDriver = activeDrivers.firstOrNull { it.membershipId == driverId }
        val selectedSecondary = activeDrivers.firstOrNull { it.membershipId == secondaryDriverId }
        // An unchanged team from the revision passes without the distinct-driver check, even if
        // the second driver is no longer in the active list.
        val preserveExistingTeam =
            revision?.teamDriving == true &&
                teamDriving &&
                driverId == revision.companyMembershipId &&
                secondaryDriverId == revision.secondaryDriverMembershipId
        val assignmentValid =
            selectedDriver != null &&
                (!teamDriving || preserveExistingTeam || isDistinctDecaDriver(selectedDriver, selectedSecondary))
        // This is null when no planning data is given or the store finds nothing to warn about; it
        // is recomputed on every recomposition.
        val seventhDayWarning =
            planningData?.let { data ->
                val candidate =
                    (linkedService ?: PassengerService(Long.MIN_VALUE)).copy(
                        date = fecha,
                        plate = matricula,
                        driverMembershipId = driverId,
                        teamDriving = teamDriving,
                        secondaryDriverMembershipId = secondaryDriverId,
                    )
                PassengerOpsStore.seventhPlanningDayWarning(data, candidate)
            }
        var selectedContractor by remember { mutableStateOf<SavedContractor?>(null) }
        var clientSearch by remember { mutableStateOf("") }
        var clientSearchActive by remember { mutableStateOf(false) }
        val clientMatches =
            remember(savedContractors, clientSearch) {
                // The search is a case-insensitive substring match on name, tax id and address. A
                // blank query gives no matches, and at most 8 are shown.
                val query = clientSearch.trim().lowercase()
                if (query.isBlank()) {
                    emptyList()
                } else {
                    savedContractors
                        .filter { client ->
                            client.name.lowercase().contains(query) ||
                                client.taxId.lowercase().contains(query) ||
                                client.address.lowercase().contains(query)
                        }.take(8)
                }
            }
        // The first failing check wins. With a linked service, the destination, the HH:mm format
        // of both service times (00:00 to 23:59) and their equality with the Canarias times are
        // checked before the details' own validation.
        val canariasError =
            when {
                !canariasEnabled -> null
                linkedService != null && destino.isBlank() ->
                    "Completa el destino en la ficha del servicio o crea una hoja directa si el destino es libre."
                linkedService != null &&
                    (
                        !Regex("^(?:[01][0-9]|2[0-3]):[0-5][0-9]$").matches(linkedService.startTime) ||
                            !Regex("^(?:[01][0-9]|2[0-3]):[0-5][0-9]$").matches(linkedService.endTime)
                    ) ->
                    "Completa las horas de inicio y fin en la ficha del servicio antes de generar la hoja."
                linkedService != null &&
                    (canarias.startTime != linkedService.startTime || canarias.endTime != linkedService.endTime) ->
                    "Las horas de Canarias deben coincidir con las horas de la ficha del servicio."
                else -> canarias.validationError(fecha, revision != null)
            }
        // && binds tighter than ||, so the destination may be blank only when there is no linked
        // service, Canarias is on and its end is flexible.
        val destinationValid = destino.isNotBlank() || linkedService == null && canariasEnabled && canarias.endFlexible
        val inputError = decaDocumentInputError(matricula, fecha, contratante, cif, origen, destino, reason)
        // Type and stops may be blank. A reason is required only for a revision.
        val complete =
            inputError == null &&
                assignmentValid &&
                listOf(matricula, fecha, contratante, cif, origen, detalle).all { it.isNotBlank() } &&
                destinationValid &&
                canariasError == null &&
                (revision == null || reason.isNotBlank())

        Column(Modifier.fillMaxSize()) {
            ScrollablePage(modifier = Modifier.weight(1f).fillMaxWidth()) {
                val scope = rememberCoroutineScope()
                Text(
                    when {
                        revision != null -> "Correccion de la hoja"
                        draft != null -> "Completar borrador"
                        else -> "Nueva hoja de viajeros"
                    },
                    color = Color.White,
                )
                onCloseForm?.let { close -> GhostButton("Cerrar formulario", onClick = close) }
                seventhDayWarning?.let { WarningLine(it) }
                CsvDropdown(
                    "Conductor",
                    selectedDriver?.fullName.orEmpty(),
                    activeDrivers.map { field(it.fullName, it.membershipId.toString()) },
                ) { value -> if (!busy) driverId = value.toLong() }
                CsvToggle("Conduccion en equipo", "Dos conductores en el mismo servicio", teamDriving, enabled = !busy) {
                    teamDriving = it
                }
                if (teamDriving) {
                    CsvDropdown(
                        "Segundo conductor",
                        selectedSecondary?.fullName.orEmpty(),
                        activeDrivers.map { field(it.fullName, it.membershipId.toString()) },
                    ) { value -> if (!busy) secondaryDriverId = value.toLong() }
                    if (!preserveExistingTeam && selectedDriver != null && !isDistinctDecaDriver(selectedDriver, selectedSecondary)) {
                        WarningLine("El segundo conductor debe ser distinto del conductor principal.")
                    }
                }
                // Typed plates are upper-cased, but a plate picked from the saved list is used as
                // stored.
                CsvTextField("Matricula", matricula, onChange = { matricula = it.uppercase() }, format = CsvFieldFormat.PLATE)
                if (savedVehicles.isNotEmpty()) {
                    CsvDropdown("Vehiculo guardado", matricula, savedVehicles.map { field(it.plate, it.plate) }) {
                        matricula = it
                    }
                }
                // Offered only for a plate not already saved exactly as typed.
                if (onRememberPlate != null && matricula.isNotBlank() && savedVehicles.none { it.plate == matricula }) {
                    GhostButton("Guardar matricula", onClick = {
                        scope.launch { matricula = onRememberPlate(matricula) }
                    })
                }
                CsvTextField("Fecha servicio", fecha, onChange = { fecha = it }, format = CsvFieldFormat.DATE)
                if (savedContractors.isNotEmpty()) {
                    CsvTextField("Buscar cliente", clientSearch, onChange = {
                        clientSearch = it
                        clientSearchActive = true
                    })
                    if (clientSearchActive) {
                        // Matches are hidden again after a pick until the search text changes.
                        clientMatches.forEach { client ->
                            GhostButton("${client.name} · ${client.taxId}", onClick = {
                                selectedContractor = client
                                contratante = client.name
                                cif = client.taxId
                                clientSearch = ""
                                clientSearchActive = false
                            })
                        }
                    }
                }
                selectedContractor?.let { Text(it.address, color = MutedText) }
                CsvTextField("Empresa contratante", contratante, onChange = { contratante = it })
                CsvTextField("CIF", cif, onChange = { cif = it }, format = CsvFieldFormat.CIF)
                CsvTextField("Origen", origen, onChange = { origen = it })
                CsvTextField("Destino", destino, onChange = { destino = it })
                CsvTextField("Tipo de servicio", tipo, onChange = { tipo = it })
                CsvTextField("Detalle del servicio", detalle, onChange = { detalle = it })
                CsvTextArea("Paradas", paradas, onChange = { paradas = it })
                if (revision != null) {
                    CsvTextArea("Motivo de la correccion", reason, onChange = { reason = it })
                }
                CsvToggle("Datos Canarias", "Incluir los datos de Canarias en la hoja", canariasEnabled, enabled = !canariasLocked && !busy) {
                    canariasEnabled = it
                }
                if (canariasEnabled) {
                    CsvTextField("Hora inicio", canarias.startTime, onChange = { canarias = canarias.copy(startTime = it) }, format = CsvFieldFormat.TIME)
                    CsvTextField("Fecha fin", canarias.endDate, onChange = { canarias = canarias.copy(endDate = it) }, format = CsvFieldFormat.DATE)
                    CsvTextField("Hora fin", canarias.endTime, onChange = { canarias = canarias.copy(endTime = it) }, format = CsvFieldFormat.TIME)
                    // Unlike the main toggle, this one stays enabled while busy.
                    CsvToggle("Fin flexible Canarias", "Sin fecha/hora exacta obligatoria", canarias.endFlexible) {
                        canarias = canarias.copy(endFlexible = it)
                    }
                    canariasError?.let { WarningLine(it) }
                }
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 5.dp,
            ) {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    // Only one message is shown, in this order. Blank required fields have no
                    // message and only disable the button.
                    val problem =
                        inputError
                            ?: canariasError
                            ?: if (!assignmentValid) "Selecciona un conductor valido." else null
                    problem?.let { Text(it) }
                    if (revision != null) {
                        GhostButton("Cancelar correccion", onClick = onCancelRevision)
                    }
                    Button(
                        enabled = complete && !busy,
                        onClick = {
                            onSubmit(
                                CreateDocumentRequest(
                                    companyId = company.companyId,
                                    draftId = draft?.id,
                                    revisionOf = revision?.id,
                                    companyMembershipId = driverId,
                                    teamDriving = teamDriving,
                                    secondaryDriverMembershipId = if (teamDriving || preserveExistingTeam) secondaryDriverId else 0L,
                                    matricula = matricula,
                                    fechaServicio = fecha,
                                    empresaContratante = contratante,
                                    cifContratante = cif,
                                    origen = origen,
                                    destino = destino,
                                    tipoServicio = tipo,
                                    detalleServicio = detalle,
                                    paradas = paradas,
                                    reason = reason,
                                    canarias = if (canariasEnabled) canarias else null,
                                ),
                            )
                        },
                    ) {
                        Text(if (revision != null) "Enviar correccion" else "Generar hoja")
                    }
                }
            }
        }
    }
}
