package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.api.CreditStatus
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.api.PcBillingCatalog
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerDriverProfile
import es.rentatec.decatransportes.util.OperationsHubEngine
import es.rentatec.decatransportes.util.WorkspaceResult
import es.rentatec.decatransportes.util.WorkspaceEntity
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.model.decaDetailText
import es.rentatec.decatransportes.model.decaDocumentInputError
import es.rentatec.decatransportes.model.isDistinctDecaDriver
import es.rentatec.decatransportes.model.isSchoolRoute
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.DesktopCloseCoordinator
import es.rentatec.decatransportes.util.DesktopFiles
import es.rentatec.decatransportes.util.FavoritesStore
import es.rentatec.decatransportes.util.OccupancyLeg
import es.rentatec.decatransportes.util.OccupancyPlanning
import es.rentatec.decatransportes.util.PassengerOpsStore
import es.rentatec.decatransportes.util.PassengerQuoteOptions
import es.rentatec.decatransportes.util.PendingCreditCheckout
import es.rentatec.decatransportes.util.PlanningOperationJournal
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SavedContractor
import es.rentatec.decatransportes.util.SavedVehicle
import es.rentatec.decatransportes.util.SecureBrowserRuntime
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Puts the previous version of the candidate client back, unless the confirmed data already holds it
// or the current data was changed by someone else in the meantime.
fun rollbackUnconfirmedClient(
    current: PassengerOpsData,
    previous: PassengerOpsData,
    submitted: PassengerOpsData,
    candidate: PassengerClient,
    confirmed: PassengerOpsData?
): PassengerOpsData {
    // Uses whole-object equality: the save counts as landed only if the server's confirmed list
    // holds exactly this candidate. In that case the local data already agrees with the server, so
    // current is returned untouched and no rollback happens at all.
    if (confirmed?.clients?.any { it == candidate } == true) return current
    // Nothing has happened since the optimistic upsert, so the complete pre-save snapshot is
    // restored. This also undoes anything else the upsert changed alongside the client.
    if (current == submitted) return previous
    // Looks the client up by id in the current data. A null result (the client was removed since
    // the submit) also differs from the candidate and leads to the early return on the next line.
    val currentCandidate = current.clients.firstOrNull { it.id == candidate.id }
    // The client was edited again after the submit, so rolling back would erase that newer edit;
    // the current data wins and the candidate is left as it stands.
    if (currentCandidate != candidate) return current
    // Only the candidate's own entry is rolled back. Example: previous holds client 7 'Acme', the
    // candidate is 7 'Acme SL', and client 9 was added meanwhile; the result keeps client 9 and
    // has 7 'Acme' again. A brand-new client has no old version, so listOfNotNull drops it
    // entirely.
    val oldClient = previous.clients.firstOrNull { it.id == candidate.id }
    // The old version is appended after the filtered list, so sorting by lowercased name is what
    // puts it back in its alphabetical place among the other clients.
    return current.copy(
        clients = (current.clients.filterNot { it.id == candidate.id } + listOfNotNull(oldClient))
            .sortedBy { it.name.lowercase() }
    )
}

// ViajerosDrivers screen: the driver list with its search, summary and the add and edit dialogs.

@Composable
fun ViajerosDrivers(drivers: List<DriverAccess>, busy: Boolean, onAdd: (String, String, String) -> Unit, onUpdate: (DriverAccess, String, String, String) -> Unit, onToggle: (DriverAccess) -> Unit, onInvite: (DriverAccess) -> Unit) {
    // Holds the driver whose edit dialog is open, or null when it is closed. Plain remember keeps
    // these states across recompositions but resets them when the screen leaves the composition.
    val editing = remember { mutableStateOf<DriverAccess?>(null) }
    // True while the add dialog is open; the header button sets it and dismissing or saving clears
    // it.
    val adding = remember { mutableStateOf(false) }
    // Raw search text exactly as typed; trimming happens only when matching, so the field keeps
    // showing what was entered, spaces included.
    val search = remember { mutableStateOf("") }
    // A blank query keeps every driver; otherwise name, DNI or email must contain the trimmed
    // query, ignoring case. Example: ' garcía ' matches 'Ana García' and '123' matches DNI
    // '12345678Z'. The list is recomputed from the current drivers on every recomposition.
    val filtered = drivers.filter { driver -> searchText(search).isBlank() || listOf(driver.driverName, driver.dni, driver.email).any { it.contains(searchText(search).trim(), ignoreCase = true) } }
    Column(Modifier.fillMaxSize()) {
        // The header's trailing slot holds the add button, which is disabled while an operation is
        // running so no second one can start.
        PageHeader(
            "Conductores",
            "Cada conductor puede estar vinculado a varias empresas. Acceso prepara su invitación; Bloquear suspende únicamente su acceso a esta empresa.",
        ) { headerActions(busy, adding) }
        Spacer(Modifier.height(6.dp))
        // The hint lists the same three fields that the filter above actually searches: name, DNI
        // and email.
        SearchField(searchText(search), { text -> setSearchText(search, text) }, "Buscar nombre, DNI o correo…", Modifier.fillMaxWidth())
        // 'Mostrados' compares the filtered count with the full list (for example '3 / 12'),
        // whereas 'Activos' counts active drivers over the whole list, not only over the matches
        // currently shown.
        CompactSummaryStrip(listOf(
            "Mostrados" to "${filtered.size} / ${drivers.size}",
            "Activos" to drivers.count { it.active }.toString(),
        ))
        // weight(1f) gives the list all the height left over, so header, search field and summary
        // stay in place while only the rows scroll.
        ScrollableLazyColumn(Modifier.weight(1f), 2.dp) {
            // The LazyListScope is passed explicitly because driverList is a plain function taking
            // the scope as its last argument rather than an extension.
            driverList(filtered, busy, editing, onInvite, onToggle, this)
        }
    }
    // The add dialog gets null as its driver, which switches its texts to add mode; saving goes
    // through addDriver, which closes the dialog before calling onAdd.
    if (isAdding(adding)) DriverDialog(null, { setAdding(adding, false) }, { name, dni, email -> addDriver(onAdd, adding, name, dni, email) })
    // The edit dialog captures the driver being edited; dismissing only clears editing and never
    // calls onUpdate, so nothing is sent.
    editingDriver(editing)?.let { driver -> DriverDialog(driver, { setEditing(editing, null) }, { name, dni, email -> updateDriver(onUpdate, driver, editing, name, dni, email) }) }
}

// The drivers screen's search text, add flag and edited driver, its header button and its rows.
private fun searchText(search: MutableState<String>): String = search.value

private fun setSearchText(search: MutableState<String>, text: String) {
    search.value = text
}

private fun isAdding(adding: MutableState<Boolean>): Boolean = adding.value

private fun setAdding(adding: MutableState<Boolean>, value: Boolean) {
    adding.value = value
}

private fun editingDriver(editing: MutableState<DriverAccess?>): DriverAccess? = editing.value

private fun setEditing(editing: MutableState<DriverAccess?>, driver: DriverAccess?) {
    editing.value = driver
}

// The dialog closes before the callback runs.
private fun addDriver(onAdd: (String, String, String) -> Unit, adding: MutableState<Boolean>, name: String, dni: String, email: String) {
    // Clearing the flag before calling onAdd means the dialog is already gone when the callback
    // starts its work, however long that work runs or whether it fails.
    adding.value = false
    // The three values arrive already trimmed, since DriverDialog trims them in its onSave before
    // calling this.
    onAdd(name, dni, email)
}

// onUpdate receives the driver as it was when editing began, with the trimmed new values.
private fun updateDriver(onUpdate: (DriverAccess, String, String, String) -> Unit, driver: DriverAccess, editing: MutableState<DriverAccess?>, name: String, dni: String, email: String) {
    // editing is cleared first; the driver parameter still holds the record as it was when the
    // dialog opened, and that record is what onUpdate receives with the new values.
    editing.value = null
    onUpdate(driver, name, dni, email)
}

@Composable
private fun RowScope.headerActions(busy: Boolean, adding: MutableState<Boolean>) {
    // Setting adding opens the add dialog in ViajerosDrivers; the button is disabled while busy so
    // no second driver operation can be started meanwhile.
    Button(onClick = { adding.value = true }, enabled = !busy) { Text("Añadir conductor") }
}

// Rows are keyed by membership, so each row's menu state stays with its driver while filtering.
private fun driverList(drivers: List<DriverAccess>, busy: Boolean, editing: MutableState<DriverAccess?>, onInvite: (DriverAccess) -> Unit, onToggle: (DriverAccess) -> Unit, list: LazyListScope) {
    list.items(drivers, key = { it.membershipId }) { driver ->
        val actions = remember { mutableStateOf(false) }
        // The row receives the shared editing state, so choosing edit on any row opens the single
        // dialog owned by ViajerosDrivers, plus its own remembered flag for the row's menu.
        DriverAccessRow(driver, busy, editing, actions, onInvite, onToggle)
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
    // The four form fields are held here, above both cards, so typed text survives recompositions
    // of the card content; leaving the favourites screen drops them.
    val vehicleNameState = remember { mutableStateOf("") }
    val vehiclePlateState = remember { mutableStateOf("") }
    val contractorNameState = remember { mutableStateOf("") }
    val contractorTaxState = remember { mutableStateOf("") }

    // ScrollablePage supplies the ColumnScope that is passed on as this, so the vehicle card and
    // the contractor card stack vertically and scroll together.
    ScrollablePage(Modifier.fillMaxSize()) {
        ViajerosFavoritesContent(vehicles, onSaveVehicle, vehicleNameState, vehiclePlateState, onDeleteVehicle, contractors, onSaveContractor, contractorNameState, contractorTaxState, onDeleteContractor, this)
    }
}

// The favourites page body: a card with the saved vehicles and one with the saved contractors.
@Composable
private fun ViajerosFavoritesContent(
    vehicles: List<SavedVehicle>,
    onSaveVehicle: (String, String) -> Unit,
    vehicleName: MutableState<String>,
    vehiclePlate: MutableState<String>,
    onDeleteVehicle: (SavedVehicle) -> Unit,
    contractors: List<SavedContractor>,
    onSaveContractor: (String, String) -> Unit,
    contractorName: MutableState<String>,
    contractorTax: MutableState<String>,
    onDeleteContractor: (SavedContractor) -> Unit,
    page: ColumnScope,
) = with(page) {
    // The vehicle card comes first, then a 16 dp gap, then the contractor card; each section gets
    // the form states of its own type only.
    SectionCard(Modifier.fillMaxWidth()) { viajerosFavoritesContent(vehicles, onSaveVehicle, vehicleName, vehiclePlate, onDeleteVehicle) }
    Spacer(Modifier.height(16.dp))
    SectionCard(Modifier.fillMaxWidth()) { viajerosFavoritesContractors(contractors, onSaveContractor, contractorName, contractorTax, onDeleteContractor) }
}

// Favorites section body: the vehicle editor followed by the list of saved vehicles, each with a delete button.
@Composable
internal fun ColumnScope.viajerosFavoritesContent(
    vehicles: List<SavedVehicle>,
    onSaveVehicle: (String, String) -> Unit,
    vehicleName: MutableState<String>,
    vehiclePlate: MutableState<String>,
    onDeleteVehicle: (SavedVehicle) -> Unit
) {
    Text("Vehículos de Viajeros", fontWeight = FontWeight.ExtraBold)
    Text("Asigna a cada matrícula un nombre o número interno para localizarla rápido.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(12.dp))
    // BoxWithConstraints measures the width available to the editor, which it uses to choose
    // between its single-row and stacked layouts.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        ViajerosFavoritesSection(onSaveVehicle, vehicleName, vehiclePlate)
    }
    Spacer(Modifier.height(14.dp))
    // The empty notice and the loop are independent: with no vehicles only the notice appears,
    // otherwise only the rows, each preceded by a divider.
    if (vehicles.isEmpty()) Text("Todavía no hay vehículos guardados.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    vehicles.forEach { v ->
        HorizontalDivider()
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank name falls back to the generic label 'Vehículo'; the plate is always
                // shown below it in the muted colour.
                Text(v.name.ifBlank { "Vehículo" }, fontWeight = FontWeight.SemiBold)
                Text(v.plate, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Quitar calls onDeleteVehicle straight away for this vehicle, without any
            // confirmation step.
            TextButton({ onDeleteVehicle(v) }) { Text("Quitar") }
        }
    }
}

// Vehicle name and plate fields with their save button: a row on wide screens,
// a column on narrow ones. Saving trims both values and clears the fields.
@Composable
private fun BoxWithConstraintsScope.ViajerosFavoritesSection(
    onSaveVehicle: (name: String, plate: String) -> Unit,
    vehicleName: MutableState<String>,
    vehiclePlate: MutableState<String>
) {
    // 720 dp is the break point: at or above it the two fields and the button share one row with
    // equal field weights, below it they are stacked in a column.
    if (maxWidth >= 720.dp) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PremiumTextField(
                value = vehicleName.value,
                onValueChange = { vehicleName.value = it },
                label = "Nombre / número interno",
                placeholder = "Ej. Bus 12",
                modifier = Modifier.weight(1f)
            )
            PremiumTextField(
                value = vehiclePlate.value,
                onValueChange = { vehiclePlate.value = it },
                label = "Matrícula *",
                placeholder = "1234 ABC",
                modifier = Modifier.weight(1f)
            )

            // Saving sends the trimmed name and plate, then empties both fields; only the plate is
            // required, so the button stays disabled while the plate is blank, even if a name is
            // typed.
            Button(
                onClick = {
                    onSaveVehicle(vehicleName.value.trim(), vehiclePlate.value.trim())
                    vehicleName.value = ""
                    vehiclePlate.value = ""
                },
                enabled = vehiclePlate.value.isNotBlank(),
                content = { Text("Guardar") }
            )
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            PremiumTextField(
                value = vehicleName.value,
                onValueChange = { vehicleName.value = it },
                label = "Nombre / número interno",
                placeholder = "Ej. Bus 12",
                modifier = Modifier.fillMaxWidth()
            )
            PremiumTextField(
                value = vehiclePlate.value,
                onValueChange = { vehiclePlate.value = it },
                label = "Matrícula *",
                placeholder = "1234 ABC",
                modifier = Modifier.fillMaxWidth()
            )

            // Same save action and same plate rule as the wide layout; here the button spans the
            // full width of the column.
            Button(
                onClick = {
                    onSaveVehicle(vehicleName.value.trim(), vehiclePlate.value.trim())
                    vehicleName.value = ""
                    vehiclePlate.value = ""
                },
                enabled = vehiclePlate.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                content = { Text("Guardar") }
            )
        }
    }
}

// Section card content for saved contractors: the add form, then each contractor's name, tax id and delete button.
@Composable
private fun ColumnScope.viajerosFavoritesContractors(
    contractors: List<SavedContractor>,
    onSaveContractor: (String, String) -> Unit,
    contractorName: MutableState<String>,
    contractorTax: MutableState<String>,
    onDeleteContractor: (SavedContractor) -> Unit,
) {
    Text("Contratantes frecuentes", fontWeight = FontWeight.ExtraBold)
    Text("Guarda razón social y NIF/CIF para no escribirlos en cada servicio.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(12.dp))
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The contractor form gets the measured width through BoxWithConstraints, in the same way
        // as the vehicle editor above.
        ViajerosFavoritesContractorForm(onSaveContractor, contractorName, contractorTax)
    }
    Spacer(Modifier.height(14.dp))
    // With no contractors only this notice shows; the loop on the next line then draws nothing.
    if (contractors.isEmpty()) Text("Todavía no hay contratantes guardados.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Each contractor row shows the name and tax id, with a Quitar button that calls
    // onDeleteContractor at once, without any confirmation.
    contractors.forEach { c -> HorizontalDivider(); Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(c.name, fontWeight = FontWeight.SemiBold); Text(c.taxId, color = MaterialTheme.colorScheme.onSurfaceVariant) }; TextButton(onClick = { onDeleteContractor(c) }) { Text("Quitar") } } }
}

// Contractor form: on wide screens the fields and the button share one row,
// otherwise they are stacked in a column.
@Composable
private fun BoxWithConstraintsScope.ViajerosFavoritesContractorForm(
    onSaveContractor: (String, String) -> Unit,
    contractorName: MutableState<String>,
    contractorTax: MutableState<String>,
) {
    // Same 720 dp break point as the vehicle editor; in the row the company name field gets twice
    // the width of the tax id field (weights 2 and 1).
    if (maxWidth >= 720.dp) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PremiumTextField(contractorName.value, { contractorName.value = it }, "Empresa contratante *", Modifier.weight(2f), "Razón social")
            PremiumTextField(contractorTax.value, { contractorTax.value = it }, "NIF / CIF *", Modifier.weight(1f), "B12345678")
            // Both name and tax id are required; they are trimmed before onSaveContractor is
            // called and the two fields are emptied afterwards.
            Button(
                onClick = {
                    onSaveContractor(contractorName.value.trim(), contractorTax.value.trim())
                    contractorName.value = ""
                    contractorTax.value = ""
                },
                enabled = contractorName.value.isNotBlank() && contractorTax.value.isNotBlank(),
            ) {
                Text("Guardar")
            }
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PremiumTextField(contractorName.value, { contractorName.value = it }, "Empresa contratante *", Modifier.fillMaxWidth(), "Razón social")
            PremiumTextField(contractorTax.value, { contractorTax.value = it }, "NIF / CIF *", Modifier.fillMaxWidth(), "B12345678")
            // Narrow layout: identical enable rule and save action, with the button stretched to
            // the full width.
            Button(
                onClick = {
                    onSaveContractor(contractorName.value.trim(), contractorTax.value.trim())
                    contractorName.value = ""
                    contractorTax.value = ""
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = contractorName.value.isNotBlank() && contractorTax.value.isNotBlank(),
            ) {
                Text("Guardar")
            }
        }
    }
}

// Add/edit dialog for a driver; the fields are re-seeded whenever the edited driver changes.
@Composable
private fun DriverDialog(
    driver: DriverAccess?,
    onDismiss: () -> Unit,
    onSave: (String, String, String) -> Unit
) {
    // remember(driver) re-seeds the fields whenever a different driver, or null for adding, is
    // passed in; while the same driver stays, typed text is kept across recompositions.
    val nameState = remember(driver) { mutableStateOf(driver?.driverName.orEmpty()) }
    val dniState = remember(driver) { mutableStateOf(driver?.dni.orEmpty()) }
    // A pending (not yet activated) email takes precedence over the current one.
    val emailState = remember(driver) {
        mutableStateOf(driver?.pendingEmail?.takeIf(String::isNotBlank) ?: driver?.email.orEmpty())
    }
    // Minimal validation on the untrimmed text: name and DNI must not be blank and the email must
    // contain an '@'. Example: 'ana@x' passes, while 'ana.x' keeps the save button disabled.
    val valid = nameState.value.isNotBlank() && dniState.value.isNotBlank() && emailState.value.contains("@")

    // Title, subtitle, save label and helper text switch on whether a driver was passed (edit) or
    // null (add); the three input fields are the same in both modes.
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
        // Name field with a person icon; the DNI and email fields below follow the same pattern,
        // the email one also asking for the email keyboard type.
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

@Composable
private fun CopyLinkButton(link: String, driverInvite: MutableState<Pair<String, String>?>, message: MutableState<String>, error: MutableState<Boolean>) {
    // The click handler is remembered per link and invite state, so recompositions reuse the same
    // lambda instead of building a new one each time.
    val copyLink: () -> Unit = remember(link, driverInvite) {
        {
            // Access to the AWT system clipboard can fail and throw; runCatching turns that into
            // the error message rather than letting the exception escape the click handler.
            runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(link), null) }
                .onSuccess {
                    showMessage(message, error, "Enlace copiado. Envíalo al conductor.")
                    // Only a successful copy closes the panel by clearing the invite; after a
                    // failure the link stays visible so it can still be copied another way.
                    driverInvite.value = null
                }
                .onFailure { showMessage(message, error, "No se pudo copiar el enlace. Selecciónalo desde la web de la empresa.", true) }
        }
    }
    TextButton(onClick = copyLink) { Text("Copiar enlace al portapapeles") }
}

@Composable
private fun DismissInviteButton(driverInvite: MutableState<Pair<String, String>?>) {
    // Closing drops the invite pair, which closes the panel; nothing else in this file keeps the
    // link, so it cannot be shown again from here.
    val dismiss = remember(driverInvite) { { driverInvite.value = null } }
    TextButton(onClick = dismiss) { Text("Cerrar") }
}

@Composable
private fun DriverInviteDetails(email: String, link: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The driver's email is added in parentheses only when it is known; the text states that
        // the link is not sent automatically.
        Text("Copia el enlace y envíalo al conductor${if (email.isNotBlank()) " ($email)" else ""}. No se envía automáticamente.")
        Text("Si tenía acceso, continuará funcionando hasta que active el nuevo.")
        // The full link is printed in a smaller font so that a long address still fits inside the
        // dialog.
        Text(link, fontSize = 12.sp)
    }
}

/**
 * Runs a driver edit in a coroutine on the given scope, handing on the company, token and the
 * whole save context (mutex, both snapshots, conflict flags, reload key). The click handler
 * returns at once and the outcome is reported through message and error.
 */
private fun submitDriverInvite(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    driverInvite: MutableState<Pair<String, String>?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    reloadKey: MutableIntState,
    access: DriverAccess,
    name: String,
    dni: String,
    email: String,
) {
    scope.launch {
        updateDriverAccess(
            email, access, busy, api, token, company, name, dni, driverInvite, message, error,
            snapshotConflict, showSnapshotConflictDialog, databaseReadyCompanyId, companyId, lastSavedData,
            opsData, saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused, saveState, lastSavedTime,
            databaseSaveWarningShown, reservationView, reservationRetryKey, reloadKey, scope,
        )
    }
}

/**
 * Used as the row's block/unblock action: launches changeDriverStatus for the driver with the same
 * save context, so the status change and any follow-up save or reload run without holding up the
 * click.
 */
private fun updateDriverAccess(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    reloadKey: MutableIntState,
    access: DriverAccess,
) {
    scope.launch {
        changeDriverStatus(
            busy, api, token, company, access, message, error, scope, snapshotConflict,
            showSnapshotConflictDialog, databaseReadyCompanyId, companyId, lastSavedData, opsData, saveMutex,
            quoteAcceptanceInFlight, collaboratorTransferPaused, saveState, lastSavedTime,
            databaseSaveWarningShown, reservationView, reservationRetryKey, reloadKey,
        )
    }
}

/**
 * Used as the row's access action: launches createDriverInvite, which needs only the busy flag,
 * API, token, company and the invite and message states, not the save context.
 */
private fun resendDriverInvite(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    driverInvite: MutableState<Pair<String, String>?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    access: DriverAccess,
) {
    scope.launch { createDriverInvite(busy, api, token, company, access, driverInvite, message, error) }
}

// The fleet and the clients join the favourites the user saved by hand (kept first).
private fun mergeFavorites(
    companyId: Long,
    data: PassengerOpsData,
    savedVehicles: MutableState<List<SavedVehicle>>,
    savedContractors: MutableState<List<SavedContractor>>,
) {
    // Fleet vehicles become favourites under their internal name and plate, appended after the
    // favourites already stored; the combined list, stored entries first, is handed to
    // seedVehicles for this company.
    FavoritesStore.seedVehicles(ProductModule.VIAJEROS, companyId,
        FavoritesStore.vehicles(ProductModule.VIAJEROS, companyId) + data.vehicles.map { SavedVehicle(it.internalName, it.plate) })
    // Each client becomes a contractor favourite with its name, tax id and address, appended after
    // the stored ones in the same way.
    FavoritesStore.seedContractors(ProductModule.VIAJEROS, companyId,
        FavoritesStore.contractors(ProductModule.VIAJEROS, companyId) + data.clients.map { SavedContractor(it.name, it.taxId, it.address) })
    // The UI lists are read back from the store instead of being set to the combined lists, so
    // they show exactly what the store kept.
    savedVehicles.value = FavoritesStore.vehicles(ProductModule.VIAJEROS, companyId)
    savedContractors.value = FavoritesStore.contractors(ProductModule.VIAJEROS, companyId)
}

private fun saveVehicle(
    company: CompanyAccess,
    savedVehicles: MutableState<List<SavedVehicle>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    name: String,
    plate: String,
) {
    // Stored under the viajeros module and this company's id, so every company keeps its own
    // favourites.
    FavoritesStore.saveVehicle(ProductModule.VIAJEROS, company.companyId, SavedVehicle(name, plate))
    // Re-reading the store keeps the UI list identical to what was persisted; the message after it
    // is informational, not flagged as an error.
    savedVehicles.value = FavoritesStore.vehicles(ProductModule.VIAJEROS, company.companyId)
    showMessage(message, error, "Vehículo guardado para esta empresa.")
}

private fun deleteVehicle(company: CompanyAccess, savedVehicles: MutableState<List<SavedVehicle>>, vehicle: SavedVehicle) {
    // Only the plate is handed to the store for deletion; no message is shown afterwards.
    FavoritesStore.deleteVehicle(ProductModule.VIAJEROS, company.companyId, vehicle.plate)
    savedVehicles.value = FavoritesStore.vehicles(ProductModule.VIAJEROS, company.companyId)
}

private fun saveContractor(
    company: CompanyAccess,
    savedContractors: MutableState<List<SavedContractor>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    name: String,
    taxId: String,
) {
    // Only name and tax id come from the form; the address takes SavedContractor's default value.
    FavoritesStore.saveContractor(ProductModule.VIAJEROS, company.companyId, SavedContractor(name, taxId))
    savedContractors.value = FavoritesStore.contractors(ProductModule.VIAJEROS, company.companyId)
    showMessage(message, error, "Contratante guardado para esta empresa.")
}

private fun deleteContractor(
    company: CompanyAccess,
    savedContractors: MutableState<List<SavedContractor>>,
    contractor: SavedContractor,
) {
    // The whole contractor is handed to the store for deletion, unlike vehicles, which are removed
    // by plate only.
    FavoritesStore.deleteContractor(ProductModule.VIAJEROS, company.companyId, contractor)
    savedContractors.value = FavoritesStore.contractors(ProductModule.VIAJEROS, company.companyId)
}

private fun onVehicleWorkshopSaved(
    company: CompanyAccess,
    opsData: MutableState<PassengerOpsData>,
    savedVehicles: MutableState<List<SavedVehicle>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    vehicle: PassengerVehicle
) {
    // Replacing opsData.value is what the autosave LaunchedEffect watches, so this upsert reaches
    // the server after its pause; until then only local state has changed.
    opsData.value = PassengerOpsStore.upsertVehicle(company.companyId, opsData.value, vehicle)
    // The favourite is written to the local store at once, independently of the server save that
    // autosave performs later.
    FavoritesStore.saveVehicle(
        ProductModule.VIAJEROS,
        company.companyId,
        SavedVehicle(vehicle.internalName, vehicle.plate)
    )
    savedVehicles.value = FavoritesStore.vehicles(ProductModule.VIAJEROS, company.companyId)
    // The message points to the sync bar because at this moment the server has not yet confirmed
    // the change.
    showMessage(
        message,
        error,
        "Ficha de taller actualizada. Comprueba el estado del guardado en la barra superior."
    )
}

private fun genericVehicleSaved(
    company: CompanyAccess,
    opsData: MutableState<PassengerOpsData>,
    savedVehicles: MutableState<List<SavedVehicle>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    vehicle: PassengerVehicle
) {
    // Same path as the workshop save: upsert into opsData (which autosave picks up), favourite
    // stored under internal name and plate, list reloaded; only the message differs.
    opsData.value = (PassengerOpsStore.upsertVehicle(company.companyId, opsData.value, vehicle))
    FavoritesStore.saveVehicle(
        ProductModule.VIAJEROS,
        company.companyId,
        SavedVehicle(
            vehicle.internalName,
            vehicle.plate
        )
    )
    savedVehicles.value = (FavoritesStore.vehicles(ProductModule.VIAJEROS, company.companyId))
    showMessage(message, error, "Autocar guardado en la flota.")
}

private fun vehicleDeleted(
    company: CompanyAccess,
    opsData: MutableState<PassengerOpsData>,
    savedVehicles: MutableState<List<SavedVehicle>>,
    id: Long
) {
    // The vehicle is looked up before deletion because its plate is needed afterwards; with an
    // unknown id the store deletion still runs and the favourite step is skipped.
    val vehicle = opsData.value.vehicles.firstOrNull {
        it.id == id
    }
    // Changing opsData here also starts an autosave, like any other local edit.
    opsData.value = (PassengerOpsStore.deleteVehicle(company.companyId, opsData.value, id))
    vehicle?.let {
        FavoritesStore.deleteVehicle(ProductModule.VIAJEROS, company.companyId, it.plate)
    }
    savedVehicles.value = (FavoritesStore.vehicles(ProductModule.VIAJEROS, company.companyId))
}

private fun clientDeleted(
    company: CompanyAccess,
    opsData: MutableState<PassengerOpsData>,
    savedContractors: MutableState<List<SavedContractor>>,
    id: Long
) {
    // Read before deleting, since the client's name, tax id and address are needed to build the
    // favourite that is removed after it.
    val client = opsData.value.clients.firstOrNull {
        it.id == id
    }
    opsData.value = (PassengerOpsStore.deleteClient(company.companyId, opsData.value, id))
    client?.let {
        // The favourite to remove is built from the same three fields (name, tax id, address) that
        // mergeFavorites and saveClientConfirmed use when storing contractors.
        FavoritesStore.deleteContractor(
            ProductModule.VIAJEROS,
            company.companyId,
            SavedContractor(it.name, it.taxId, it.address)
        )
    }
    savedContractors.value = (FavoritesStore.contractors(ProductModule.VIAJEROS, company.companyId))
}

private fun clientServiceCreated(
    serviceSeed: MutableState<PassengerService?>,
    screen: MutableState<String>,
    client: PassengerClient
) {
    // Seeds an unsaved service (id 0) for the client: today's date, a reference made of 'SV-', the
    // current year and a dash, the client's contact, phone and tax id, and its default origin and
    // destination.
    serviceSeed.value = (PassengerService(
        id = 0L,
        reference = "SV-" + LocalDate.now().year + "-",
        date = LocalDate.now().toString(),
        clientId = client.id,
        clientName = client.name,
        clientTaxId = client.taxId,
        contactName = client.contactName,
        contactPhone = client.phone,
        origin = client.defaultOrigin,
        destination = client.defaultDestination
    ))
    // The screen is set directly rather than through selectWorkspace, so that function's busy,
    // quote and form checks do not run for this switch.
    screen.value = "services"
}

private fun clientBillingTargetChosen(
    clientBillingTarget: MutableState<PassengerClient?>,
    it: PassengerClient
) {
    // A non-null target opens the fiscal details dialog drawn at the end of ViajerosWorkspace;
    // dismissing that dialog sets the target back to null.
    clientBillingTarget.value = it
}

private fun driverProfileSaved(
    company: CompanyAccess,
    opsData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    profile: PassengerDriverProfile
) {
    // Only opsData changes here; the server write follows through autosave, which is why the
    // message asks the user to check the sync indicator.
    opsData.value = (PassengerOpsStore.upsertDriverProfile(company.companyId, opsData.value, profile))
    showMessage(
        message,
        error,
        "Ficha modificada. Comprueba el indicador de sincronización para confirmar el guardado en servidor."
    )
}

/** Guarda un cliente y confirma la ficha semántica completa tras la persistencia. */
internal suspend fun saveClientConfirmed(
    initialSession: SessionPayload,
    token: String,
    clientSaveRequestIds: MutableMap<String, Long>,
    busy: MutableState<Boolean>,
    clientSaveBusy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    planningJournalReady: MutableState<Boolean>,
    planningPending: MutableState<JSONObject?>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    savedContractors: MutableState<List<SavedContractor>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    clientOperationNeedsReview: MutableState<Boolean>,
    candidate: PassengerClient,
    requestId: String,
): PassengerClient {
    // Preconditions: no running operation, no other client save, and data loaded for the selected
    // company. check throws IllegalStateException carrying the message the user then sees.
    check(
        !busy.value &&
            !clientSaveBusy.value &&
            databaseReadyCompanyId.longValue == companyId.value
    ) { "Espera a que termine la carga o el guardado y vuelve a intentarlo." }
    // An open conflict or an unsettled planning operation would stop autosave or change the data
    // under this save, so the client save is refused until they are resolved.
    check(
        !snapshotConflict.value &&
            planningJournalReady.value &&
            planningPending.value == null
    ) { "Resuelve el guardado pendiente de la operativa antes de guardar el cliente." }
    // Company, account and token are fixed now; after every suspension the triple is compared with
    // currentQuoteIdentity to detect a switch of company or session.
    val targetCompanyId = companyId.value
    val identity = Triple(targetCompanyId, initialSession.account.id, token)
    // busy blocks other operations and navigation; clientSaveBusy blocks a second client save.
    // Both are released in the finally block.
    busy.value = true
    clientSaveBusy.value = true
    // These stay null until the matching step has run, so the catch block can tell how far the
    // save got and what there is to undo.
    var previousSnapshot: PassengerOpsData? = null
    var submittedSnapshot: PassengerOpsData? = null
    var attemptedClient: PassengerClient? = null
    // Turns true just before the server write: from then on a failure may hide a save that the
    // server did perform.
    var mayHaveReachedSave = false
    try {
        // The first flush writes any earlier unsaved edits, so the client is the only change in
        // the next snapshot and a rollback cannot discard other work.
        flushLatest(
            snapshotConflict,
            companyId,
            showSnapshotConflictDialog,
            lastSavedData,
            opsData,
            saveMutex,
            quoteAcceptanceInFlight,
            collaboratorTransferPaused,
            api,
            token,
            saveState,
            lastSavedTime,
            databaseSaveWarningShown,
            reservationView,
            reservationRetryKey,
            targetCompanyId
        )
        // The flush suspended, so the identity is checked again before anything is changed
        // locally.
        check(
            identity == currentQuoteIdentity.value
        ) { "La empresa o la sesión cambió. Vuelve a abrir la ficha del cliente." }
        // A new client (id 0 or less) takes its id from the map keyed by requestId, so a retry of
        // the same request reuses it. Example: the first attempt gets 42 from nextId(); a retry
        // with the same requestId gets 42 again even though opsData has changed.
        val clientId = if (candidate.id > 0L) candidate.id else clientSaveRequestIds.getOrPut(requestId) { opsData.value.nextId() }
        // The tax id is trimmed and upper-cased with Locale.ROOT, which avoids locale-specific
        // case rules: ' b1234 ' becomes 'B1234'. This normalised copy is the one later compared
        // with the server's data.
        val expected =
            candidate.copy(
                id = clientId,
                taxId = candidate.taxId.trim().uppercase(Locale.ROOT)
            )
        // The data before the upsert is kept for rollbackUnconfirmedClient in the catch block.
        previousSnapshot = opsData.value
        attemptedClient = expected
        // Optimistic local upsert of the normalised client into the target company's data.
        val submitted =
            PassengerOpsStore.upsertClient(
                targetCompanyId,
                opsData.value,
                expected
            )
        submittedSnapshot = submitted
        // The optimistic copy is shown at once, so the user sees the client before the server
        // confirms it.
        opsData.value = submitted
        saveState.value = "saving"
        // Set right before the write, only after all local preparation has succeeded.
        mayHaveReachedSave = true
        // Writes exactly the submitted snapshot, with stageCircuit false. persistSnapshot returns
        // without writing if opsData moved on or a quote acceptance or collaborator transfer is
        // under way; the second flush below covers that case.
        persistSnapshot(
            saveMutex,
            snapshotConflict,
            companyId,
            showSnapshotConflictDialog,
            opsData,
            quoteAcceptanceInFlight,
            collaboratorTransferPaused,
            api,
            token,
            saveState,
            lastSavedData,
            lastSavedTime,
            databaseSaveWarningShown,
            reservationView,
            reservationRetryKey,
            submitted,
            targetCompanyId,
            false
        )
        // The second flush writes anything still unsaved, including the submitted snapshot if the
        // direct write was skipped, so lastSavedData matches the server before the confirmation
        // check.
        flushLatest(
            snapshotConflict,
            companyId,
            showSnapshotConflictDialog,
            lastSavedData,
            opsData,
            saveMutex,
            quoteAcceptanceInFlight,
            collaboratorTransferPaused,
            api,
            token,
            saveState,
            lastSavedTime,
            databaseSaveWarningShown,
            reservationView,
            reservationRetryKey,
            targetCompanyId
        )
        // Checked again after the suspension, so that a result belonging to another company or
        // session is never confirmed here.
        check(
            identity == currentQuoteIdentity.value
        ) { "La empresa o la sesión cambió. Vuelve a abrir la ficha del cliente." }
        // Confirmation comes from lastSavedData, the copy the server accepted, never from opsData,
        // which only holds local edits.
        val confirmed =
            lastSavedData.value.clients?.firstOrNull {
                it.id == clientId
            }
        // The server's copy must equal the expected client in every field; any field changed on
        // the server side fails the save with this message.
        check(confirmed != null && confirmed == expected) {
            "No se ha confirmado la ficha completa del cliente. Vuelve a intentar el guardado."
        }
        // Storing the contractor favourite is best effort: a failure is swallowed, so it cannot
        // turn a confirmed server save into an error.
        runCatching {
            FavoritesStore.saveContractor(
                ProductModule.VIAJEROS,
                targetCompanyId,
                SavedContractor(
                    confirmed.name,
                    confirmed.taxId,
                    confirmed.address
                )
            )
            savedContractors.value =
                FavoritesStore.contractors(
                    ProductModule.VIAJEROS,
                    targetCompanyId
                )
        }
        showMessage(message, error, "Cliente guardado en la agenda.")
        // Returns the server-confirmed client, so the caller gets what the server holds rather
        // than what was sent.
        return confirmed
    } catch (error: Exception) {
        // Inside this catch, error names the caught exception and hides the error state parameter.
        // Cleanup runs only if company and session are unchanged; otherwise these states already
        // belong to another context.
        if (identity == currentQuoteIdentity.value) {
            val targetedClient = attemptedClient
            val previous = previousSnapshot
            val submitted = submittedSnapshot
            val confirmed =
                targetedClient != null &&
                    lastSavedData.value.clients?.any { it == targetedClient } == true
            // A structured 4xx rejection (other than timeout or conflict) means the server did not store the client.
            val likelyRejected =
                (error as? DecaApiException)?.let {
                    // Example: a structured 422 counts as a rejection; 408, 409, any 5xx, a
                    // network failure or an unstructured reply leave the outcome open.
                    it.structuredRejection &&
                        it.status in 400..499 &&
                        it.status !in setOf(408, 409)
                } == true
            // Outcome unknown: the write may have reached the server, the client is not confirmed
            // and it was not clearly rejected. The conflict flag stops autosave and the dialog
            // opens; the client review flag is raised only when no conflict was active before, so
            // an earlier conflict keeps its own dialog texts.
            if (mayHaveReachedSave && !confirmed && !likelyRejected) {
                if (!snapshotConflict.value) {
                    clientOperationNeedsReview.value = true
                }
                snapshotConflict.value = true
                showSnapshotConflictDialog.value = true
            }
            // Rolls back only when the failure came after the optimistic upsert, i.e. when all
            // three values exist; rollbackUnconfirmedClient keeps any edit made in the meantime.
            if (targetedClient != null && previous != null && submitted != null) {
                opsData.value =
                    rollbackUnconfirmedClient(
                        current = opsData.value,
                        previous = previous,
                        submitted = submitted,
                        candidate = targetedClient,
                        confirmed = lastSavedData.value
                    )
            }
            // Any failure under the same identity leaves the sync bar in error; the exception is
            // then rethrown to the caller.
            saveState.value = "error"
        }
        throw error
    } finally {
        // clientSaveBusy is always released, but busy only for the same identity, because after a
        // switch busy may belong to an operation of the new company.
        clientSaveBusy.value = false
        if (identity == currentQuoteIdentity.value) busy.value = false
    }
}

/**
 * Classifies what saving a service means for its DeCA sheet: EXISTING_FLOW leaves the usual
 * handling, KEEP_PENDING keeps a pending sheet without asking, ASK lets the caller ask the user.
 */
internal fun serviceDecaSaveAction(
    previous: PassengerService?,
    candidate: PassengerService
): ServiceDecaSaveAction {
    // School routes, in either the old or the new version, always keep the existing DeCA flow,
    // whatever their status.
    if (candidate.isSchoolRoute() || previous?.isSchoolRoute() == true) {
        return ServiceDecaSaveAction.EXISTING_FLOW
    }
    // Signs of activity: an in-progress or completed status, the office finish flag, recorded
    // driver start or finish times, or one of the listed driver states.
    val activeStatuses = setOf(PassengerServiceStatus.IN_PROGRESS, PassengerServiceStatus.COMPLETED)
    val activeDriverStates = setOf("started", "in_progress", "completed", "finished")
    // Activity on either the previous or the new version counts; listOfNotNull drops a missing
    // previous for a new service.
    val hasOperationalActivity = listOfNotNull(previous, candidate).any { service ->
        service.status in activeStatuses ||
            service.officeFinished ||
            service.driverStartedAt.isNotBlank() ||
            service.driverFinishedAt.isNotBlank() ||
            service.driverState in activeDriverStates
    }
    // A confirmed service that has not started and has no DeCA document yet.
    val pending = candidate.tripGroupId <= 0L &&
        (previous?.tripGroupId ?: 0L) <= 0L &&
        candidate.status == PassengerServiceStatus.CONFIRMED &&
        candidate.decaDocumentId <= 0L &&
        !candidate.decaNeedsUpdate &&
        !hasOperationalActivity &&
        (previous?.decaDocumentId ?: 0L) <= 0L &&
        previous?.decaNeedsUpdate != true &&
        candidate.decaGeneratedAt.isBlank() &&
        previous?.decaGeneratedAt.isNullOrBlank()
    return when {
        // Example: a service already in progress, or one already holding a DeCA document, is not
        // pending and returns EXISTING_FLOW.
        !pending -> ServiceDecaSaveAction.EXISTING_FLOW
        // Already confirmed before and still pending: it stays pending without asking. Example:
        // previous CONFIRMED and candidate CONFIRMED with only a note changed gives KEEP_PENDING;
        // previous in another status, or null for a new service, gives ASK.
        previous?.status == PassengerServiceStatus.CONFIRMED -> ServiceDecaSaveAction.KEEP_PENDING
        else -> ServiceDecaSaveAction.ASK
    }
}

/**
 * Builds the DeCA request for a saved service whose sheet is still pending, after checking that it
 * still qualifies and that every required field is present.
 */
internal fun pendingServiceDecaRequest(
    companyId: Long,
    service: PassengerService,
    drivers: List<DriverAccess>
): CreateDocumentRequest {
    // Passing the service as both previous and candidate re-applies the pending rule to its
    // current state; since both versions are then confirmed, only a service still pending yields
    // KEEP_PENDING.
    check(
        companyId > 0L &&
            service.id > 0L &&
            serviceDecaSaveAction(service, service) == ServiceDecaSaveAction.KEEP_PENDING
    ) {
        "El servicio debe seguir confirmado, con el DeCA pendiente y sin haber comenzado. " +
            "Actualiza la ficha antes de generarlo."
    }
    // Only active drivers are matched; an unknown or inactive membership gives null, which
    // decaMissingFields and the driver check below then report.
    val primary = drivers.firstOrNull { it.membershipId == service.driverMembershipId && it.active }
    val secondary = drivers.firstOrNull {
        it.membershipId == service.secondaryDriverMembershipId && it.active
    }
    // Missing fields are thrown as MissingServiceDecaData carrying the list, so the caller can
    // tell the user which data to complete.
    PassengerOpsStore.decaMissingFields(service, primary, secondary).takeIf {
        it.isNotEmpty()
    }?.let {
        throw MissingServiceDecaData(service, it)
    }
    // Extra check on the primary driver. Example: a driver with a name but a blank DNI gives
    // 'Falta completar en Conductores: DNI/NIF del conductor.'; with no primary driver at all both
    // items are listed.
    val missingDrivers = buildList {
        if (primary?.driverName.isNullOrBlank()) add("nombre del conductor")
        if (primary?.dni.isNullOrBlank()) add("DNI/NIF del conductor")
    }
    check(missingDrivers.isEmpty()) {
        "Falta completar en Conductores: ${missingDrivers.joinToString(", ")}."
    }
    // Free-text fields are trimmed; the detail text comes from decaDetailText and the service type
    // is sent as stored.
    return CreateDocumentRequest(
        companyId = companyId,
        driverMembershipId = service.driverMembershipId,
        matricula = service.vehiclePlate.trim(),
        fechaServicio = service.date.trim(),
        empresaContratante = service.clientName.trim(),
        cifContratante = service.clientTaxId.trim(),
        origen = service.origin.trim(),
        destino = service.destination.trim(),
        tipoServicio = service.serviceType,
        detalleServicio = service.decaDetailText(),
        teamDriving = service.teamDriving,
        secondaryDriverMembershipId =
            service.secondaryDriverMembershipId.takeIf {
                // A secondary driver is sent only with team driving and a positive id; otherwise
                // the field is null.
                service.teamDriving && it > 0L
            }
    )
}

/** The screens the sidebar offers, in its order; keys are the ones the code selects. */
private val workspaceScreens = listOf(
    "dashboard" to "Centro de operaciones",
    "services" to "Servicios",
    "new" to "Nueva hoja DeCA",
    "documents" to "Documentos DeCA",
    "calendar" to "Calendario",
    "dispatch" to "Torre de operaciones",
    "school_routes" to "Rutas escolares",
    "vehicle_tasks" to "Encargos de vehículo",
    "drivers" to "Conductores",
    "driver_docs" to "Documentación de conductores",
    "clients" to "Clientes",
    "fleet" to "Flota",
    "favorites" to "Favoritos",
    "fleet_map" to "Mapa de flota",
    "incidents" to "Incidencias",
    "independent_quotes" to "Presupuestos",
    "costing" to "Presupuestador",
    "invoices" to "Facturación",
    "collaborators" to "Colaboradores",
    "allowances" to "Dietas",
    "workshop" to "Taller",
    "tachograph" to "Tacógrafo y lectores",
    "marketplace" to "Compra/venta",
    "reports" to "Informes",
    "company" to "Empresa y suscripción",
    "support" to "Soporte",
    "help" to "Ayuda",
)

/**
 * Root composable of the workspace: nearly all state is created here, most of it keyed on the
 * token so a new session starts clean, and is passed to screens and helper functions as
 * MutableState objects.
 */
@Composable
fun ViajerosWorkspace(initialSession: SessionPayload, onLogout: () -> Unit, onOpenOnboarding: (() -> Unit)? = null) {
    // One API client per workspace composition, kept across recompositions.
    val api = remember { DecaApiClient() }
    val session = initialSession
    // A missing token becomes an empty string, which still serves as the key of the states below.
    val token = session.token.orEmpty()
    val scope = rememberCoroutineScope()

    // opsData is the local working copy; lastSavedData, a few lines below, is what the server last
    // accepted. Their difference is what autosave writes and what exit, reload and rectification
    // check.
    val opsData = remember(token) { mutableStateOf(PassengerOpsData()) }
    val documents = remember(token) { mutableStateOf<List<DecaDocument>>(emptyList()) }
    val snapshotConflict = remember(token) { mutableStateOf(false) }
    val showSnapshotConflictDialog = remember(token) { mutableStateOf(false) }
    val lastSavedData = remember(token) { mutableStateOf(PassengerOpsData()) }
    // Values set in this file: init, loading, pending, saving, saved and error; the sync bar shows
    // them.
    val saveState = remember(token) { mutableStateOf("init") }
    val lastSavedTime = remember(token) { mutableStateOf("") }
    val databaseSaveWarningShown = remember(token) { mutableStateOf(false) }
    val directorySyncWarningShown = remember(token) { mutableStateOf(false) }
    val servicesSyncWarningShown = remember(token) { mutableStateOf(false) }

    // Serialises server saves and bootstrap loads, so a reload never interleaves with a write of
    // the same company's data.
    val saveMutex = remember(token) { Mutex() }

    val busy = remember(token) { mutableStateOf(false) }
    // A planning mutation written to the journal but not yet confirmed; while it is set, client
    // saves and new planning mutations are refused.
    val planningPending = remember(token) { mutableStateOf<JSONObject?>(null) }
    // False until the journal has been read for the loaded company, which keeps the planning
    // screens read-only meanwhile.
    val planningJournalReady = remember(token) { mutableStateOf(false) }
    val companies = remember(token) { mutableStateOf(session.companies) }
    // Defaults to the session's first company; 0 when there is none, which leads to the no-company
    // screen below.
    val companyId = remember(token) { mutableStateOf(session.companies.firstOrNull()?.companyId ?: 0L) }
    // Also keyed on the company id, so a switch starts with empty favourite lists until
    // mergeFavorites fills them after the load.
    val savedVehicles = remember(token, companyId.value) { mutableStateOf<List<SavedVehicle>>(emptyList()) }
    val savedContractors = remember(token, companyId.value) { mutableStateOf<List<SavedContractor>>(emptyList()) }
    // Id of the company whose data is loaded, 0 while none is. Autosave, search and most actions
    // run only when it equals companyId.
    val databaseReadyCompanyId = remember(token) { mutableLongStateOf(0L) }
    val directoryReadyCompanyId = remember(token) { mutableLongStateOf(0L) }
    // rememberSaveable keeps the banner text and its error flag across recreation of the
    // composition, keyed on the token.
    val message = rememberSaveable(token) { mutableStateOf("") }
    val error = rememberSaveable(token) { mutableStateOf(false) }
    // Refreshed on every recomposition. Long-running work captures its own triple and compares it
    // with .value to learn whether company, account or token changed meanwhile.
    val currentQuoteIdentity = rememberUpdatedState(Triple(companyId.value, session.account.id, token))

    // Incrementing this reruns the circuit reservation fetch; persistSnapshot bumps it after each
    // successful save.
    val reservationRetryKey = remember(token) { mutableIntStateOf(0) }
    val reservationView = remember(token) { mutableStateOf<CircuitReservationView?>(null) }
    // Incrementing this reruns the load effect for the selected company.
    val reloadKey = remember(token) { mutableIntStateOf(0) }
    // Incrementing this reruns the autosave effect; the sync bar's retry uses it.
    val saveRetryKey = remember(token) { mutableIntStateOf(0) }
    // While true, persistSnapshot skips writes for the selected company, so a quote acceptance in
    // progress is not overwritten.
    val quoteAcceptanceInFlight = remember(token) { mutableStateOf(false) }
    val collaboratorTransferPaused = remember(token) { mutableStateOf(false) }
    val drivers = remember(token) { mutableStateOf<List<DriverAccess>>(emptyList()) }
    // Service a DeCA form was opened for, 0 when the form is free-standing; the submit handler
    // uses it to link the new sheet to that service.
    val pendingDecaServiceId = remember(token) { mutableLongStateOf(0L) }
    val pendingCanariasService = remember(token) { mutableStateOf<PassengerService?>(null) }
    val serviceSeed = remember(token) { mutableStateOf<PassengerService?>(null) }
    val circuitSeed = remember(token) { mutableStateOf<CircuitEditSeed?>(null) }
    // The owner's «Logo de la empresa» dialog, opened from the company panel.
    val brandingOpen = remember(token) { mutableStateOf(false) }
    val incidentRetrySeed = remember(token) { mutableStateOf<PassengerIncident?>(null) }
    val dispatchSeedDay = remember(token) { mutableStateOf<LocalDate?>(null) }
    // What a search result opens: the record its screen shows first.
    val clientSeed = remember(token) { mutableStateOf<PassengerClient?>(null) }
    val vehicleSeed = remember(token) { mutableStateOf<PassengerVehicle?>(null) }
    // Document the documents screen focuses, set from a search result; 0 means none.
    val focusedDocumentId = remember(token) { mutableLongStateOf(0L) }
    // Guards the documents list between the periodic first-page refresh and 'load more'.
    val documentsMutex = remember(token) { Mutex() }
    val loadingMoreDocuments = remember(token) { mutableStateOf(false) }
    val documentsSyncTime = remember(token) { mutableStateOf("") }
    val documentsSyncError = remember(token) { mutableStateOf(false) }
    // The standalone circuit sheet open over Documentos: null closed, 0 a new one, else the sheet it revises.
    val standaloneCircuit = remember(token) { mutableStateOf<Long?>(null) }
    val focusedInvoiceId = remember(token) { mutableLongStateOf(0L) }
    val invoices = remember(token) { mutableStateOf<List<PassengerInvoice>>(emptyList()) }
    val draft = remember(token) { mutableStateOf<DecaDocument?>(null) }
    val revision = remember(token) { mutableStateOf<DecaDocument?>(null) }
    // Set when a document operation ended in an unknown state; together with the client flag it
    // chooses the conflict dialog's texts.
    val documentOperationNeedsReview = remember(token) { mutableStateOf(false) }
    val clientOperationNeedsReview = remember(token) { mutableStateOf(false) }
    val driverInvite = remember(token) { mutableStateOf<Pair<String, String>?>(null) }
    val clientSaveBusy = remember(token) { mutableStateOf(false) }
    // Ids allotted to new clients per request id, so retries of one request reuse the same id.
    val clientSaveRequestIds = remember(token) { mutableMapOf<String, Long>() }
    val clientBillingTarget = remember(token) { mutableStateOf<PassengerClient?>(null) }
    // Saved so the chosen screen survives recreation; the workspace opens on the services screen.
    val screen = rememberSaveable(token) { mutableStateOf("services") }
    val collapsedSidebar = rememberSaveable { mutableStateOf(false) }
    val searchOpen = remember { mutableStateOf(false) }
    val helpOpen = remember { mutableStateOf(false) }
    val quoteBusy = remember(token) { mutableStateOf(false) }
    val quoteHasUnsaved = remember(token) { mutableStateOf(false) }
    // An action waiting for the quote editor to settle its unsaved changes; null when nothing
    // waits.
    val quoteExitAction = remember(token) { mutableStateOf<(() -> Unit)?>(null) }
    // Starts as an empty action; a real one is stored when leaving Compra/venta must wait for its
    // unsaved changes.
    val marketplaceExitAction = remember(token) { mutableStateOf<() -> Unit>({}) }
    // Marketplace state keyed on the token, so its unsaved draft belongs to one session.
    val marketplace = remember(token) { VehicleMarketplaceState("viajeros-$token") }
    val fleetPositions = remember(token) { mutableStateOf<List<FleetMapPosition>>(emptyList()) }
    val fleetConnection = remember(token) { mutableStateOf<FleetLiveConnection?>(null) }
    val fleetRetryKey = remember(token) { mutableIntStateOf(0) }
    // Holds the discard confirmation of an open DeCA form, shared by screen changes, logout and
    // window close.
    val formExit = remember(token) { DecaFormExitController() }
    val workshopSection = remember(token) { mutableStateOf(WorkshopSection.MAINTENANCE) }
    val secureUrl = remember(token) { mutableStateOf<String?>(null) }
    val secureTitle = remember(token) { mutableStateOf("Pago seguro") }
    // Plans and prices from the server; null until loaded or after a failed fetch.
    val catalog = remember(token) { mutableStateOf<PcBillingCatalog?>(null) }
    // A prepaid sheet whose outcome is still being recovered holds back any new DeCA.
    val creditRecovery = remember(token) { mutableStateOf(CreditRecoveryStatus.CHECKING) }
    val creditRecoveryRetry = remember(token) { mutableIntStateOf(0) }

    // Looked up in the current list, which a payment sync or a refresh may replace; null if the
    // list is empty or lacks the selected id.
    val company = companies.value.firstOrNull { it.companyId == companyId.value }
    // No company: only onboarding (when a callback exists) and logout are offered, and the
    // function returns before any effect is registered.
    if (company == null) {
        Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Tu cuenta no tiene ninguna empresa de viajeros.", fontWeight = FontWeight.Bold)
            onOpenOnboarding?.let { TextButton(onClick = it) { Text("Registrar empresa") } }
            TextButton(onClick = onLogout) { Text("Cerrar sesión") }
        }
        return
    }
    // A company on the deca_only plan has its own workspace, as at sign-in, also when a sync or a
    // company switch makes it so.
    if (company.access.tier == "deca_only") {
        // The current company is moved to the front of the list handed over, so the other
        // workspace opens on the same company.
        SoloDecaWorkspace(session.copy(companies = listOf(company) + companies.value.filter { it.companyId != company.companyId }), onLogout)
        return
    }
    // In preview mode (-Drentatec.preview) the window title names the company, until the workspace closes.
    val publishPreviewCompanyTitle = LocalPreviewCompanyTitle.current
    // Keyed on the legal name, so a switch or rename publishes the title again; the value of
    // ClearPreviewCompanyTitle serves as the effect's dispose result.
    DisposableEffect(company.legalName) {
        publishPreviewCompanyTitle(company.legalName)
        ClearPreviewCompanyTitle(publishPreviewCompanyTitle)
    }
    // Without an active subscription only the company screen opens; with one, what the plan allows.
    fun opens(target: String) = target == "company" || company.subscriptionActive && company.access.allows(target)
    // A saved screen the plan no longer allows shows the company screen without changing
    // screen.value, so it returns once allowed again.
    val currentScreen = screen.value.takeIf(::opens) ?: "company"
    // The plans on offer; without them the company panel offers no purchase.
    LaunchedEffect(token, company.companyId, company.subscriptionActive) {
        // A failed fetch leaves null, which the company panel shows as plans not yet confirmed.
        catalog.value = runCatching { withContext(Dispatchers.IO) { api.billingCatalog(token, company.companyId) } }.getOrNull()
    }

    // Loads the company's operations from desktop_ops whenever the company changes or a reload is
    // asked for; the result is dropped if the company changed meanwhile.
    LaunchedEffect(token, companyId.value, reloadKey.intValue, company.subscriptionActive) {
        // The company is pinned at launch; a change of company restarts the effect, and the result
        // is applied only if this company is still selected.
        val targetCompanyId = companyId.value
        // Without an active subscription nothing is loaded and the ready id stays as it was.
        if (!company.subscriptionActive) return@LaunchedEffect
        busy.value = true
        saveState.value = "loading"
        // Planning writes are closed until the journal has been read again below.
        planningJournalReady.value = false
        runCatching {
            // The first page of sheets comes before the snapshot, which takes their creation dates.
            val (team, firstDocuments) = withContext(Dispatchers.IO) { loadDriversAndDocuments(api, token, targetCompanyId) }
            // bootstrap builds the working data from the server's operations and the first page of
            // sheets, under saveMutex so it never overlaps a save.
            val fresh = saveMutex.withLock {
                withContext(Dispatchers.IO) {
                    PassengerOpsStore.bootstrap(targetCompanyId, emptyList(), emptyList(), firstDocuments, api.desktopOps(token, targetCompanyId))
                }
            }
            // Reads any planning operation left pending for this account and company.
            val pending = withContext(Dispatchers.IO) { PlanningOperationJournal.load(session.account.id, targetCompanyId) }
            Triple(fresh, team to firstDocuments, pending)
        }.onSuccess { (fresh, loaded, pending) ->
            val (team, firstDocuments) = loaded
            if (companyId.value == targetCompanyId) {
                opsData.value = fresh
                // Both copies get the same fresh data, so autosave finds nothing to write after a
                // load.
                lastSavedData.value = fresh
                drivers.value = team
                // The first page of sheets; «Cargar más» adds the next ones.
                documents.value = firstDocuments
                planningPending.value = pending
                planningJournalReady.value = true
                // Marks the company as loaded; autosave, the reservation fetch and many actions
                // key on this value.
                databaseReadyCompanyId.longValue = targetCompanyId
                directoryReadyCompanyId.longValue = targetCompanyId
                mergeFavorites(targetCompanyId, fresh, savedVehicles, savedContractors)
                // A fresh load from the server clears any earlier conflict.
                snapshotConflict.value = false
                lastSavedTime.value = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
                saveState.value = "saved"
            }
        }.onFailure { loadError ->
            if (loadError is CancellationException) throw loadError
            // Any other failure leaves the data not ready, so autosave stays off until a reload
            // succeeds.
            saveState.value = "error"
            showMessage(message, error, "No se pudo cargar la operativa: ${loadError.message ?: "error de conexión"}", true)
        }
        // busy is released after success and after failure alike.
        busy.value = false
    }

    // GPS of the fleet map: while the map is open, fleet_locations.php is asked every 15 s; a
    // refused session or permission pauses the polling until Reintentar.
    LaunchedEffect(token, companyId.value, currentScreen == "fleet_map", fleetRetryKey.intValue) {
        // The screen test is part of the keys, so leaving the map cancels the loop and coming back
        // starts it again.
        if (currentScreen != "fleet_map") return@LaunchedEffect
        val targetCompanyId = companyId.value
        while (true) {
            // Marks loading while keeping the last known fields; the first pass starts from an
            // empty connection.
            fleetConnection.value = (fleetConnection.value ?: FleetLiveConnection()).copy(loading = true)
            val failure = runCatching { withContext(Dispatchers.IO) { fetchFleetLocationSnapshot(api, token, targetCompanyId) } }
                .onSuccess { snapshot ->
                    fleetPositions.value = fleetMapPositions(snapshot)
                    // The clock offset is server time minus local time at receipt: a server
                    // running 10 000 ms ahead gives +10000.
                    fleetConnection.value = FleetLiveConnection(
                        connected = true, lastSuccessAt = Instant.now(),
                        serverClockOffsetMillis = snapshot.serverTime.toEpochMilli() - System.currentTimeMillis(),
                    )
                }.exceptionOrNull()
            // Cancellation from leaving the map ends the loop instead of being shown as a
            // connection failure.
            if (failure is CancellationException) throw failure
            if (failure != null) {
                // The connection was set non-null at the top of this pass, so the !! finds a value
                // here.
                fleetConnection.value = fleetConnection.value!!.copy(connected = false, loading = false, message = fleetLocationFailureMessage(failure))
                // pauseFleetPolling picks the failures that stop polling until Reintentar bumps
                // fleetRetryKey; other failures are retried on the next pass.
                if (pauseFleetPolling(failure)) return@LaunchedEffect
            }
            // A 15-second gap between polls, after a success and after a retryable failure alike.
            delay(15_000)
        }
    }

    // Autosave: a change to the loaded company's data is written to desktop_ops after a short pause.
    LaunchedEffect(opsData.value, databaseReadyCompanyId.longValue, saveRetryKey.intValue) {
        // The keys are the data, the loaded company and the retry counter; the selected company is
        // read once at launch.
        val targetCompanyId = companyId.value
        // No save while the data is not loaded for this company, nothing differs from the last
        // saved copy, or a conflict is open.
        if (databaseReadyCompanyId.longValue != targetCompanyId || opsData.value == lastSavedData.value || snapshotConflict.value) {
            return@LaunchedEffect
        }
        saveState.value = "pending"
        // Debounce: a new edit within 1.2 s changes a key, restarts the effect and cancels this
        // delay, so a burst of edits leads to a single save.
        delay(1200)
        saveState.value = "saving"
        runCatching {
            // The snapshot is opsData as it is now; if it changes during the call, persistSnapshot
            // skips writing it.
            persistSnapshot(
                saveMutex, snapshotConflict, companyId, showSnapshotConflictDialog, opsData, quoteAcceptanceInFlight,
                collaboratorTransferPaused, api, token, saveState, lastSavedData, lastSavedTime, databaseSaveWarningShown,
                reservationView, reservationRetryKey, opsData.value, targetCompanyId, false,
            )
            // A save skipped because newer edits arrived leaves the next change to save them.
            if (saveState.value == "saving") saveState.value = "pending"
        }.onFailure { saveError ->
            if (saveError is CancellationException) throw saveError
            // Any failure other than cancellation sets the error state shown in the sync bar.
            saveState.value = "error"
            // The server error is shown once; a later successful save resets the flag inside
            // persistSnapshot.
            if (!databaseSaveWarningShown.value) {
                databaseSaveWarningShown.value = true
                showMessage(message, error, "No se pudo guardar en el servidor: ${saveError.message ?: "error de conexión"}", true)
            }
        }
    }

    // The circuits' reserved resources (circuit_occupancy.php), read again after each save.
    LaunchedEffect(token, databaseReadyCompanyId.longValue, reservationRetryKey.intValue) {
        // Only the loaded company is fetched; an id of 0 or of a company no longer selected ends
        // the effect.
        val target = databaseReadyCompanyId.longValue
        if (target != company.companyId) return@LaunchedEffect
        // Any failure except cancellation shows as Unavailable instead of an error banner.
        reservationView.value = runCatching {
            CircuitReservationView.Loaded(withContext(Dispatchers.IO) { fetchCircuitReservationSnapshot(api, token, target) })
        }.getOrElse { if (it is CancellationException) throw it else CircuitReservationView.Unavailable }
    }

    // Incidents reported from the drivers' app come in while the company's data is loaded.
    val incidentSyncKey = remember(token) { mutableIntStateOf(0) }
    // The incident sync gets the opsData state and the ready id; bumping incidentSyncKey forces a
    // new sync.
    IncidentSyncEffect(api, token, company, opsData, databaseReadyCompanyId, incidentSyncKey.intValue)

    // The close guard handed to RootApp: the window closes only once nothing is left unsaved.
    val closeAction = rememberUpdatedState<(() -> Unit, (String) -> Unit) -> Unit> { exit, blocked ->
        requestWorkspaceExit(
            formExit, exit, screen, quoteBusy, message, error, quoteHasUnsaved, marketplace, scope, marketplaceExitAction,
            busy, lastSavedData, opsData, databaseReadyCompanyId, companyId, snapshotConflict, showSnapshotConflictDialog,
            saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState, lastSavedTime,
            databaseSaveWarningShown, reservationView, reservationRetryKey, quoteExitAction, draft, revision,
        )
    }
    // Registers the close handler for this token. It reads closeAction when called, so the latest
    // lambda and states are used, and onDispose removes the handler again.
    DisposableEffect(token) {
        DesktopCloseCoordinator.handler = { exit, blocked -> readCloseAction(closeAction)(exit, blocked) }
        onDispose { DesktopCloseCoordinator.handler = null }
    }

    // Requests a checkout URL for the plan; a non-null result opens the payment dialog at the end
    // of the workspace, and a failure shows its message.
    fun startCheckout(plan: String) {
        scope.launch {
            busy.value = true
            secureTitle.value = "Pago seguro"
            runCatching { withContext(Dispatchers.IO) { api.createCheckoutUrl(token, company.companyId, plan) } }
                .onSuccess { secureUrl.value = it }
                .onFailure { showMessage(message, error, it.message ?: "No se pudo abrir el pago.", true) }
            busy.value = false
        }
    }

    // A new DeCA waits while a prepaid sheet's outcome is being recovered.
    fun creditRecoveryReady() = runCatching { requireCreditRecoveryReady(creditRecovery) }
        .onFailure { showMessage(message, error, it.message.orEmpty(), true) }.isSuccess

    // Order of checks: plan permission, marketplace busy, a running operation, credit recovery for
    // a new sheet, an unsaved quote or marketplace (switch deferred), the DeCA form's discard
    // confirmation; only the last branch switches at once.
    fun selectWorkspace(target: String) {
        when {
            !opens(target) ->
                showMessage(message, error, "Activa la suscripción de la empresa para abrir este apartado.", true)
            marketplace.busy -> showMessage(message, error, "Espera a que termine la operación de Compra/venta.")
            // Reselecting the current screen while busy is allowed, since it changes nothing.
            busy.value && target != screen.value -> showMessage(message, error, "Espera a que termine la operación en curso.")
            // creditRecoveryReady shows its own message when it refuses, so this branch does
            // nothing more.
            target == "new" && screen.value != "new" && !creditRecoveryReady() -> {}
            // The switch is stored as the pending action and runs once the quote editor resolves
            // its unsaved changes.
            screen.value == "independent_quotes" && quoteHasUnsaved.value && target != screen.value ->
                quoteExitAction.value = { screen.value = target }
            // Same for Compra/venta: storing a new action is what reopens its exit dialog at the
            // end of the workspace.
            screen.value == "marketplace" && marketplace.hasUnsaved && target != screen.value ->
                marketplaceExitAction.value = { screen.value = target }
            // Leaving the open DeCA form asks before its data is discarded; a service it was opened for
            // goes back to its editor.
            screen.value == "new" && target != "new" -> formExit.request(DecaFormExitTarget.FORM) {
                // After confirmation, a service the form was opened for goes back to the services
                // editor as its seed; the form's links are then cleared.
                pendingCanariasService.value?.let { serviceSeed.value = it }
                draft.value = null
                revision.value = null
                pendingDecaServiceId.longValue = 0L
                pendingCanariasService.value = null
                screen.value = target
            }
            else -> screen.value = target
        }
    }

    // Built once per token and company; its lambdas read the live states, so they see current
    // values whenever they are called later.
    val servicesContext = remember(token, company) {
        ServicesContext(
            api, token, session.account.id, company, scope, opsData, lastSavedData, drivers, busy,
            databaseReady = { databaseReadyCompanyId.longValue == companyId.value },
            currentIdentity = { currentQuoteIdentity.value },
            message = message, error = error, serviceSeed = serviceSeed,
            flush = {
                flushLatest(
                    snapshotConflict, companyId, showSnapshotConflictDialog, lastSavedData, opsData, saveMutex,
                    quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState, lastSavedTime,
                    databaseSaveWarningShown, reservationView, reservationRetryKey, companyId.value,
                )
            },
            reload = { reloadKey.intValue += 1 },
            openScreen = ::selectWorkspace,
            openCanariasForm = { service ->
                pendingDecaServiceId.longValue = service.id
                pendingCanariasService.value = service
                // The form starts from the service, as a new sheet.
                draft.value = service.toDecaDraft()
                revision.value = null
                selectWorkspace("new")
            },
            reservations = { reservationView.value },
            documents = documents,
            saveMutex = saveMutex,
            openRectification = { service, document ->
                pendingDecaServiceId.longValue = service.id
                pendingCanariasService.value = service
                draft.value = service.toDecaDraft()
                revision.value = document
                screen.value = "new"
            },
            reviewConflict = {
                snapshotConflict.value = true
                documentOperationNeedsReview.value = true
                showSnapshotConflictDialog.value = true
            },
            creditRecoveryStatus = creditRecovery,
        )
    }
    // Quote and invoice actions for services, built on the same context and recreated with it.
    val serviceQuotes = remember(token, company) { ServiceQuoteActions(servicesContext, session, companyId, currentQuoteIdentity, screen) }
    // An accepted quote's service or circuit, opened from «Presupuestos»; a circuit opens on its first day.
    val openQuote = remember(token) {
        OpenQuoteServiceAction(session, token, saveMutex, quoteAcceptanceInFlight, busy, lastSavedData, opsData, companyId,
            databaseReadyCompanyId, api, currentQuoteIdentity, saveState, snapshotConflict, reservationRetryKey, serviceSeed, circuitSeed, screen)
    }
    // A circuit seed is consumed at once: the services editor opens on its earliest service by
    // date, then start time, then id.
    circuitSeed.value?.let { seed ->
        circuitSeed.value = null
        serviceSeed.value = seed.services.minWith(compareBy<PassengerService> { it.date }.thenBy { it.startTime }.thenBy { it.id })
    }

    // While the sheet list is shown, the first page is read again every 20 seconds, so sheets made
    // elsewhere (the drivers' phones) come in; the pages already loaded stay while no sheet is left
    // between them and that page.
    LaunchedEffect(token, company.companyId, currentScreen == "documents") {
        // Polls only while the documents list is shown; leaving the screen cancels the loop.
        if (currentScreen != "documents") return@LaunchedEffect
        while (true) {
            // The fetch runs outside the mutex, so the lock is held only for the quick merge.
            val page = runCatching { withContext(Dispatchers.IO) { firstDocumentsPage(api, token, company) } }
            // Stops before touching the list if the screen was left during the fetch.
            ensureActive()
            documentsMutex.withLock {
                page.onSuccess { fresh ->
                    documents.value = withFirstPage(fresh, documents.value)
                    // Time of the last successful refresh, shown with seconds.
                    documentsSyncTime.value = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))
                }
                // The error flag reflects only the latest attempt, so a single success clears it.
                documentsSyncError.value = page.isFailure
            }
            // 20 seconds between refreshes, whatever the outcome.
            delay(20_000)
        }
    }

    // Opens a record picked from the workspace search once no other operation is running
    // and the record is still among the loaded data.
    fun openWorkspaceResult(result: WorkspaceResult) {
        // No record opens while a Compra/venta operation is running.
        if (marketplace.busy) {
            showMessage(message, error, "Espera a que termine la operación de Compra/venta.")
            return
        }
        // A quote operation in progress also blocks opening a record from search.
        if (screen.value == "independent_quotes" && quoteBusy.value) {
            showMessage(message, error, "Espera a que termine la operación del presupuesto.")
            return
        }
        // Unsaved quote: the open is parked and retried through the quote editor's exit action,
        // with the unsaved flag cleared first so the retry does not park again.
        if (
            screen.value == "independent_quotes" &&
            quoteHasUnsaved.value
        ) {
            // Retried once the user confirms leaving the unsaved quote.
            quoteExitAction.value = {
                quoteHasUnsaved.value = false
                openWorkspaceResult(result)
            }
            return
        }
        // Search results come from loaded data, so nothing opens while loading or while another
        // company's data is shown.
        if (busy.value || databaseReadyCompanyId.longValue != companyId.value) {
            showMessage(message, error, "Espera a que termine la carga o la operación actual.")
            return
        }
        // The result came from an earlier snapshot of the data, so its existence is checked again
        // against the current lists.
        val stillExists = when (result.entity) {
            WorkspaceEntity.SERVICE -> opsData.value.services.any { it.id == result.id }
            WorkspaceEntity.CLIENT -> opsData.value.clients.any { it.id == result.id }
            WorkspaceEntity.VEHICLE -> opsData.value.vehicles.any { it.id == result.id }
            WorkspaceEntity.DOCUMENT -> documents.value.any { it.id == result.id }
            WorkspaceEntity.INVOICE -> invoices.value.any { it.id == result.id }
            WorkspaceEntity.INCIDENT -> opsData.value.incidents.any { it.id == result.id }
        }
        if (!stillExists) {
            showMessage(message, error, "Este registro ya no está en los datos cargados. Actualiza la búsqueda.")
            return
        }
        // selectWorkspace may refuse or defer the switch; the check after it then leaves the
        // record unopened.
        selectWorkspace(result.entity.screen)
        // The screen did not change (refused or waiting for a confirmation), so nothing is opened.
        if (screen.value != result.entity.screen) return
        when (result.entity) {
            // first relies on the existence check above, made against the same lists.
            WorkspaceEntity.SERVICE -> serviceSeed.value = opsData.value.services.first { it.id == result.id }
            WorkspaceEntity.CLIENT -> clientSeed.value = opsData.value.clients.first { it.id == result.id }
            WorkspaceEntity.VEHICLE -> vehicleSeed.value = opsData.value.vehicles.first { it.id == result.id }
            // Documents and invoices are focused by id, while services, clients, vehicles and
            // incidents are handed to their screens as seeds.
            WorkspaceEntity.DOCUMENT -> focusedDocumentId.longValue = result.id
            WorkspaceEntity.INVOICE -> focusedInvoiceId.longValue = result.id
            WorkspaceEntity.INCIDENT -> incidentRetrySeed.value = opsData.value.incidents.first { it.id == result.id }
        }
        // The search dialog closes only when the record was actually opened.
        searchOpen.value = false
    }

    val focusRequester = remember { FocusRequester() }
    var workspaceHasFocus by remember { mutableStateOf(false) }
    // Takes focus on first composition, so Ctrl+B, Ctrl+K and F1 work without clicking first.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    Row(
        Modifier.fillMaxSize().background(appBackground).onFocusChanged { workspaceHasFocus = it.hasFocus }.focusRequester(focusRequester).focusable()
            // A click anywhere keeps the shortcuts in reach: focus comes back inside the workspace.
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // The Initial pass sees the press before any child; the event is not
                        // consumed, so the click still reaches its target.
                        if (event.type == PointerEventType.Press && !workspaceHasFocus) focusRequester.requestFocus()
                    }
                }
            }
            .onPreviewKeyEvent { event ->
            when {
                // Only key-down counts; returning true consumes the event, false lets children
                // receive it.
                event.type != KeyEventType.KeyDown -> false
                event.isCtrlPressed && event.key == Key.B -> { collapsedSidebar.value = !collapsedSidebar.value; true }
                // F1 is consumed even while busy, but the guide opens only when idle.
                event.key == Key.F1 -> { if (!busy.value) helpOpen.value = true; true }
                event.isCtrlPressed && event.key == Key.K -> { searchOpen.value = true; true }
                else -> false
            }
        }
    ) {
        // Logout from the sidebar goes through the same guarded exit as closing the window.
        WorkspaceSidebar(currentScreen, ::opens, collapsedSidebar.value, ::selectWorkspace) {
            requestWorkspaceExit(
                formExit, onLogout, screen, quoteBusy, message, error, quoteHasUnsaved, marketplace, scope, marketplaceExitAction,
                busy, lastSavedData, opsData, databaseReadyCompanyId, companyId, snapshotConflict, showSnapshotConflictDialog,
                saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState, lastSavedTime,
                databaseSaveWarningShown, reservationView, reservationRetryKey, quoteExitAction, draft, revision,
            )
        }
        Column(Modifier.weight(1f).fillMaxHeight()) {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Below 900 dp the synchronization bar moves under the toolbar row.
                WorkspaceToolbar(
                    narrowToolbar = maxWidth < 900.dp,
                    synchronization = { statusModifier, compact ->
                        SubscriptionStatusSection(
                            company, snapshotConflict, showSnapshotConflictDialog, databaseReadyCompanyId, saveRetryKey, scope,
                            lastSavedData, opsData, reservationView, saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused,
                            api, token, saveState, lastSavedTime, companyId, busy, message, error, databaseSaveWarningShown,
                            reservationRetryKey, reloadKey, statusModifier, compact,
                        )
                    },
                    company = company, marketplace = marketplace, scope = scope, databaseReadyCompanyId = databaseReadyCompanyId,
                    snapshotConflict = snapshotConflict, showSnapshotConflictDialog = showSnapshotConflictDialog,
                    lastSavedData = lastSavedData, opsData = opsData, saveMutex = saveMutex,
                    quoteAcceptanceInFlight = quoteAcceptanceInFlight, collaboratorTransferPaused = collaboratorTransferPaused,
                    api = api, token = token, saveState = saveState, lastSavedTime = lastSavedTime,
                    reservationView = reservationView, reservationRetryKey = reservationRetryKey, fiscalTest = false,
                    searchOpen = searchOpen, collapsedSidebar = collapsedSidebar, companies = companies, busy = busy,
                    message = message, error = error, companyId = companyId, pendingCanariasService = pendingCanariasService,
                    databaseSaveWarningShown = databaseSaveWarningShown, pendingDecaServiceId = pendingDecaServiceId,
                    draft = draft, revision = revision, helpOpen = helpOpen,
                )
            }
            // The banner shows only non-empty messages; Cerrar empties it.
            if (message.value.isNotBlank()) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        message.value,
                        color = if (error.value) MaterialTheme.colorScheme.error else textMuted,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = { message.value = "" }) { Text("Cerrar") }
                }
            }
            // Recovers a prepaid sheet whose outcome was pending. A confirmed sheet is put first
            // and distinctBy keeps the first occurrence, so it replaces an older copy with the
            // same id.
            CreditDocumentFullRecovery(
                api, token, session.account.id, company.companyId,
                onConfirmed = { document ->
                    documents.value = (listOf(document) + documents.value).distinctBy { it.id }
                    screen.value = "documents"
                    showMessage(message, error, "Hoja DeCa confirmada. Ya puedes consultar su PDF y QR.")
                },
                retryKey = creditRecoveryRetry.intValue,
                onStatusChange = { creditRecovery.value = it },
            )
            // Incrementing the retry key makes the recovery run again.
            CreditRecoveryNotice(creditRecovery.value) { creditRecoveryRetry.intValue += 1 }
            Box(Modifier.weight(1f).fillMaxWidth().padding(16.dp)) {
                when (currentScreen) {
                    "company" -> CompanyPanel(
                        legalName = company.legalName,
                        onDocumentLogo = if (company.isOwner) { { brandingOpen.value = true } } else null,
                        taxId = company.taxId,
                        subscriptionActive = company.subscriptionActive,
                        subscriptionStatus = company.subscriptionStatus,
                        legalOk = company.legalOk,
                        onAcceptLegal = { scope.launch { acceptLegalLaunch(busy, api, token, company, companies, message, error) } },
                        onCheckoutMonthly = { startCheckout("monthly") },
                        onCheckoutYearly = { startCheckout("yearly") },
                        catalog = catalog.value,
                        onCheckoutDecaMonthly = { startCheckout("deca_monthly") },
                        onCheckoutDecaYearly = { startCheckout("deca_yearly") },
                        onManageBilling = {
                            scope.launch {
                                // The dialog title is set before the portal address is loaded.
                                secureTitle.value = "Gestionar suscripción"
                                runCatching { SecureUrlLoader(api, token, company, secureUrl).run() }
                                    .onFailure { showMessage(message, error, it.message ?: "No se pudo abrir el portal de facturación.", true) }
                            }
                        },
                        onRefreshSubscription = {
                            scope.launch {
                                // After the subscription refresh, the plans are fetched again
                                // since what can be bought may have changed.
                                SubscriptionRefresh(
                                    busy, api, token, company, companies, message, error, scope, snapshotConflict, showSnapshotConflictDialog,
                                    databaseReadyCompanyId, companyId, lastSavedData, opsData, saveMutex, quoteAcceptanceInFlight,
                                    collaboratorTransferPaused, saveState, lastSavedTime, databaseSaveWarningShown, reservationView,
                                    reservationRetryKey, reloadKey,
                                ).run()
                                catalog.value = runCatching { withContext(Dispatchers.IO) { api.billingCatalog(token, company.companyId) } }.getOrNull()
                            }
                        },
                    )
                    "help" -> WorkspaceHelpScreen(onGo = ::selectWorkspace)
                    "dashboard" -> ViajerosOperationsCenter(
                        opsData.value, drivers.value, invoices.value, busy.value, servicesContext.reminderAvailableAt,
                        onRemindDriver = { remindServiceDriver(servicesContext, it) },
                        summary = { ViajerosDashboard(company, drivers.value, documents.value) { selectWorkspace("new") } },
                        onOpenResult = ::openWorkspaceResult,
                        onNewService = { day ->
                            serviceSeed.value = PassengerService(id = 0, date = day.toString())
                            selectWorkspace("services")
                        },
                        onPrepareDay = { day ->
                            dispatchSeedDay.value = day
                            selectWorkspace("dispatch")
                        },
                        onGo = ::selectWorkspace,
                        onSearch = { searchOpen.value = true },
                    )
                    "calendar" -> ViajerosCalendarScreen(
                        api, token, company.companyId, opsData.value, reservationView.value, busy, message, error,
                        onReload = { reservationRetryKey.intValue++ },
                    ) { openWorkspaceResult(OperationsHubEngine.serviceResult(it)) }
                    "incidents" -> ViajerosIncidentsScreen(
                        api, token, company, opsData, drivers, busy, message, error, incidentRetrySeed,
                        onSync = { incidentSyncKey.intValue++ },
                    )
                    "dispatch" -> ViajerosDispatchScreen(company, opsData.value, drivers.value, dispatchSeedDay, message, error) {
                        // A service picked in the dispatch tower opens in the services editor.
                        serviceSeed.value = it
                        selectWorkspace("services")
                    }
                    "services" -> {
                        ViajerosServicesScreen(
                            servicesContext,
                            onQuote = serviceQuotes::quote,
                            onInvoice = serviceQuotes::invoice,
                        )
                        // The export dialog is drawn next to the services screen and reads its
                        // state from serviceQuotes.
                        ServiceQuoteExportDialog(serviceQuotes)
                    }
                    "drivers" -> ViajerosDrivers(
                        drivers.value,
                        busy.value,
                        onAdd = { name, dni, email ->
                            scope.launch {
                                // Adding a driver runs in a coroutine with the full save context;
                                // a resulting invite fills driverInvite, which opens the link
                                // panel.
                                addDriverFlow(
                                    busy, api, token, company, name, dni, email, driverInvite, message, error, scope, snapshotConflict,
                                    showSnapshotConflictDialog, databaseReadyCompanyId, companyId, lastSavedData, opsData, saveMutex,
                                    quoteAcceptanceInFlight, collaboratorTransferPaused, saveState, lastSavedTime, databaseSaveWarningShown,
                                    reservationView, reservationRetryKey, reloadKey,
                                )
                            }
                        },
                        onUpdate = { driver, name, dni, email ->
                            submitDriverInvite(
                                scope, busy, api, token, company, driverInvite, message, error, snapshotConflict, showSnapshotConflictDialog,
                                databaseReadyCompanyId, companyId, lastSavedData, opsData, saveMutex, quoteAcceptanceInFlight,
                                collaboratorTransferPaused, saveState, lastSavedTime, databaseSaveWarningShown, reservationView,
                                reservationRetryKey, reloadKey, driver, name, dni, email,
                            )
                        },
                        onToggle = { driver ->
                            updateDriverAccess(
                                scope, busy, api, token, company, message, error, snapshotConflict, showSnapshotConflictDialog,
                                databaseReadyCompanyId, companyId, lastSavedData, opsData, saveMutex, quoteAcceptanceInFlight,
                                collaboratorTransferPaused, saveState, lastSavedTime, databaseSaveWarningShown, reservationView,
                                reservationRetryKey, reloadKey, driver,
                            )
                        },
                        onInvite = { driver -> resendDriverInvite(scope, busy, api, token, company, driverInvite, message, error, driver) },
                    )
                    "allowances" -> AllowancesScreen(api, token, company.companyId, drivers.value)
                    "driver_docs" -> ViajerosDriverDocs(
                        drivers.value,
                        opsData.value,
                        busy.value,
                        onSave = { profile -> driverProfileSaved(company, opsData, message, error, profile) },
                    )
                    "clients" -> ViajerosClients(
                        opsData.value,
                        busy.value,
                        onSave = remember(token, companyId.value) {
                            // Remembered per token and company id, so the same action instance is
                            // kept across recompositions of the clients screen.
                            ClientSaveConfirmedAction(
                                session, token, clientSaveRequestIds, busy, clientSaveBusy, databaseReadyCompanyId, companyId,
                                snapshotConflict, planningJournalReady, planningPending, showSnapshotConflictDialog, lastSavedData,
                                opsData, saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused, api, saveState, lastSavedTime,
                                databaseSaveWarningShown, reservationView, reservationRetryKey, currentQuoteIdentity, savedContractors,
                                message, error, clientOperationNeedsReview,
                            )
                        },
                        onDelete = { client -> clientDeleted(company, opsData, savedContractors, client.id) },
                        onNewServiceFor = { client -> clientServiceCreated(serviceSeed, screen, client) },
                        onOpenBillingDetails = { client -> clientBillingTargetChosen(clientBillingTarget, client) },
                    )
                    "favorites" -> ViajerosFavorites(
                        savedVehicles.value,
                        savedContractors.value,
                        onSaveVehicle = { name, plate -> saveVehicle(company, savedVehicles, message, error, name, plate) },
                        onDeleteVehicle = { vehicle -> deleteVehicle(company, savedVehicles, vehicle) },
                        onSaveContractor = { name, taxId -> saveContractor(company, savedContractors, message, error, name, taxId) },
                        onDeleteContractor = { contractor -> deleteContractor(company, savedContractors, contractor) },
                    )
                    "fleet" -> ViajerosFleet(
                        opsData.value,
                        busy.value,
                        onSave = { vehicle -> genericVehicleSaved(company, opsData, savedVehicles, message, error, vehicle) },
                        onDelete = { id -> vehicleDeleted(company, opsData, savedVehicles, id) },
                    )
                    "fleet_map" -> FleetLiveScreen(
                        data = opsData.value,
                        onOpenService = { serviceSeed.value = it; screen.value = "services" },
                        positions = fleetPositions.value,
                        serverConnected = fleetConnection.value?.connected == true,
                        connection = fleetConnection.value ?: FleetLiveConnection(),
                        onRetry = { fleetRetryKey.intValue += 1 },
                    )
                    "marketplace" -> VehicleMarketplaceScreen(marketplace, company.legalName)
                    "workshop" -> Column(Modifier.fillMaxSize()) {
                        // The section tabs are disabled while busy.
                        WorkshopSectionNavigation(workshopSection.value, !busy.value) { workshopSection.value = it }
                        // Maintenance shows the vehicle workshop; any other section shows the
                        // inventory, which reports its own busy state through the last lambda.
                        if (workshopSection.value == WorkshopSection.MAINTENANCE) WorkshopScreen(
                            data = opsData.value,
                            onSave = { vehicle -> onVehicleWorkshopSaved(company, opsData, savedVehicles, message, error, vehicle) },
                            onOpenService = { serviceSeed.value = it; screen.value = "services" },
                            onFleet = { selectWorkspace("fleet") },
                        ) else WorkshopInventoryScreen(
                            api, token, session.account.id, company.companyId, opsData.value.vehicles, workshopSection.value,
                        ) { busy.value = it }
                    }
                    "vehicle_tasks" -> VehicleTasksScreen(
                        companyId = company.companyId, data = opsData.value, drivers = drivers.value, pending = planningPending.value,
                        writable = planningJournalReady.value && !busy.value,
                        onMutation = { body ->
                            sendVehicleTaskMutation(
                                session, token, saveMutex, planningJournalReady, busy, companyId, currentQuoteIdentity, planningPending,
                                snapshotConflict, showSnapshotConflictDialog, lastSavedData, opsData, quoteAcceptanceInFlight,
                                collaboratorTransferPaused, api, saveState, lastSavedTime, databaseSaveWarningShown, reservationView,
                                reservationRetryKey, documents, databaseReadyCompanyId, directoryReadyCompanyId, savedVehicles,
                                savedContractors, message, error, body,
                            )
                        },
                        onRetryPending = {
                            replayPlanningPendingMutation(
                                planningPending, session, token, saveMutex, planningJournalReady, busy, companyId, currentQuoteIdentity,
                                snapshotConflict, showSnapshotConflictDialog, lastSavedData, opsData, quoteAcceptanceInFlight,
                                collaboratorTransferPaused, api, saveState, lastSavedTime, databaseSaveWarningShown, reservationView,
                                reservationRetryKey, documents, databaseReadyCompanyId, directoryReadyCompanyId, savedVehicles,
                                savedContractors, message, error,
                            )
                        },
                        onRefresh = { reloadKey.intValue += 1 },
                    )
                    "collaborators" -> CompanyCollaboratorsScreen(api, token, company.companyId)
                    "reports" -> PassengerReportsWorkspace(api, token, company.companyId, opsData.value) { month, _ -> onExportCsv(servicesContext, month) }
                    "invoices" -> BillingPage(api, token, session.account.id, company, opsData.value.clients, opsData.value.services)
                    "independent_quotes" -> IndependentQuotesScreen(
                        api, token, session.account.id, company, serviceQuotes.independentQuoteToOpen,
                        beforeAcceptance = {
                            beforeQuoteAcceptance(busy, quoteAcceptanceInFlight, snapshotConflict, databaseReadyCompanyId, companyId, lastSavedData, opsData) {
                                // Unsaved edits are flushed before a quote acceptance changes the
                                // server data.
                                servicesContext.flush()
                            }
                        },
                        afterAcceptance = {
                            refreshAfterQuoteAcceptance(
                                session, token, saveMutex, quoteAcceptanceInFlight, companyId, api, currentQuoteIdentity, opsData, lastSavedData,
                                databaseReadyCompanyId, saveState, snapshotConflict, reservationRetryKey,
                            )
                        },
                        onOpenService = { groupId, ids ->
                            check(!busy.value && !snapshotConflict.value) { "Espera al guardado o actualiza la operativa antes de abrir la ficha." }
                            servicesContext.flush()
                            if (groupId > 0L) openQuote(groupId, ids) else openQuote(ids.single())
                        },
                    ) { _, _ -> selectWorkspace("invoices") }
                    "costing" -> CostingScreen(servicesContext)
                    "school_routes" -> SchoolRoutesScreen(
                        api, token, company.companyId, company.legalName, drivers.value,
                        writable = planningJournalReady.value && !busy.value, planningPending = planningPending.value,
                    ) { endpoint, body, retry ->
                        executePlanningMutation(
                            session, token, saveMutex, planningJournalReady, busy, companyId, currentQuoteIdentity, planningPending,
                            snapshotConflict, showSnapshotConflictDialog, lastSavedData, opsData, quoteAcceptanceInFlight,
                            collaboratorTransferPaused, api, saveState, lastSavedTime, databaseSaveWarningShown, reservationView,
                            reservationRetryKey, documents, databaseReadyCompanyId, directoryReadyCompanyId, savedVehicles,
                            savedContractors, message, error, endpoint, body, retry,
                        )
                    }
                    "tachograph" -> TachographCompanyScreen(accountId = session.account.id, companyId = companyId.value)
                    "documents" -> if (standaloneCircuit.value != null) Column {
                        // Back to the documents list; closing also drops the revision target.
                        TextButton(onClick = { standaloneCircuit.value = null }) { Text("← Documentos DeCA") }
                        StandaloneCircuitLauncher(
                            api, token, session.account.id, company, drivers.value,
                            onDocument = { doc, notice ->
                                // The new document goes first; the one it replaces is marked as superseded by it.
                                documents.value = (listOf(doc) + documents.value.map {
                                    // Example: new sheet 90 replacing 85 goes first and 85 is
                                    // marked superseded by 90 and no longer current; an older copy
                                    // of 90 further down is dropped by distinctBy.
                                    if (it.id == doc.replacesDocumentId) it.copy(supersededById = doc.id, isCurrent = false) else it
                                }).distinctBy { it.id }
                                showMessage(message, error, "Circuito guardado. Ya puedes consultar su PDF y QR.$notice", notice.contains("No se pudo"))
                                standaloneCircuit.value = null
                            },
                            reviseDocumentId = standaloneCircuit.value ?: 0L,
                            savedVehicles = savedVehicles.value,
                            onClose = { standaloneCircuit.value = null },
                        )
                    } else ViajerosDocuments(
                        documents.value, documentsSyncTime.value, documentsSyncError.value, loadingMore = loadingMoreDocuments.value,
                        onPdf = { scope.launch { openDocumentPdf(busy, it, message, error) } },
                        onRepeat = { startDraftFromDocument(message, error, draft, revision, screen, it) },
                        onRevision = {
                            if (it.standaloneCircuit) requestStandaloneRevision(
                                busy, databaseReadyCompanyId, companyId, snapshotConflict, opsData, lastSavedData, message, error,
                                standaloneCircuit, it,
                            ) else rectifyDocument(
                                documents, opsData, busy, databaseReadyCompanyId, companyId, message, error, snapshotConflict,
                                lastSavedData, pendingDecaServiceId, pendingCanariasService, draft, revision, screen, it,
                            )
                        },
                        onLoadMore = {
                            loadMoreDocuments(company, scope, loadingMoreDocuments, documentsMutex, documents, api, token, companyId, message, error)
                        },
                        focusedDocumentId = focusedDocumentId.longValue,
                        onClearFocus = { focusedDocumentId.longValue = 0L },
                        onNewStandalone = { standaloneCircuit.value = 0L },
                    )
                    "support" -> RentaTecSupportScreen(api, token, company)
                    "new" -> ViajerosNewForm(
                        company, drivers.value, savedVehicles.value, savedContractors.value,
                        // A revision fills the form from the sheet it replaces.
                        draft = draft.value ?: revision.value,
                        revision = revision.value,
                        busy = busy.value,
                        onCancelRevision = {
                            draft.value = null
                            revision.value = null
                            pendingDecaServiceId.longValue = 0L
                            pendingCanariasService.value = null
                            screen.value = "documents"
                        },
                        onCloseForm = { selectWorkspace("documents") },
                        planningData = opsData.value,
                        linkedService = pendingCanariasService.value,
                        forceCanarias = pendingCanariasService.value != null,
                        onRememberPlate = { plate ->
                            saveVehicle(company, savedVehicles, message, error, plate, plate)
                            plate
                        },
                    ) { request ->
                        if (!creditRecoveryReady()) return@ViajerosNewForm
                        // Service the form was opened for, 0 for a free-standing sheet.
                        val pendingId = pendingDecaServiceId.longValue
                        // The pending Canarias service is used when its id matches; otherwise the
                        // service is looked up in opsData, but only for a positive id.
                        val linkedService = pendingCanariasService.value?.takeIf { it.id == pendingId }
                            ?: opsData.value.services.firstOrNull { pendingId > 0L && it.id == pendingId }
                        // A sheet tied to a service is made from the service as it stands in Servicios.
                        if (pendingId > 0L && linkedService == null) {
                            // The linked service was deleted or is not loaded, so no sheet is
                            // made.
                            showMessage(message, error, "No se encontró la ficha vinculada. Recarga Servicios antes de crear la hoja.", true)
                        } else if (linkedService != null && !serviceFormMatchesRequest(linkedService, request, revision.value)) {
                            showMessage(message, error, "Los datos de la hoja no coinciden con el servicio. Edita primero la ficha en Servicios; no se ha creado otra hoja.", true)
                        } else if (linkedService != null && linkedService.decaDocumentId > 0L && request.replacesDocumentId > 0L) scope.launch {
                            // The rectification of a service's linked sheet is staged and linked to the service.
                            rectifyAndLinkDocument(
                                company, busy, request, api, token, linkedService, snapshotConflict, companyId, showSnapshotConflictDialog,
                                lastSavedData, opsData, saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused, saveState,
                                lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, databaseReadyCompanyId,
                                documents, pendingDecaServiceId, pendingCanariasService, draft, revision, screen, message, error, reloadKey,
                            )
                        } else scope.launch {
                            // The service as it was before this sheet, kept for the driver
                            // notification.
                            val previous = opsData.value.services.firstOrNull { it.id == linkedService?.id }
                            // A service's first sheet: the service, as confirmed in its editor, is stored with it.
                            if (linkedService != null && linkedService.decaDocumentId <= 0L) {
                                // Only a first sheet stores the service from the form's context;
                                // for a service that already had a sheet, the stored version
                                // stays.
                                opsData.value = PassengerOpsStore.upsertService(company.companyId, opsData.value, linkedService)
                            }
                            // Creates the sheet; the result is the new document, or null when
                            // nothing was linked.
                            val linked = CreateDocumentCoroutine(
                                busy, company, snapshotConflict, companyId, showSnapshotConflictDialog, lastSavedData, opsData, saveMutex,
                                quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState, lastSavedTime,
                                databaseSaveWarningShown, reservationView, reservationRetryKey, databaseReadyCompanyId, request, false,
                                documents, documentOperationNeedsReview, draft, revision, screen, message, error, pendingDecaServiceId,
                                pendingCanariasService,
                            ).run()
                            // Its driver is told, as when the sheet is generated from Servicios.
                            val saved = opsData.value.services.firstOrNull { linked != null && it.id == linkedService?.id }
                            // The driver is notified only when a sheet was created and its service
                            // is found again.
                            if (linked != null && saved != null) notifyAfterSave(servicesContext, previous, saved, linked.id)
                        }
                    }
                    else -> Text(
                        "${workspaceScreens.firstOrNull { it.first == currentScreen }?.second ?: currentScreen}: apartado pendiente de incorporar.",
                        color = textMuted,
                    )
                }
                // Assistance is blocked while busy or while the conflict dialog is shown.
                WorkspaceAssistance(
                    screen = currentScreen,
                    blocked = busy.value || showSnapshotConflictDialog.value,
                    modifier = Modifier.align(Alignment.BottomEnd),
                    onOpenGuide = { helpOpen.value = true },
                )
            }
        }
    }

    // The invite-link panel: the link is shown once, to be copied and sent to the driver.
    driverInvite.value?.let { (inviteEmail, link) ->
        AlertDialog(
            onDismissRequest = { driverInvite.value = null },
            title = { Text("Enlace de acceso del conductor") },
            text = { DriverInviteDetails(inviteEmail, link) },
            confirmButton = { CopyLinkButton(link, driverInvite, message, error) },
            dismissButton = { DismissInviteButton(driverInvite) },
        )
    }
    // A new pending action while Compra/venta holds unsaved changes asks before leaving it.
    val marketplaceExitOpen = remember(token) { mutableStateOf(false) }
    // Each new pending action reopens the dialog, but only if Compra/venta still has unsaved
    // changes.
    LaunchedEffect(marketplaceExitAction.value) { marketplaceExitOpen.value = marketplace.hasUnsaved }
    // The dialog gets the action only while open; closing it only hides the dialog.
    VehicleMarketplaceExitDialog(marketplace, marketplaceExitAction.value.takeIf { marketplaceExitOpen.value }) { marketplaceExitOpen.value = false }

    // «Datos fiscales» of a saved client opens its fiscal card.
    clientBillingTarget.value?.let { client ->
        ClientBillingDetailsDialog(
            client = client,
            onDismiss = { clientBillingTarget.value = null },
            onLoad = { api.clientBillingDetails(token, companyId.value, client.id) },
            onSave = { current, details -> api.saveClientBillingDetails(token, current, details ?: current.details) },
        )
    }

    if (searchOpen.value) {
        // The search reads the same lists that openWorkspaceResult later checks again.
        WorkspaceSearchDialog(opsData.value, documents.value, invoices.value, ::openWorkspaceResult) { searchOpen.value = false }
    }

    // Stripe checkout or portal; on return the subscription is synced and the session read again.
    secureUrl.value?.let { url ->
        SecurePaymentDialog(url, secureTitle.value, onDismiss = { secureUrl.value = null }) { success ->
            secureUrl.value = null
            // After the payment dialog, the subscription is synced and the session read again.
            scope.launch {
                runCatching { syncAndFetchSession(success, api, token, company) }
                    .onSuccess { fresh ->
                        if (fresh.companies.isNotEmpty()) companies.value = fresh.companies
                        val refreshed = fresh.companies.firstOrNull { it.companyId == company.companyId }
                        // Three outcomes: paid and already active, paid but not yet confirmed, or
                        // cancelled.
                        showMessage(message, error, when {
                            success && refreshed?.subscriptionActive == true -> "Pago confirmado. Tu panel ya está activo."
                            success -> "Pago recibido. Estamos confirmando la activación con Stripe."
                            else -> "Pago cancelado. No se ha realizado ningún cargo."
                        })
                    }
                    .onFailure { showMessage(message, error, it.message ?: "No se pudo comprobar la suscripción.", true) }
            }
        }
    }

    // The logo dialog opens only from the owner's button in the company panel.
    if (brandingOpen.value) ServiceBrandingDialog(api, token, company.companyId) { brandingOpen.value = false }

    if (helpOpen.value) {
        // Guide dialog of 960 × 720 dp; choosing a topic closes it and selects the screen through
        // the usual checks.
        WorkspaceHelpDialog(960.dp, 720.dp, onDismiss = { helpOpen.value = false }) { target ->
            helpOpen.value = false
            selectWorkspace(target)
        }
    }

    // Asks before an open DeCA form is discarded (leaving the form, logging out or closing).
    DecaFormExitDialog(formExit, busy.value)

    // While an operation runs, the dialog cannot be dismissed; its title and text come from the
    // two review flags.
    if (showSnapshotConflictDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!busy.value) showSnapshotConflictDialog.value = false },
            title = { operationStatusShortText(clientOperationNeedsReview, documentOperationNeedsReview) },
            text = { operationStatusText(clientOperationNeedsReview, documentOperationNeedsReview) },
            confirmButton = {
                saveButton(
                    scope, busy, companyId, saveState, saveMutex, api, token, documents, opsData, lastSavedData,
                    databaseReadyCompanyId, directoryReadyCompanyId, databaseSaveWarningShown, directorySyncWarningShown,
                    servicesSyncWarningShown, lastSavedTime, savedVehicles, savedContractors, pendingDecaServiceId,
                    pendingCanariasService, serviceSeed, incidentRetrySeed, draft, revision, snapshotConflict,
                    documentOperationNeedsReview, clientOperationNeedsReview, showSnapshotConflictDialog, message, error,
                )
            },
            dismissButton = { snapshotConflictDismissButton(showSnapshotConflictDialog, busy) },
        )
    }
}

@Composable
private fun ViajerosDashboard(
    company: CompanyAccess,
    drivers: List<DriverAccess>,
    docs: List<DecaDocument>,
    onNew: () -> Unit
) {
    ScrollablePage(Modifier.fillMaxSize()) {
        // The header's button opens the new-sheet form through the callback, which the workspace
        // routes through selectWorkspace.
        PageHeader(company.legalName, "Resumen de la empresa") {
            Button(onClick = onNew) { Text("Nueva hoja DeCA") }
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            ViajerosDashboardContent(
                drivers = drivers,
                docs = docs,
                company = company,
                boxScope = this
            )
        }
        Spacer(Modifier.height(20.dp))
        SectionCard(Modifier.fillMaxWidth()) {
            Text("Actividad reciente", fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(12.dp))
            // With no documents only this notice shows.
            if (docs.isEmpty()) {
                Text("Todavía no hay hojas de ruta.")
            }
            // At most eight sheets, in the order of the loaded list.
            docs.take(8).forEach { d ->
                HorizontalDivider()
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp),
                    Arrangement.SpaceBetween,
                    Alignment.Top
                ) {
                    Column {
                        // The id and the route make the first line, the date and the driver the
                        // second.
                        Text(
                            "DeCA #${d.id} · ${d.origen} → ${d.destino}",
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            "${d.fechaServicio} · ${d.conductor}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // The label and the badge flag both come from isCurrent, so they always agree.
                    StatusBadge(
                        if (d.isCurrent) "Vigente" else "Sustituida",
                        d.isCurrent
                    )
                }
            }
        }
    }
}

// Dashboard metric cards: a single row on wide layouts, two rows of two otherwise.
@Composable
private fun ViajerosDashboardContent(
    drivers: List<DriverAccess>,
    docs: List<DecaDocument>,
    company: CompanyAccess,
    boxScope: BoxWithConstraintsScope
) {
    when {
        // At 900 dp and wider the four cards share one row; narrower, they form two rows of two.
        boxScope.maxWidth >= 900.dp -> Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            MetricCard("Conductores", drivers.count { it.active }.toString(), "activos", Modifier.weight(1f))
            // The count is the size of the loaded list, which grows with 'Cargar más'; the caption
            // under it is fixed text.
            MetricCard("Hojas cargadas", docs.size.toString(), "últimas 100", Modifier.weight(1f))
            MetricCard("Suscripción", if (company.subscriptionActive) "Activa" else "Pendiente", null, Modifier.weight(1f))
            MetricCard("Legal", if (company.legalOk) "Correcto" else "Pendiente", null, Modifier.weight(1f))
        }
        else -> {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    MetricCard("Conductores", drivers.count { it.active }.toString(), "activos", Modifier.weight(1f))
                    MetricCard("Hojas cargadas", docs.size.toString(), "últimas 100", Modifier.weight(1f))
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    MetricCard("Suscripción", if (company.subscriptionActive) "Activa" else "Pendiente", null, Modifier.weight(1f))
                    MetricCard("Legal", if (company.legalOk) "Correcto" else "Pendiente", null, Modifier.weight(1f))
                }
            }
        }
    }
}

/** The navigation column; Ctrl+B folds it to initials. */
@Composable
private fun WorkspaceSidebar(
    current: String,
    opens: (String) -> Boolean,
    collapsed: Boolean,
    onSelect: (String) -> Unit,
    onLogout: () -> Unit,
) {
    // 64 dp collapsed, 232 dp expanded; the column scrolls when the screens do not fit.
    Column(
        Modifier.width(if (collapsed) 64.dp else 232.dp).fillMaxHeight().background(brandNavy)
            .verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
    ) {
        workspaceScreens.forEach { (key, label) ->
            val enabled = opens(key)
            // Screens the plan does not allow stay listed but are disabled and dimmed.
            TextButton(
                onClick = { onSelect(key) },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth().background(if (key == current) brandBlue else brandNavy)
                    .semantics { contentDescription = label },
            ) {
                // Collapsed, only the first two letters show, e.g. 'Centro de operaciones' becomes
                // 'Ce'; the content description keeps the full label.
                Text(
                    if (collapsed) label.take(2) else label,
                    color = if (enabled) Color.White else Color.White.copy(alpha = 0.45f),
                    fontWeight = if (key == current) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Logout stays at the end of the list in both modes, with a shorter label when collapsed.
        TextButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
            Text(if (collapsed) "Salir" else "Cerrar sesión", color = Color.White, modifier = Modifier.fillMaxWidth())
        }
    }
}


/**
 * Flushes unsaved edits, then asks the load effect to run again; used by the sync bar's refresh
 * and, when no data is loaded, by its retry.
 */
internal fun reloadSafely(
        scope: CoroutineScope,
        snapshotConflict: MutableState<Boolean>,
        showSnapshotConflictDialog: MutableState<Boolean>,
        busy: MutableState<Boolean>,
        message: MutableState<String>,
        error: MutableState<Boolean>,
        databaseReadyCompanyId: MutableLongState,
        companyId: MutableState<Long>,
        lastSavedData: MutableState<PassengerOpsData>,
        opsData: MutableState<PassengerOpsData>,
        saveMutex: Mutex,
        quoteAcceptanceInFlight: MutableState<Boolean>,
        collaboratorTransferPaused: MutableState<Boolean>,
        api: DecaApiClient,
        token: String,
        saveState: MutableState<String>,
        lastSavedTime: MutableState<String>,
        databaseSaveWarningShown: MutableState<Boolean>,
        reservationView: MutableState<CircuitReservationView?>,
        reservationRetryKey: MutableIntState,
        reloadKey: MutableIntState,
        allowBusy: Boolean = false
    ) {
        // With a conflict open the dialog is shown instead of reloading, so the user chooses
        // between keeping local edits and discarding them.
        if (snapshotConflict.value) {
            showSnapshotConflictDialog.value = true
            return
        }
        // A running operation blocks the reload unless the caller passes allowBusy.
        if (busy.value && !allowBusy) {
            showMessage(message, error, "Espera a que termine la operación antes de actualizar.")
            return
        }
        // Flush pending changes for the loaded company before triggering a reload.
        scope.launch {
            busy.value = true
            runCatching {
                // Data not loaded for this company: nothing to flush, so the block succeeds and
                // the reload goes ahead.
                if (databaseReadyCompanyId.longValue != companyId.value) return@runCatching
                flushLatest(
                    snapshotConflict,
                    companyId,
                    showSnapshotConflictDialog,
                    lastSavedData,
                    opsData,
                    saveMutex,
                    quoteAcceptanceInFlight,
                    collaboratorTransferPaused,
                    api,
                    token,
                    saveState,
                    lastSavedTime,
                    databaseSaveWarningShown,
                    reservationView,
                    reservationRetryKey,
                    companyId.value
                )
            }.onSuccess {
                // Clearing the ready id stops autosave and ready-gated actions until the load
                // effect sets it again.
                databaseReadyCompanyId.longValue = 0L
                saveState.value = "loading"
                // Incrementing reloadKey restarts the load effect of ViajerosWorkspace.
                reloadKey.intValue = reloadKey.intValue + 1
            }.onFailure {
                // A failed flush keeps the local edits and does not reload.
                saveState.value = "error"
                showMessage(
                    message,
                    error,
                    "Los cambios siguen pendientes. Reintenta el guardado antes de actualizar.",
                    true
                )
            }
            // busy is cleared whether the flush succeeded or not.
            busy.value = false
        }
    }

// Saves the passenger operations snapshot to the server under the save mutex, checks the
// server's occupancy acknowledgements and then updates the local state.
internal suspend fun persistSnapshot(
    saveMutex: Mutex,
    snapshotConflict: MutableState<Boolean>,
    companyId: MutableState<Long>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedData: MutableState<PassengerOpsData>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    snapshot: PassengerOpsData,
    id: Long,
    stageCircuit: Boolean,
) {
    // A known conflict for the selected company is refused with the code and status the server
    // uses, so callers handle both alike.
    if (snapshotConflict.value && id == companyId.value) {
        showSnapshotConflictDialog.value = true
        throw DecaApiException(
            "snapshot_conflict",
            "Recarga la operativa del servidor antes de guardar.",
            409,
        )
    }
    // Filled inside the lock when the server accepts the write, then read after the lock to update
    // local state.
    var persistedData: PassengerOpsData? = null
    // withLock returns true when a write happened and false when it was skipped.
    val persisted = saveMutex.withLock {
        // For the selected company, a write is skipped when opsData moved past this snapshot or a
        // quote acceptance or collaborator transfer is active; a later save writes the newer data.
        // For another company id the skip does not apply.
        val collaboratorMergePending = id == companyId.value &&
            (
                snapshot != opsData.value ||
                    quoteAcceptanceInFlight.value ||
                    collaboratorTransferPaused.value
                )

        // Skipping returns false without an error, so callers such as flushLatest can loop.
        if (collaboratorMergePending) return@withLock false

        try {
            // The write runs on the IO dispatcher; stageCircuit is passed through unchanged.
            val response = withContext(Dispatchers.IO) {
                api.saveDesktopOps(
                    token,
                    id,
                    snapshot,
                    stageCircuit,
                )
            }

            // occupancy_ack is indexed by service id; non-object entries are ignored and a missing
            // array gives an empty map.
            val accepted = response.optJSONArray("occupancy_ack")
            val acceptedById = mutableMapOf<Long, JSONObject>()
            if (accepted != null) {
                for (position in 0 until accepted.length()) {
                    val item = accepted.optJSONObject(position)
                    if (item != null) acceptedById[item.optLong("id")] = item
                }
            }

            // Each service with changed occupancy must be acknowledged; error() throws
            // IllegalStateException, which leaves the lock and skips every local update below.
            snapshot.services.filter { it.occupancyDirty }.forEach { service ->
                val item = acceptedById[service.id]
                    ?: error("El servidor no confirmó los trayectos. Recarga antes de continuar.")
                // Services with legs need a valid acknowledgement with a 64-char hex revision.
                val timesConfirmed = service.occupancyLegs.isEmpty() ||
                    (
                        item.optBoolean("occupancy_valid") &&
                            item.optString("occupancy_revision").matches(Regex("^[a-f0-9]{64}$"))
                        )
                if (!timesConfirmed) error("El servidor no confirmó los horarios. Recarga antes de continuar.")
                // The returned segments must equal the local legs exactly and in order. Example:
                // local [08:00–10:00] against returned [08:00–10:30] fails.
                val segments = item.optJSONArray("occupancy_segments")
                    ?: error("El servidor no devolvió los trayectos guardados.")
                val persistedLegs = buildList {
                    for (position in 0 until segments.length()) {
                        val segment = segments.getJSONObject(position)
                        add(OccupancyLeg(segment.optString("start"), segment.optString("end")))
                    }
                }
                if (persistedLegs != service.occupancyLegs) {
                    error("El servidor devolvió otros trayectos. Recarga antes de continuar.")
                }
                // Emptied legs must come back without a valid flag or revision, which confirms the
                // removal; no context is checked then.
                if (persistedLegs.isEmpty()) {
                    if (
                        item.optBoolean("occupancy_valid", false) ||
                        item.optString("occupancy_revision").isNotBlank()
                    ) error("El servidor no confirmó la eliminación de los trayectos.")
                    return@forEach
                }
                val context = item.optJSONObject("occupancy_context")
                    ?: error("El servidor no devolvió el contexto de los trayectos.")
                // binding gives key and expected-value pairs from the service; each must equal the
                // string of the same key in the returned context.
                val positiveBinding = OccupancyPlanning.binding(service)
                if (positiveBinding.any { (key, expected) -> context.optString(key) != expected }) {
                    error("Los datos del servicio no coinciden. Recarga antes de continuar.")
                }
            }

            // Only services that were dirty and acknowledged take the server's revision, context
            // (stored as JSON text), validity and a cleared dirty flag.
            persistedData = snapshot.copy(
                services = snapshot.services.map { service ->
                    val item = acceptedById[service.id]
                    if (!service.occupancyDirty || item == null) service
                    else service.copy(
                        occupancyRevision = item.optString("occupancy_revision"),
                        occupancyContext = item.optJSONObject("occupancy_context")?.toString().orEmpty(),
                        occupancyValid = item.optBoolean("occupancy_valid", false),
                        occupancyDirty = false,
                    )
                },
            )
            true
        } catch (conflict: DecaApiException) {
            // A server conflict for the selected company raises the flags and opens the dialog;
            // for another company it only propagates.
            if (conflict.code == "snapshot_conflict" &&
                id == companyId.value
            ) {
                snapshotConflict.value = true
                showSnapshotConflictDialog.value = true
                saveState.value = "error"
            }
            throw conflict
        }
    }
    // Local state changes only after a write, and only while the company is still selected.
    if (persisted && id == companyId.value) {
        val acceptedData = persistedData ?: snapshot
        // No edits since the snapshot: the accepted data replaces opsData as a whole.
        if (opsData.value == snapshot) {
            opsData.value = acceptedData
        } else {
            // Edits arrived meanwhile: they are kept, and only the occupancy results are carried
            // over through reconcile, for services that were dirty in the snapshot and came back
            // clean.
            val savedById = snapshot.services.associateBy { it.id }
            val responseById = acceptedData.services.associateBy { it.id }
            opsData.value = opsData.value.copy(
                services = opsData.value.services.map { service ->
                    val saved = savedById[service.id]
                    val returned = responseById[service.id]
                    if (
                        saved != null &&
                        returned != null &&
                        saved.occupancyDirty &&
                        !returned.occupancyDirty
                    ) {
                        OccupancyPlanning.reconcile(
                            service,
                            saved,
                            returned.occupancyRevision,
                            returned.occupancyContext,
                            returned.occupancyValid,
                        )
                    } else {
                        service
                    }
                },
            )
        }
        // lastSavedData becomes the accepted data; a newer opsData stays different and therefore
        // reads as pending.
        lastSavedData.value = acceptedData
        lastSavedTime.value = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
        databaseSaveWarningShown.value = false
        // saved only if nothing newer is waiting; otherwise autosave picks the newer data up.
        saveState.value = if (opsData.value == acceptedData) "saved" else "pending"
        // Reservations are marked loading and fetched again, since the save may have changed
        // occupancy.
        reservationView.value = CircuitReservationView.Loading
        reservationRetryKey.intValue += 1
    }
}

/**
 * Upper bound on the save passes of flushLatest.
 */
private const val maxSavePasses = 3

// Saves the current operational data until it matches the last saved copy, giving up after a few passes.
suspend fun flushLatest(
    snapshotConflict: MutableState<Boolean>,
    companyId: MutableState<Long>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    sourceCompanyId: Long,
) {
    val id = sourceCompanyId
    // A known conflict for the selected company fails at once, before any write.
    if (snapshotConflict.value && id == companyId.value) {
        showSnapshotConflictDialog.value = true
        throw DecaApiException("snapshot_conflict", "Recarga la operativa del servidor antes de continuar.", 409)
    }

    // Each pass writes the newest opsData. Example: pass 1 writes v1 while v2 arrives, pass 2
    // writes v2, pass 3 finds both copies equal and returns. A save skipped every time (quote
    // acceptance, transfer pause) uses up the passes.
    repeat(maxSavePasses) {
        if (lastSavedData.value == opsData.value) return
        val snap = opsData.value
        persistSnapshot(
            saveMutex, snapshotConflict, companyId, showSnapshotConflictDialog, opsData, quoteAcceptanceInFlight,
            collaboratorTransferPaused, api, token, saveState, lastSavedData, lastSavedTime, databaseSaveWarningShown,
            reservationView, reservationRetryKey, snap, id, false,
        )
    }
    // Still unequal after three passes: fails with IllegalStateException, so callers do not carry
    // on as if saved.
    if (lastSavedData.value != opsData.value) error("Hay actualizaciones en curso. Vuelve a intentar el guardado.")
}

internal fun requireCreditRecoveryReady(creditRecoveryStatus: MutableState<CreditRecoveryStatus>) {
    // Refuses, with the message shown to the user, while the recovery status forbids a new sheet.
    check(creditRecoveryAllowsEmission(creditRecoveryStatus.value)) { "No se puede comprobar una hoja pendiente. Revisa el aviso antes de generar otro DeCa." }
}

// Reloads the operations data from the server, dropping unsaved local changes and resetting the
// screen state; the result is only applied if the selected company did not change meanwhile.
private fun reloadServerDiscardingLocalChanges(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    companyId: MutableState<Long>,
    saveState: MutableState<String>,
    saveMutex: Mutex,
    api: DecaApiClient,
    token: String,
    documents: MutableState<List<DecaDocument>>,
    opsData: MutableState<PassengerOpsData>,
    lastSavedData: MutableState<PassengerOpsData>,
    databaseReadyCompanyId: MutableLongState,
    directoryReadyCompanyId: MutableLongState,
    databaseSaveWarningShown: MutableState<Boolean>,
    directorySyncWarningShown: MutableState<Boolean>,
    servicesSyncWarningShown: MutableState<Boolean>,
    lastSavedTime: MutableState<String>,
    savedVehicles: MutableState<List<SavedVehicle>>,
    savedContractors: MutableState<List<SavedContractor>>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    serviceSeed: MutableState<PassengerService?>,
    incidentRetrySeed: MutableState<PassengerIncident?>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    snapshotConflict: MutableState<Boolean>,
    documentOperationNeedsReview: MutableState<Boolean>,
    clientOperationNeedsReview: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    // Refuses silently while busy; the button that calls it is disabled then anyway.
    if (busy.value) return
    // The company is pinned now; the result is applied only if it is still selected.
    val targetCompanyId = companyId.value
    scope.launch {
        busy.value = true
        saveState.value = "loading"
        // Fetch and bootstrap run under saveMutex, so no save writes in between; the current
        // documents list feeds bootstrap.
        val result = runCatching {
            saveMutex.withLock {
                val fresh = withContext(Dispatchers.IO) {
                    api.desktopOps(token, targetCompanyId)
                }
                withContext(Dispatchers.IO) {
                    PassengerOpsStore.bootstrap(targetCompanyId, emptyList(), emptyList(), documents.value, fresh)
                }
            }
        }
        result.onSuccess { fresh ->
            if (companyId.value == targetCompanyId) {
                // Both copies get the server data, so local edits are gone.
                opsData.value = fresh
                lastSavedData.value = fresh
                databaseReadyCompanyId.longValue = targetCompanyId
                directoryReadyCompanyId.longValue = targetCompanyId
                databaseSaveWarningShown.value = false
                directorySyncWarningShown.value = false
                servicesSyncWarningShown.value = false
                lastSavedTime.value = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
                saveState.value = "saved"
                // Favourites are merged again from the fresh data.
                mergeFavorites(targetCompanyId, fresh, savedVehicles, savedContractors)
                // Everything tied to the old local data is cleared: DeCA form links, seeds, draft
                // and revision, conflict and review flags, and the dialog.
                pendingDecaServiceId.longValue = 0L
                pendingCanariasService.value = null
                serviceSeed.value = null
                incidentRetrySeed.value = null
                draft.value = null
                revision.value = null
                snapshotConflict.value = false
                documentOperationNeedsReview.value = false
                clientOperationNeedsReview.value = false
                showSnapshotConflictDialog.value = false
                showMessage(
                    message,
                    error,
                    "Operativa recargada. Se han descartado los cambios locales que no estaban guardados."
                )
            }
        }.onFailure { loadError ->
            if (loadError is CancellationException) throw loadError
            // On failure the dialog is shown again so the choice can be repeated; local edits
            // stay.
            saveState.value = "error"
            showSnapshotConflictDialog.value = true
            showMessage(
                message,
                error,
                "No se pudo recargar: ${loadError.message ?: "error de conexión"}. Tus cambios locales siguen disponibles.",
                true
            )
        }
        busy.value = false
    }
}

/**
 * Saves a planning change: flushes pending edits, journals the operation, sends the mutation,
 * reloads the passenger data under the save lock and updates the screen state.
 * Returns the server's answer to the mutation.
 */
suspend fun executePlanningMutation(
    initialSession: SessionPayload,
    token: String,
    saveMutex: Mutex,
    planningJournalReady: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    companyId: MutableState<Long>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    planningPending: MutableState<JSONObject?>,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    documents: MutableState<List<DecaDocument>>,
    databaseReadyCompanyId: MutableLongState,
    directoryReadyCompanyId: MutableLongState,
    savedVehicles: MutableState<List<SavedVehicle>>,
    savedContractors: MutableState<List<SavedContractor>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    endpoint: String,
    body: JSONObject,
    retry: Boolean = false,
): JSONObject {
    // No mutation before the journal is ready or while another operation runs.
    if (!planningJournalReady.value || busy.value) {
        throw IllegalStateException("Espera a que termine la operación en curso.")
    }
    val identity = Triple(companyId.value, initialSession.account.id, token)
    // The mutation must be started for the company and session shown.
    if (identity != currentQuoteIdentity.value) {
        throw IllegalStateException("La empresa o la sesión ha cambiado. Vuelve a abrir la planificación.")
    }
    // A retry replays the pending operation; a new one is refused while one is pending.
    if (!retry && planningPending.value != null) {
        throw IllegalStateException("Hay una operación pendiente. Recupérala desde Rutas escolares antes de continuar.")
    }
    busy.value = true
    // Records whether the journal entry exists, which decides what the catch block does.
    var journaled = false
    // True from journalling until the server call returns; a structured rejection in that window
    // means the server refused the operation, so the entry can be dropped.
    var clearJournalOnPreSendFailure = false
    // Kept so the conflict flag can be restored after a clear rejection.
    val previousConflict = snapshotConflict.value
    try {
        // A retry skips the flush, because the conflict flag left by the first attempt would make
        // flushLatest throw.
        if (!retry) {
            flushLatest(
                snapshotConflict, companyId, showSnapshotConflictDialog, lastSavedData, opsData, saveMutex,
                quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState, lastSavedTime,
                databaseSaveWarningShown, reservationView, reservationRetryKey, identity.first,
            )
        }
        if (identity != currentQuoteIdentity.value) {
            throw IllegalStateException("La empresa o la sesión ha cambiado. Vuelve a abrir la planificación.")
        }
        // The operation is written to the journal before anything is sent, by account and company,
        // so an interrupted call can be replayed with the same request key.
        withContext(Dispatchers.IO) {
            PlanningOperationJournal.save(identity.second, identity.first, endpoint, body)
        }
        journaled = true
        clearJournalOnPreSendFailure = true
        if (identity != currentQuoteIdentity.value) {
            throw IllegalStateException("La empresa ha cambiado. Recupera la operación en su cuenta original.")
        }
        // planningPending mirrors the journal in memory; snapshotConflict stops autosave from
        // overwriting server data that the mutation is about to change.
        planningPending.value = JSONObject().put("endpoint", endpoint).put("body", body)
        snapshotConflict.value = true
        val mutation = withContext(Dispatchers.IO) {
            api.planningMutation(identity.third, identity.first, endpoint, body)
        }
        // The server has answered: from here a failure no longer clears the journal.
        clearJournalOnPreSendFailure = false
        if (identity != currentQuoteIdentity.value) {
            throw IllegalStateException("La empresa ha cambiado. Recupera la operación en su cuenta original.")
        }
        // The server data is read again under saveMutex, since the mutation changed it.
        var refreshed = saveMutex.withLock {
            withContext(Dispatchers.IO) {
                api.desktopOps(identity.third, identity.first).let { remote ->
                    PassengerOpsStore.bootstrap(identity.first, emptyList(), emptyList(), documents.value, remote)
                }
            }
        }
        // A vehicle-task delete must no longer list its source service; if it still does, the
        // listing lags and the operation stays pending for a retry with the same key.
        if (endpoint == "vehicle_tasks.php" && body.optString("action") == "delete" &&
            refreshed.services.any { it.id == body.getLong("source_id") }
        ) {
            throw IllegalStateException("La eliminación está confirmada, pero el listado aún no se ha actualizado. Comprueba la misma operación.")
        }
        if (identity != currentQuoteIdentity.value) {
            throw IllegalStateException("La empresa ha cambiado. Recupera la operación en su cuenta original.")
        }
        // Both copies take the refreshed data and both ready ids point at this company.
        opsData.value = refreshed
        lastSavedData.value = refreshed
        databaseReadyCompanyId.longValue = identity.first
        directoryReadyCompanyId.longValue = identity.first
        mergeFavorites(identity.first, refreshed, savedVehicles, savedContractors)
        // The journal entry is removed by the body's request_key; getString throws if the body has
        // none.
        withContext(Dispatchers.IO) {
            PlanningOperationJournal.clear(identity.second, identity.first, body.getString("request_key"))
        }
        if (identity != currentQuoteIdentity.value) {
            throw IllegalStateException("La empresa ha cambiado. Actualiza la planificación en su cuenta original.")
        }
        // Only now is the operation settled: pending cleared, autosave resumed, reservations
        // refreshed.
        planningPending.value = null
        snapshotConflict.value = false
        saveState.value = "saved"
        reservationRetryKey.intValue++
        showMessage(message, error, "Planificación guardada y agenda actualizada.")
        return mutation
    } catch (failure: Exception) {
        // Refused before the server applied it: journal and pending are cleared, the conflict flag
        // returns to its earlier value (false on a retry), and the state reads saved since nothing
        // changed.
        if (journaled && clearJournalOnPreSendFailure &&
            failure is DecaApiException &&
            failure.structuredRejection &&
            identity == currentQuoteIdentity.value
        ) {
            withContext(Dispatchers.IO) {
                PlanningOperationJournal.clear(identity.second, identity.first, body.getString("request_key"))
            }
            planningPending.value = null
            snapshotConflict.value = if (retry) false else previousConflict
            saveState.value = "saved"
            showMessage(message, error, failure.message ?: "La operación no se ha guardado.", true)
        } else if (journaled && identity == currentQuoteIdentity.value) {
            saveState.value = "error"
            snapshotConflict.value = true
            showMessage(message, error, "Conservamos esta operación para comprobarla con la misma clave en Rutas escolares. ${failure.message ?: "Error de conexión"}", true)
        }
        // Rethrown so the calling screen sees the failure as well.
        throw failure
    } finally {
        // busy is released only for the same identity.
        if (identity == currentQuoteIdentity.value) {
            busy.value = false
        }
    }
}

@Suppress("LongParameterList", "CognitiveComplexMethod", "TooGenericExceptionCaught")
internal suspend fun viajerosWorkspaceCompanySwitchSave(
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    target: CompanyAccess,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) {
    // busy blocks other operations during the flush.
    busy.value = true
    runCatching {
        // Only flush when the database is ready for the current company
        if (databaseReadyCompanyId.longValue == companyId.value) {
            // Flushes only when the loaded data belongs to the current company; otherwise nothing
            // local is written.
            flushLatest(
                snapshotConflict = snapshotConflict,
                companyId = companyId,
                showSnapshotConflictDialog = showSnapshotConflictDialog,
                lastSavedData = lastSavedData,
                opsData = opsData,
                saveMutex = saveMutex,
                quoteAcceptanceInFlight = quoteAcceptanceInFlight,
                collaboratorTransferPaused = collaboratorTransferPaused,
                api = api,
                token = token,
                saveState = saveState,
                lastSavedTime = lastSavedTime,
                databaseSaveWarningShown = databaseSaveWarningShown,
                reservationView = reservationView,
                reservationRetryKey = reservationRetryKey,
                sourceCompanyId = companyId.value,
            )
        }
    }.onSuccess {
        // The switch happens only after a successful flush. Changing companyId restarts the load
        // effect, and the old company's DeCA form links are cleared.
        companyId.value = target.companyId
        pendingDecaServiceId.longValue = 0L
        pendingCanariasService.value = null
        draft.value = null
        revision.value = null
    }.onFailure {
        // A failed flush keeps the current company and its edits.
        saveState.value = "error"
        showMessage(
            message = message,
            error = error,
            value = "Guarda los cambios pendientes antes de cambiar de empresa.",
            isError = true,
        )
    }
    // Released after both outcomes.
    busy.value = false
}

// Draws the subscription status section: the database sync bar when the company
// subscription is active, and a plain label otherwise.
@Composable
private fun SubscriptionStatusSection(
    company: CompanyAccess,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    saveRetryKey: MutableIntState,
    scope: CoroutineScope,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    reservationView: MutableState<CircuitReservationView?>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    companyId: MutableState<Long>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationRetryKey: MutableIntState,
    reloadKey: MutableIntState,
    statusModifier: Modifier,
    compactStatus: Boolean
) {
    if (company.subscriptionActive) {
        // Delegated reads, so the bar recomposes when the save state or the time changes.
        val currentSaveState by saveState
        val currentLastSavedTime by lastSavedTime
        DatabaseSyncBar(
            state = currentSaveState,
            savedAt = currentLastSavedTime,
            onRetry = {
                when {
                    // Retry: a conflict reopens its dialog; loaded data reruns autosave by bumping
                    // its key; otherwise a full reload runs.
                    snapshotConflict.value -> showSnapshotConflictDialog.value = true
                    databaseReadyCompanyId.longValue == companyId.value -> saveRetryKey.intValue += 1
                    else -> reloadSafely(
                        scope, snapshotConflict, showSnapshotConflictDialog, busy, message, error,
                        databaseReadyCompanyId, companyId, lastSavedData, opsData, saveMutex,
                        quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState,
                        lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey,
                        reloadKey
                    )
                }
            },
            onRefresh = {
                reloadSafely(
                    scope, snapshotConflict, showSnapshotConflictDialog, busy, message, error,
                    databaseReadyCompanyId, companyId, lastSavedData, opsData, saveMutex,
                    quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState,
                    lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey,
                    reloadKey
                )
            },
            modifier = statusModifier,
            compact = compactStatus
        )
    } else {
        // Without a subscription only a muted label stands in the bar's place.
        Text(
            text = "Empresa y suscripción",
            color = TextMuted,
            fontSize = 12.sp,
            modifier = statusModifier
        )
    }
}

/**
 * Minimum height of the toolbar row.
 */
private val WorkspaceCommandHeight = 56.dp

/**
 * Toolbar of the workspace: sidebar hint, company selector, synchronization,
 * search button and help hint. On narrow toolbars the synchronization goes below the row.
 */
@Composable
private fun WorkspaceToolbar(
    narrowToolbar: Boolean,
    synchronization: @Composable (Modifier, Boolean) -> Unit,
    company: CompanyAccess,
    marketplace: VehicleMarketplaceState,
    scope: CoroutineScope,
    databaseReadyCompanyId: MutableLongState,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    fiscalTest: Boolean,
    searchOpen: MutableState<Boolean>,
    collapsedSidebar: MutableState<Boolean>,
    companies: MutableState<List<CompanyAccess>>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    companyId: MutableState<Long>,
    pendingCanariasService: MutableState<PassengerService?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    pendingDecaServiceId: MutableLongState,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    helpOpen: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = WorkspaceCommandHeight)
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WorkspaceHint(
                title = "Menú de navegación · Ctrl+B",
                detail = "Pliega o amplía el menú para aprovechar el espacio de tu pantalla.",
            ) {
                // The button shows » when collapsed and « when expanded; the content description
                // says which way it acts.
                TextButton(
                    onClick = { collapsedSidebar.value = !collapsedSidebar.value },
                    modifier = Modifier
                        .semantics { contentDescription = if (collapsedSidebar.value) "Expandir navegación Vultor" else "Contraer navegación Vultor" },
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
                ) { Text(if (collapsedSidebar.value) "»" else "«", color = VultorGreen, fontWeight = FontWeight.Bold) }
            }
            // The selector takes the full remaining width when narrow and weight 0.45 otherwise;
            // it is disabled while busy.
            WorkspaceCompanySelector(
                companies = companies.value,
                selected = company,
                enabled = !busy.value,
                modifier = Modifier.weight(if (narrowToolbar) 1f else .45f),
                onSelect = { next ->
                    onCompanyTargetSelected(
                        marketplace,
                        scope,
                        message,
                        error,
                        busy,
                        companyId,
                        pendingCanariasService,
                        databaseReadyCompanyId,
                        snapshotConflict,
                        showSnapshotConflictDialog,
                        lastSavedData,
                        opsData,
                        saveMutex,
                        quoteAcceptanceInFlight,
                        collaboratorTransferPaused,
                        api,
                        token,
                        saveState,
                        lastSavedTime,
                        databaseSaveWarningShown,
                        reservationView,
                        reservationRetryKey,
                        pendingDecaServiceId,
                        draft,
                        revision,
                        next,
                    )
                },
            )
            // Wide toolbars show the sync bar inline in compact mode.
            if (!narrowToolbar) {
                synchronization(Modifier.weight(1f), true)
            }
            // Search appears only with an active subscription and outside fiscal test mode.
            if (company.subscriptionActive && !fiscalTest) {
                // Search is only usable once the selected company's data is loaded
                val searchDataReady = !busy.value && databaseReadyCompanyId.longValue == companyId.value
                // Enabled only when idle and the selected company's data is loaded.
                IconButton(
                    onClick = { searchOpen.value = true },
                    enabled = searchDataReady,
                    modifier = Modifier
                        .size(44.dp)
                        .semantics { searchDescription() },
                ) { Icon(Icons.Default.Search, null) }
            }
            WorkspaceHint(
                title = "Guías de Vultor · F1",
                detail = "Consulta las instrucciones de cada apartado sin salir de tu espacio de trabajo.",
            ) {
                helpButton(busy, helpOpen)
            }
        }
        // Narrow toolbars put the sync bar at full width under the row, not compact.
        if (narrowToolbar) {
            synchronization(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp, horizontal = 6.dp),
                false,
            )
        }
    }
}

private fun requestWorkspaceExit(
    formExit: DecaFormExitController,
    onLogout: () -> Unit,
    screen: MutableState<String>,
    quoteBusy: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    quoteHasUnsaved: MutableState<Boolean>,
    marketplace: VehicleMarketplaceState,
    scope: CoroutineScope,
    marketplaceExitAction: MutableState<() -> Unit>,
    busy: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    databaseReadyCompanyId: androidx.compose.runtime.MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: androidx.compose.runtime.MutableIntState,
    quoteExitAction: MutableState<(() -> Unit)?>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
) {
    // A local function, so that its reference can be stored as a pending action and run later.
    fun completeExit() {
        completeWorkspaceExit(
            marketplace = marketplace,
            scope = scope,
            message = message,
            error = error,
            marketplaceExitAction = marketplaceExitAction,
            busy = busy,
            lastSavedData = lastSavedData,
            opsData = opsData,
            databaseReadyCompanyId = databaseReadyCompanyId,
            companyId = companyId,
            snapshotConflict = snapshotConflict,
            showSnapshotConflictDialog = showSnapshotConflictDialog,
            saveMutex = saveMutex,
            quoteAcceptanceInFlight = quoteAcceptanceInFlight,
            collaboratorTransferPaused = collaboratorTransferPaused,
            api = api,
            token = token,
            saveState = saveState,
            lastSavedTime = lastSavedTime,
            databaseSaveWarningShown = databaseSaveWarningShown,
            reservationView = reservationView,
            reservationRetryKey = reservationRetryKey,
            exit = onLogout,
        )
    }
    when {
        // A busy quote editor blocks the exit with a message.
        screen.value == "independent_quotes" && quoteBusy.value -> showMessage(
            message = message,
            error = error,
            value = "Espera a que termine la operación del presupuesto.",
        )
        // The exit stays pending until the quote editor settles its unsaved changes.
        screen.value == "independent_quotes" && quoteHasUnsaved.value -> {
            quoteExitAction.value = ::completeExit
        }
        // The form guard applies only when idle and a DeCA form, draft or revision is open; a busy
        // state goes straight to completeExit, which refuses with its own message.
        !busy.value && (screen.value == "new" || draft.value != null || revision.value != null) ->
            formExit.request(DecaFormExitTarget.SESSION, ::completeExit)
        else -> completeExit()
    }
}

private fun onCompanyTargetSelected(
    marketplace: VehicleMarketplaceState,
    scope: CoroutineScope,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    companyId: MutableState<Long>,
    pendingCanariasService: MutableState<PassengerService?>,
    databaseReadyCompanyId: androidx.compose.runtime.MutableLongState,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: androidx.compose.runtime.MutableIntState,
    pendingDecaServiceId: androidx.compose.runtime.MutableLongState,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    target: CompanyAccess,
) {
    // Refusals in order: marketplace busy or unsaved, a running operation, a form tied to a
    // Canarias service.
    if (marketplace.busy || marketplace.hasUnsaved) {
        showMessage(message, error, "Termina o descarta el anuncio en Compra/venta antes de cambiar de empresa.")
    } else if (busy.value) {
        showMessage(message, error, "Espera a que termine la operación antes de cambiar de empresa.")
    } else if (target.companyId != companyId.value && pendingCanariasService.value != null) {
        showMessage(
            message,
            error,
            "Termina la hoja o cierra el formulario y guarda la ficha antes de cambiar de empresa.",
            true,
        )
    } else if (target.companyId != companyId.value) {
        // Selecting the current company does nothing.
        scope.launch {
            viajerosWorkspaceCompanySwitchSave(
                busy,
                databaseReadyCompanyId,
                companyId,
                snapshotConflict,
                showSnapshotConflictDialog,
                lastSavedData,
                opsData,
                saveMutex,
                quoteAcceptanceInFlight,
                collaboratorTransferPaused,
                api,
                token,
                saveState,
                lastSavedTime,
                databaseSaveWarningShown,
                reservationView,
                reservationRetryKey,
                target,
                pendingDecaServiceId,
                pendingCanariasService,
                draft,
                revision,
                message,
                error,
            )
        }
    }
}

@Composable
private fun collapseSidebarButton(collapsedSidebar: androidx.compose.runtime.MutableState<Boolean>) {
    // Toggles the sidebar in the same way as Ctrl+B.
    IconButton(
        onClick = { collapsedSidebar.value = !collapsedSidebar.value },
        modifier = Modifier
            .size(44.dp)
            .semantics { contentDescription = "Plegar o ampliar menú · Ctrl+B" },
    ) {
        Icon(Icons.Default.Menu, null)
    }
}

@Composable
private fun helpButton(
    busy: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
) {
    // Opens the guide only when idle, like F1.
    IconButton(
        onClick = { if (!busy.value) helpOpen.value = true },
        modifier = Modifier
            .size(44.dp)
            .semantics { contentDescription = "Ayuda y novedades · F1" },
    ) {
        Icon(Icons.Default.HelpOutline, null)
    }
}

/**
 * Shared semantics block for the search button.
 */
private val searchDescription: SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = "Buscar en tu empresa · Ctrl+K"
}

private fun syncQuoteFlags(
    quoteHasUnsaved: MutableState<Boolean>,
    quoteBusy: MutableState<Boolean>,
    dirty: Boolean,
    loading: Boolean,
) {
    // Both flags mirror what the quote editor reports.
    quoteHasUnsaved.value = dirty
    quoteBusy.value = loading
}

// This file is an excerpt of the ViajerosWorkspace top-level functions. It covers the guarded exit flow
// of the workspace and a few small state accessors used by it.
// Members used here but declared in other parts of the file:
//   private fun workspaceBlockedNotice(text: String): Unit
//   private fun completeWorkspaceExitConfirmed(exit: () -> Unit, onBlocked: (String) -> Unit, marketplace: VehicleMarketplaceState, scope: CoroutineScope, message: MutableState<String>, error: MutableState<Boolean>, marketplaceExitAction: MutableState<() -> Unit>, busy: MutableState<Boolean>, lastSavedData: MutableState<PassengerOpsData?>, opsData: MutableState<PassengerOpsData>, databaseReadyCompanyId: MutableLongState, companyId: MutableState<Long>, snapshotConflict: MutableState<Boolean>, showSnapshotConflictDialog: MutableState<Boolean>, saveMutex: Mutex, quoteAcceptanceInFlight: MutableState<Boolean>, collaboratorTransferPaused: MutableState<Boolean>, api: DecaApiClient, token: String, saveState: MutableState<String>, lastSavedTime: MutableState<String>, databaseSaveWarningShown: MutableState<Boolean>, reservationView: MutableState<CircuitReservationView?>, reservationRetryKey: MutableIntState): Unit
//   private fun setMarketplaceExitAction(marketplaceExitAction: MutableState<() -> Unit>, action: () -> Unit)
//   private fun isBusy(busy: MutableState<Boolean>): Boolean
//   private fun setBusy(busy: MutableState<Boolean>, value: Boolean)
//   private fun readOpsData(opsData: MutableState<PassengerOpsData>): PassengerOpsData
//   private fun readLastSavedData(lastSavedData: MutableState<PassengerOpsData?>): PassengerOpsData?
//   private fun readCompanyId(companyId: MutableState<Long>): Long
//   private fun readDatabaseReadyCompanyId(databaseReadyCompanyId: MutableLongState): Long
//   private fun setSaveState(saveState: MutableState<String>, value: String)
//   fun showMessage(message: MutableState<String>, error: MutableState<Boolean>, text: String, isError: Boolean) (isError has a default value)
//   suspend fun flushLatest(snapshotConflict: MutableState<Boolean>, companyId: MutableState<Long>, showSnapshotConflictDialog: MutableState<Boolean>, lastSavedData: MutableState<PassengerOpsData?>, opsData: MutableState<PassengerOpsData>, saveMutex: Mutex, quoteAcceptanceInFlight: MutableState<Boolean>, collaboratorTransferPaused: MutableState<Boolean>, api: DecaApiClient, token: String, saveState: MutableState<String>, lastSavedTime: MutableState<String>, databaseSaveWarningShown: MutableState<Boolean>, reservationView: MutableState<CircuitReservationView?>, reservationRetryKey: MutableIntState, companyIdValue: Long): Unit
//   suspend fun completeMultiVehicleGroup(..., choice: MultiVehicleDecaChoice = MultiVehicleDecaChoice(true))

// Leaves the workspace only once the marketplace is idle and every pending change has been flushed.
private fun completeWorkspaceExit(
    marketplace: VehicleMarketplaceState,
    scope: CoroutineScope,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    marketplaceExitAction: MutableState<() -> Unit>,
    busy: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    exit: () -> Unit,
    onBlocked: (String) -> Unit = {}
) {
    // A marketplace save in progress blocks the exit; onBlocked tells the close handler why.
    if (marketplace.busy) {
        onBlocked("Espera a que termine la operaci\u00f3n de Compra/venta.")
        showMessage(message, error, "Espera a que termine la operaci\u00f3n de Compra/venta.")
        return
    }
    if (marketplace.hasUnsaved) {
        // The exit is resumed once the marketplace changes have been handled.
        marketplaceExitAction.value = {
            completeWorkspaceExit(
                marketplace, scope, message, error, marketplaceExitAction, busy,
                lastSavedData, opsData, databaseReadyCompanyId, companyId, snapshotConflict,
                showSnapshotConflictDialog, saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused,
                api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView,
                reservationRetryKey, exit, onBlocked
            )
        }
        return
    }
    // A running operation blocks the exit with a reason.
    if (busy.value) {
        val reason = "Espera a que termine la operaci\u00f3n antes de cerrar Vultor."
        showMessage(message, error, reason)
        onBlocked(reason)
    } else if (lastSavedData.value != opsData.value &&
        (lastSavedData.value != null || opsData.value != PassengerOpsData())
    ) {
        // Unsaved differences while the loaded company is not the selected one cannot be checked
        // or flushed, so the exit is refused.
        if (databaseReadyCompanyId.longValue != companyId.value) {
            val reason = "Espera a que carguen los datos de la empresa antes de cerrar Vultor; a\u00fan no se ha comprobado el estado de guardado."
            showMessage(message, error, reason, true)
            onBlocked(reason)
        } else {
            // Flush, then exit; a failed flush keeps the window open and marks the sync bar in
            // error.
            scope.launch {
                busy.value = true
                runCatching {
                    flushLatest(
                        snapshotConflict, companyId, showSnapshotConflictDialog, lastSavedData, opsData,
                        saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused, api, token,
                        saveState, lastSavedTime, databaseSaveWarningShown, reservationView,
                        reservationRetryKey, companyId.value
                    )
                }.onSuccess {
                    // exit runs only after a complete flush.
                    exit()
                }.onFailure {
                    val reason = "Hay cambios sin guardar. Reintenta la conexi\u00f3n antes de cerrar Vultor."
                    saveState.value = "error"
                    showMessage(message, error, reason, true)
                    onBlocked(reason)
                }
                busy.value = false
            }
        }
    } else {
        // Nothing unsaved: exit at once.
        exit()
    }
}

/**
 * Reads the current close action from the updated state at the moment of the call.
 */
private fun readCloseAction(
    closeAction: State<(() -> Unit, (String) -> Unit) -> Unit>
): (() -> Unit, (String) -> Unit) -> Unit = closeAction.value

private fun readCatalogPlates(catalogPlates: MutableState<List<String>>): List<String> = catalogPlates.value

private fun setCatalogPlates(catalogPlates: MutableState<List<String>>, plates: List<String>) {
    catalogPlates.value = plates
}

@Composable
private fun saveButton(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    companyId: MutableState<Long>,
    saveState: MutableState<String>,
    saveMutex: Mutex,
    api: DecaApiClient,
    token: String,
    documents: MutableState<List<DecaDocument>>,
    opsData: MutableState<PassengerOpsData>,
    lastSavedData: MutableState<PassengerOpsData>,
    databaseReadyCompanyId: MutableLongState,
    directoryReadyCompanyId: MutableLongState,
    databaseSaveWarningShown: MutableState<Boolean>,
    directorySyncWarningShown: MutableState<Boolean>,
    servicesSyncWarningShown: MutableState<Boolean>,
    lastSavedTime: MutableState<String>,
    savedVehicles: MutableState<List<SavedVehicle>>,
    savedContractors: MutableState<List<SavedContractor>>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    serviceSeed: MutableState<PassengerService?>,
    incidentRetrySeed: MutableState<PassengerIncident?>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    snapshotConflict: MutableState<Boolean>,
    documentOperationNeedsReview: MutableState<Boolean>,
    clientOperationNeedsReview: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    // Reloads from the server and discards local edits; disabled while busy.
    TextButton(
        onClick = remember(
            scope, saveState, saveMutex, api, token, documents, opsData, lastSavedData,
            databaseReadyCompanyId, lastSavedTime, serviceSeed, incidentRetrySeed, snapshotConflict,
            documentOperationNeedsReview, clientOperationNeedsReview, showSnapshotConflictDialog
        ) {
            {
                reloadServerDiscardingLocalChanges(
                    scope = scope,
                    busy = busy,
                    companyId = companyId,
                    saveState = saveState,
                    saveMutex = saveMutex,
                    api = api,
                    token = token,
                    documents = documents,
                    opsData = opsData,
                    lastSavedData = lastSavedData,
                    databaseReadyCompanyId = databaseReadyCompanyId,
                    directoryReadyCompanyId = directoryReadyCompanyId,
                    databaseSaveWarningShown = databaseSaveWarningShown,
                    directorySyncWarningShown = directorySyncWarningShown,
                    servicesSyncWarningShown = servicesSyncWarningShown,
                    lastSavedTime = lastSavedTime,
                    savedVehicles = savedVehicles,
                    savedContractors = savedContractors,
                    pendingDecaServiceId = pendingDecaServiceId,
                    pendingCanariasService = pendingCanariasService,
                    serviceSeed = serviceSeed,
                    incidentRetrySeed = incidentRetrySeed,
                    draft = draft,
                    revision = revision,
                    snapshotConflict = snapshotConflict,
                    documentOperationNeedsReview = documentOperationNeedsReview,
                    clientOperationNeedsReview = clientOperationNeedsReview,
                    showSnapshotConflictDialog = showSnapshotConflictDialog,
                    message = message,
                    error = error
                )
            }
        },
        enabled = !busy.value
    ) {
        // Shows progress text while the reload runs.
        Text(if (busy.value) "Recargando…" else "Recargar servidor y descartar cambios locales")
    }
}

@Composable
private fun snapshotConflictDismissButton(
    showSnapshotConflictDialog: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    // Closes the dialog but leaves snapshotConflict set, so autosave stays stopped and local edits
    // remain.
    TextButton(
        onClick = { showSnapshotConflictDialog.value = false },
        enabled = !busy.value
    ) { Text("Conservar aquí") }
}

// Title of the conflict dialog; a client save needing review takes precedence over a document one.
@Composable
private fun operationStatusShortText(
    clientOperationNeedsReview: MutableState<Boolean>,
    documentOperationNeedsReview: MutableState<Boolean>
) {
    Text(
        when {
            clientOperationNeedsReview.value -> "Comprueba el guardado del cliente"
            documentOperationNeedsReview.value -> "Revisa el estado del servicio"
            else -> "La operativa cambió en otro dispositivo"
        }
    )
}

@Composable
private fun operationStatusText(
    clientOperationNeedsReview: MutableState<Boolean>,
    documentOperationNeedsReview: MutableState<Boolean>
) {
    // The body text follows the same precedence as the title.
    Text(
        when {
            clientOperationNeedsReview.value ->
                "El servidor podría haber guardado el cliente aunque no llegara la confirmación. " +
                    "El guardado automático está detenido. Recarga la agenda para comprobarlo " +
                    "antes de reintentar; el formulario del cliente conserva lo que has escrito."
            documentOperationNeedsReview.value ->
                "No se ha podido comprobar toda la operación. Algunos datos podrían estar guardados. " +
                    "El guardado automático está detenido y tus cambios siguen aquí. Comprueba los datos " +
                    "antes de recargar; al recargar se descartarán los cambios locales no guardados."
            else ->
                "El servidor conserva cambios más recientes. El guardado automático está detenido " +
                    "para protegerlos. Puedes conservar tus cambios aquí o recargar el servidor. Al " +
                    "recargar se descartarán los cambios locales que todavía no estaban guardados."
        }
    )
}

@Composable
private fun PlanCard(
    name: String,
    price: String,
    note: String,
    recommended: Boolean,
    onChoose: () -> Unit,
    paymentReady: Boolean,
    modifier: Modifier = Modifier
) {
    // recommended tints the card and raises its elevation to 4 dp instead of 2.
    ElevatedCard(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = if (recommended) Color(0xFFF4F9FF) else Color.White),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = if (recommended) 4.dp else 2.dp)
    ) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(name, style = MaterialTheme.typography.labelLarge, color = PrimaryDark)
            Text(price, fontSize = 32.sp, fontWeight = FontWeight.Black, color = Color(0xFF111827))
            Text(note, style = MaterialTheme.typography.bodySmall, color = textMuted)
            // Enabled only when the caller's paymentReady is true.
            Button(onClick = onChoose, enabled = paymentReady, modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp), colors = ButtonDefaults.buttonColors(containerColor = PrimaryDark)) {
                Text("Activar 30 días", maxLines = 1)
            }
        }
    }
}

@Composable
private fun WorkspaceCompanySelector(
    companies: List<CompanyAccess>,
    selected: CompanyAccess,
    enabled: Boolean,
    modifier: Modifier,
    onSelect: (CompanyAccess) -> Unit
) {
    var open by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        // The menu opens only when there is more than one company.
        TextButton(
            onClick = { if (companies.size > 1) open = true },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .semantics {
                    contentDescription = "Empresa activa ${selected.legalName}. Toque para cambiar."
                },
            enabled = enabled,
            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 6.dp, vertical = 0.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = selected.legalName,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                    color = PrimaryDark,
                    modifier = Modifier.weight(1f)
                )
                // The arrow shows only when switching is possible.
                if (companies.size > 1) Icon(Icons.Rounded.ArrowDropDown, null, tint = PrimaryDark, modifier = Modifier.size(20.dp))
            }
        }
        // expanded also needs enabled, so the menu closes when busy turns on.
        DropdownMenu(expanded = open && enabled, onDismissRequest = { open = false }) {
            companies.forEach { company ->
                DropdownMenuItem(
                    modifier = Modifier.heightIn(min = 48.dp),
                    text = { Text(company.legalName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    onClick = {
                        open = false
                        onSelect(company)
                    }
                )
            }
        }
    }
}

// Cancels the DeCA generation when the company or the session is no longer the current one.
private suspend fun generateSavedServiceDecaRequireCurrentIdentity(
    isCurrent: () -> Boolean
) {
    // ensureActive first, so a cancelled job ends with its own cancellation; a stale identity is
    // then raised as CancellationException too, so callers stop quietly.
    coroutineContext.ensureActive()
    if (!isCurrent()) {
        throw CancellationException("La empresa o la sesión cambió durante la generación del DeCA.")
    }
}

/**
 * Public company and billing panel; the defaults supply prices and texts when the caller or the
 * catalog has none.
 */
@Composable
fun CompanyPanel(
    legalName: String,
    taxId: String,
    subscriptionActive: Boolean,
    subscriptionStatus: String,
    legalOk: Boolean,
    extra: List<Pair<String, String>> = emptyList(),
    monthlyPrice: String? = "19,90 € / mes",
    yearlyPrice: String? = "199 € / año",
    yearlyNote: String? = "Ahorra frente al mensual",
    onAcceptLegal: (() -> Unit)? = null,
    onCheckoutMonthly: (() -> Unit)? = null,
    onCheckoutYearly: (() -> Unit)? = null,
    onManageBilling: (() -> Unit)? = null,
    onRefreshSubscription: (() -> Unit)? = null,
    catalog: PcBillingCatalog? = null,
    subscriptionTier: String? = "full",
    decaMonthlyPrice: String? = "9,90 € / mes",
    decaYearlyPrice: String? = "110 € / año",
    onCheckoutDecaMonthly: (() -> Unit)? = null,
    onCheckoutDecaYearly: (() -> Unit)? = null,
    creditsEnabled: Boolean = false,
    subscriptionCreditBalance: Int? = null,
    creditStatus: CreditStatus? = null,
    creditPending: PendingCreditCheckout? = null,
    creditBusy: Boolean = false,
    creditLoadError: Boolean = false,
    onRefreshCredits: () -> Unit = {},
    onPurchaseCredits: (String) -> Unit = {},
    onResumeCredit: () -> Unit = {},
    onCheckCredits: () -> Unit = {},
    onChangeCreditPackage: (() -> Unit)? = null,
    companyCreditRecoveryRequired: Boolean = false,
    onRecoverCompanyCredit: (() -> Unit)? = null,
    onDocumentLogo: (() -> Unit)? = null,
    additionalFeatures: List<String> = listOf(
        "Servicios de un día y circuitos, partes de trabajo y presupuestos PDF con tu logotipo.",
        "Calendario, torre de operaciones, flota, conductores, equipo, ausencias y clientes.",
        "Facturación comercial, seguimiento de cobros, taller e inventario de piezas.",
        "Archivo local de tacógrafo, mapa con las ubicaciones compartidas, alertas e incidencias.",
    ),
) {
    // Warm up the secure browser runtime used for payment pages.
    LaunchedEffect(Unit) {
        SecureBrowserRuntime.prepare()
    }
    // Passed down as the payment readiness of every purchase button.
    val paymentReady = SecureBrowserRuntime.initialized
    ScrollablePage(Modifier.fillMaxSize()) {
        FrontCompanyPanel(
            currentTier = subscriptionTier,
            creditStatus = creditStatus,
            onManageBilling = onManageBilling,
            creditsEnabled = creditsEnabled,
            subscriptionCreditBalance = subscriptionCreditBalance,
            pendingCreditCheckout = creditPending,
            creditBusy = creditBusy,
            paymentRuntimeReady = paymentReady,
            creditLoadError = creditLoadError,
            onRefreshCredits = onRefreshCredits,
            onPurchaseCredits = onPurchaseCredits,
            onResumeCredit = onResumeCredit,
            onCheckCredits = onCheckCredits,
            legalOk = legalOk,
            onAcceptLegal = onAcceptLegal,
            companyCreditRecoveryRequired = companyCreditRecoveryRequired,
            onRecoverCompanyCredit = onRecoverCompanyCredit,
            onChangeCreditPackage = onChangeCreditPackage,
            catalog = catalog,
            decaMonthlyPrice = decaMonthlyPrice,
            decaYearlyPrice = decaYearlyPrice,
            onCheckoutDecaMonthly = onCheckoutDecaMonthly,
            onCheckoutDecaYearly = onCheckoutDecaYearly,
            monthlyPrice = monthlyPrice,
            yearlyPrice = yearlyPrice,
            onCheckoutMonthly = onCheckoutMonthly,
            onCheckoutYearly = onCheckoutYearly,
            additionalFeatures = additionalFeatures,
            onRefreshSubscription = onRefreshSubscription,
            legalName = legalName,
            taxId = taxId,
            extra = extra,
            subscriptionActive = subscriptionActive,
            subscriptionStatus = subscriptionStatus,
        )
        // The logo button appears only when a callback is passed; the workspace passes one only
        // for owners.
        onDocumentLogo?.let { OutlinedButton(it) { Text("Logo de la empresa") } }
    }
}

@Composable
private fun FrontCompanyPanel(
    currentTier: String?,
    creditStatus: CreditStatus?,
    onManageBilling: (() -> Unit)?,
    creditsEnabled: Boolean,
    subscriptionCreditBalance: Int?,
    pendingCreditCheckout: PendingCreditCheckout?,
    creditBusy: Boolean,
    paymentRuntimeReady: Boolean,
    creditLoadError: Boolean,
    onRefreshCredits: () -> Unit,
    onPurchaseCredits: (String) -> Unit,
    onResumeCredit: () -> Unit,
    onCheckCredits: () -> Unit,
    legalOk: Boolean,
    onAcceptLegal: (() -> Unit)?,
    companyCreditRecoveryRequired: Boolean,
    onRecoverCompanyCredit: (() -> Unit)?,
    onChangeCreditPackage: (() -> Unit)?,
    catalog: PcBillingCatalog?,
    decaMonthlyPrice: String?,
    decaYearlyPrice: String?,
    onCheckoutDecaMonthly: (() -> Unit)?,
    onCheckoutDecaYearly: (() -> Unit)?,
    monthlyPrice: String?,
    yearlyPrice: String?,
    onCheckoutMonthly: (() -> Unit)?,
    onCheckoutYearly: (() -> Unit)?,
    additionalFeatures: List<String>,
    onRefreshSubscription: (() -> Unit)?,
    legalName: String,
    taxId: String,
    extra: List<Pair<String, String>>,
    subscriptionActive: Boolean,
    subscriptionStatus: String,
) {
    val subscriptionTier = currentTier
    val creditPending = pendingCreditCheckout
    val paymentReady = paymentRuntimeReady

    // CompanyPanel already scrolls the page, so this stays a plain column inside it.
    Column {
        PageHeader(
            if (subscriptionActive) "Empresa y facturación" else "Activa tu panel",
            if (subscriptionActive) "Datos de empresa, condiciones y suscripción"
            else "Tu cuenta está creada. Elige un plan para empezar a trabajar.",
        )
        Spacer(Modifier.height(18.dp))
        // Notice for the deca_only plan, outside credits mode; the upgrade button needs a billing
        // callback.
        if (subscriptionActive && subscriptionTier == "deca_only" && creditStatus?.effectiveMode != "credits") {
            GuidanceCard(
                "Tu plan: Solo documento DeCa",
                "Incluye hojas de ruta digitales, PDF y QR. Los conductores pueden consultar y rectificar sus documentos asignados, indicando el motivo y conservando el historial. Para el resto de funciones, amplía al ERP completo.",
                Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(16.dp))
            onManageBilling?.let { manage ->
                Button(onClick = manage) { Text("Ampliar al ERP completo") }
            }
            Spacer(Modifier.height(16.dp))
        }
        // With credits off but an active subscription and a known balance, the preserved balance
        // is shown.
        if (!creditsEnabled && subscriptionActive && subscriptionCreditBalance != null) {
            GuidanceCard(
                "Hojas disponibles: $subscriptionCreditBalance",
                "Tu suscripción está activa. Tus créditos se conservan y no se gastan mientras esté vigente.",
                Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(18.dp))
        }
        // Credits mode shows the prepaid card.
        if (creditsEnabled) {
            CreditPurchaseCard(
                creditStatus,
                creditPending,
                creditBusy,
                paymentReady,
                creditLoadError,
                onRefreshCredits,
                onPurchaseCredits,
                onResumeCredit,
                onCheckCredits,
                legalOk,
                onAcceptLegal,
                companyCreditRecoveryRequired,
                onRecoverCompanyCredit,
                onChangeCreditPackage,
            )
            Spacer(Modifier.height(18.dp))
        }

        // Los planes se ofrecen sin suscripción activa o cuando la cuenta trabaja en modo créditos.
        if (!(subscriptionActive && creditStatus?.effectiveMode != "credits")) {
            // Inactive accounts get an intro box before the plans.
            if (!subscriptionActive) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = softBlue,
                    border = BorderStroke(1.dp, brandBlue.copy(alpha = 0.18f)),
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text("Elige cómo quieres empezar", color = brandNavy, fontWeight = FontWeight.Bold)
                        Text(
                            "Puedes contratar solo el documento DeCa o el ERP completo.",
                            color = textMuted
                        )
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            // Active accounts in credits mode get a note that subscribing keeps their sheets.
            if (subscriptionActive && creditStatus?.effectiveMode == "credits") {
                Text(
                    "También puedes contratar una suscripción. Tus hojas de prepago se conservan y no se gastan mientras esté activa.",
                    color = textMuted
                )
                Spacer(Modifier.height(12.dp))
            }
            Text("Solo documento DeCa", color = brandNavy, fontWeight = FontWeight.Bold)
            Text(
                "Hoja de ruta digital · PDF · QR. Los conductores consultan y rectifican sus hojas asignadas con motivo e historial; no crean documentos nuevos ni acceden a la gestión ERP.",
                color = textMuted
            )
            Spacer(Modifier.height(10.dp))
            // Catalog prices override the defaults; buying needs the payment runtime and the
            // catalog's permission, so without a catalog no plan can be bought.
            PlanChoices(
                monthly = catalog?.plan("deca_monthly")?.price ?: decaMonthlyPrice,
                yearly = catalog?.plan("deca_yearly")?.price ?: decaYearlyPrice,
                onMonthly = onCheckoutDecaMonthly,
                onYearly = onCheckoutDecaYearly,
                enabled = paymentReady && catalog?.canBuy("deca_monthly") == true,
                yearlyEnabled = paymentReady && catalog?.canBuy("deca_yearly") == true,
                suffix = "Solo DeCa"
            )
            Spacer(Modifier.height(20.dp))
            Text("ERP completo", color = brandNavy, fontWeight = FontWeight.Bold)
            Text(
                "Documentos DeCa y todas las funciones de gestión de este módulo.",
                color = textMuted
            )
            Spacer(Modifier.height(10.dp))
            PlanChoices(
                monthly = catalog?.plan("monthly")?.price ?: monthlyPrice,
                yearly = catalog?.plan("yearly")?.price ?: yearlyPrice,
                onMonthly = onCheckoutMonthly,
                onYearly = onCheckoutYearly,
                enabled = paymentReady && catalog?.canBuy("monthly") == true,
                yearlyEnabled = paymentReady && catalog?.canBuy("yearly") == true,
                suffix = "ERP completo"
            )
            // Without a catalog, a note asks for a refresh before buying.
            if (catalog == null) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "No se ha confirmado la disponibilidad de los planes. Pulsa Actualizar estado antes de contratar.",
                    color = textMuted
                )
            }
            // The feature list is shown only when not empty.
            if (additionalFeatures.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, borderSoft)
                ) {
                    AdditionalFeaturesSection(additionalFeatures)
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = softGreen,
                    border = BorderStroke(1.dp, Color(0xFF16794A).copy(alpha = 0.10f)),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.Lock, contentDescription = null, tint = Color(0xFF16794A), modifier = Modifier.size(13.dp))
                        Text(
                            "Pago seguro",
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFF16794A),
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    "El pago se realiza dentro de Vultor; no se abre el navegador externo.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
            Spacer(Modifier.height(8.dp))
            // Precedence: restart required, error, ready, initializing with percentage, otherwise
            // preparing.
            val secureStateText = when {
                SecureBrowserRuntime.restartRequired ->
                    "Componente de pago instalado. Cierra y abre Vultor una vez para activarlo."
                !SecureBrowserRuntime.error.isNullOrBlank() ->
                    "No se pudo preparar el pago seguro. Puedes reintentar sin cerrar Vultor."
                SecureBrowserRuntime.initialized -> "Pago seguro listo."
                SecureBrowserRuntime.initializing ->
                    "Preparando pago seguro… ${SecureBrowserRuntime.progress.toInt()} %"
                else -> "Preparando pago seguro…"
            }
            val secureStateColor = when {
                SecureBrowserRuntime.restartRequired -> Color(0xFF9A6700)
                !SecureBrowserRuntime.error.isNullOrBlank() -> MaterialTheme.colorScheme.error
                SecureBrowserRuntime.initialized -> Color(0xFF16794A)
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            Text(
                secureStateText,
                color = secureStateColor,
                fontSize = 12.sp,
                fontWeight = if (SecureBrowserRuntime.initialized) FontWeight.SemiBold else FontWeight.Normal,
            )
            // Retry appears only after an error.
            if (!SecureBrowserRuntime.error.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = { SecureBrowserRuntime.retry() }) {
                    Text("Reintentar")
                }
            }
            Spacer(Modifier.height(20.dp))
        }
        // The company card is always shown, below the offers.
        SectionCard(modifier = Modifier.fillMaxWidth()) {
            CompanyPanelContent(
                subscriptionActive = subscriptionActive,
                creditStatus = creditStatus,
                onManageBilling = onManageBilling,
                onRefreshSubscription = onRefreshSubscription,
                legalOk = legalOk,
                onAcceptLegal = onAcceptLegal,
                legalName = legalName,
                taxId = taxId,
                extra = extra,
                subscriptionStatus = subscriptionStatus,
                paymentReady = paymentReady,
            )
        }
    }
}

@Composable
private fun RowScope.PaymentButtonLabel(paymentReady: Boolean) {
    // The label follows payment readiness.
    Text(if (paymentReady) "Gestionar facturaci\u00f3n" else "Preparando pago\u2026")
}

@Composable
private fun AdditionalFeaturesSection(additionalFeatures: List<String>) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Funciones añadidas",
            color = BrandNavy,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = "Además de DeCa, tu panel incorpora estas herramientas de gestión.",
            color = TextMuted,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
        // Each feature becomes a bulleted line.
        additionalFeatures.forEach { feature ->
            Text(
                text = "• $feature",
                color = TextMuted,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
    }
}

// Composable content of the company panel: the legal name and tax id,
// the subscription and legal status badges, and the action buttons for billing and terms.
@Composable
private fun ColumnScope.CompanyPanelContent(
    legalName: String,
    taxId: String,
    extra: List<Pair<String, String>>,
    subscriptionStatus: String,
    subscriptionActive: Boolean,
    creditStatus: CreditStatus?,
    legalOk: Boolean,
    paymentReady: Boolean,
    onManageBilling: (() -> Unit)?,
    onRefreshSubscription: (() -> Unit)?,
    onAcceptLegal: (() -> Unit)?,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            Text(
                legalName,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.ExtraBold,
                color = BrandNavy
            )
            Spacer(Modifier.height(3.dp))
            Text(
                "NIF/CIF: $taxId",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Extra rows with blank values are skipped.
            extra.forEach { (k, v) -> if (v.isNotBlank()) Text("$k: $v", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        Column(horizontalAlignment = Alignment.End) {
            // When inactive, the raw status string is shown as received. In credits mode the label
            // says "Pago por hojas" whatever the subscription state; the colour still follows it.
            StatusBadge(
                if (creditStatus?.effectiveMode == "credits") "Pago por hojas"
                else if (subscriptionActive) "Suscripción activa" else "Suscripción: $subscriptionStatus",
                subscriptionActive
            )
            Spacer(Modifier.height(8.dp))
            // Legal badge, in the positive style when the terms were accepted.
            StatusBadge(
                if (legalOk) "Condiciones aceptadas" else "Condiciones pendientes",
                legalOk
            )
        }
    }
    // The billing section needs an active subscription outside credits mode and at least one
    // callback. If the subscription is active but both callbacks are null, nothing is drawn here.
    if (subscriptionActive && creditStatus?.effectiveMode != "credits" && (onManageBilling != null || onRefreshSubscription != null)) {
        Spacer(Modifier.height(20.dp)); HorizontalDivider(); Spacer(Modifier.height(16.dp))
        Text("Suscripción y facturación", fontWeight = FontWeight.ExtraBold, color = BrandNavy)
        Spacer(Modifier.height(6.dp))
        Text("Tu panel está activo. Puedes consultar o modificar la suscripción sin salir del programa.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The billing button needs payment readiness; the refresh button does not.
            onManageBilling?.let { Button(it, enabled = paymentReady) { Text("Pasarelas de pago") } }
            onRefreshSubscription?.let { OutlinedButton(it) { Text("Refrescar", color = BrandNavy) }
            }
        }
    } else if (!subscriptionActive) {
        // Without a subscription, a check button for a completed sign-up.
        onRefreshSubscription?.let { OutlinedButton(it) { Text("Comprobar alta de suscripción", color = BrandNavy) }
        }
    }
    // The legal section appears only while the terms are pending and a callback exists.
    if (!legalOk) {
        onAcceptLegal?.let {
            Spacer(Modifier.height(20.dp)); HorizontalDivider(); Spacer(Modifier.height(16.dp))
            Text("Condiciones vigentes", fontWeight = FontWeight.ExtraBold, color = BrandNavy)
            Spacer(Modifier.height(6.dp))
            Text("Debes aceptar las condiciones vigentes antes de generar documentos DeCA.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Terms and privacy open in the external browser through DesktopFiles.
                OutlinedButton({ DesktopFiles.openUrl("https://company.example/terms.html") }) {
                    Text(
                        "Términos y Condiciones",
                        color = BrandNavy
                    )
                }
                OutlinedButton({ DesktopFiles.openUrl("https://company.example/privacy_policy.html") }) {
                    Text(
                        "Privacidad",
                        color = BrandNavy
                    )
                }
                // Accepting calls onAcceptLegal.
                Button(it) { Text("He leído y acepto las condiciones vigentes") }
            }
        }
    }
}

/** The monthly and yearly offer of one plan, side by side; a price the catalog lacks shows no card. */
@Composable
private fun PlanChoices(
    monthly: String?,
    yearly: String?,
    onMonthly: (() -> Unit)?,
    onYearly: (() -> Unit)?,
    enabled: Boolean,
    yearlyEnabled: Boolean,
    suffix: String,
) {
    // Cards share the row equally; a null price shows no card.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        monthly?.let {
            // Enabled only with its flag and a callback; the click does nothing without one.
            PlanCard("Mensual · $suffix", it, "Sin permanencia", false, { onMonthly?.invoke() }, enabled && onMonthly != null, Modifier.weight(1f))
        }
        yearly?.let {
            // The yearly card is the one drawn as recommended.
            PlanCard("Anual · $suffix", it, "Ahorra frente al mensual", true, { onYearly?.invoke() }, yearlyEnabled && onYearly != null, Modifier.weight(1f))
        }
    }
}

/** Prepaid sheets: balance, packages to buy and the pending checkout to resume or check. */
@Composable
private fun CreditPurchaseCard(
    creditStatus: CreditStatus?,
    creditPending: PendingCreditCheckout?,
    creditBusy: Boolean,
    paymentReady: Boolean,
    creditLoadError: Boolean,
    onRefreshCredits: () -> Unit,
    onPurchaseCredits: (String) -> Unit,
    onResumeCredit: () -> Unit,
    onCheckCredits: () -> Unit,
    legalOk: Boolean,
    onAcceptLegal: (() -> Unit)?,
    companyCreditRecoveryRequired: Boolean,
    onRecoverCompanyCredit: (() -> Unit)?,
    onChangeCreditPackage: (() -> Unit)?,
) {
    SectionCard(modifier = Modifier.fillMaxWidth()) {
        Text("Hojas de prepago", color = brandNavy, fontWeight = FontWeight.Bold)
        Text(
            when {
                // Load error first, then loading, then the balance.
                creditLoadError -> "No se pudo confirmar el saldo de hojas."
                creditStatus == null -> "Consultando el saldo…"
                else -> "Hojas disponibles: ${creditStatus.balance}"
            },
            color = textMuted,
        )
        Spacer(Modifier.height(10.dp))
        // Actions by priority: accept terms, recover a company purchase, continue or check a
        // pending checkout, otherwise buy a package.
        if (!legalOk) {
            onAcceptLegal?.let { Button(it, enabled = !creditBusy) { Text("He leído y acepto las condiciones vigentes") } }
        } else if (companyCreditRecoveryRequired) {
            onRecoverCompanyCredit?.let { Button(it, enabled = !creditBusy) { Text("Recuperar la compra pendiente") } }
        } else if (creditPending != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Continuing needs payment readiness; checking does not.
                Button(onResumeCredit, enabled = paymentReady && !creditBusy) { Text("Continuar el pago") }
                OutlinedButton(onCheckCredits, enabled = !creditBusy) { Text("Comprobar el pago") }
                onChangeCreditPackage?.let { OutlinedButton(it, enabled = !creditBusy) { Text("Cambiar de paquete") } }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Price in cents with two decimals and Spanish locale: 1990 cents shows as '19,90
                // €'.
                creditStatus?.packages?.forEach { pack ->
                    Button(
                        { onPurchaseCredits(pack.id) },
                        enabled = paymentReady && !creditBusy && creditStatus.canPurchase,
                    ) { Text("${pack.credits} hojas · ${String.format(java.util.Locale("es", "ES"), "%.2f", pack.priceCents / 100.0)} €") }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Balance refresh, available whenever not busy.
        OutlinedButton(onRefreshCredits, enabled = !creditBusy) { Text("Actualizar saldo") }
    }
}

// Follows the chain of replaced documents back from documentId: LINKED when a document in the
// chain is linked, UNLINKED when the chain ends without one, UNKNOWN on gaps, cycles or too many hops.
// A sheet whose Canarias data cannot be checked is never copied into a new draft.
private fun startDraftFromDocument(
    message: MutableState<String>,
    error: MutableState<Boolean>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    screen: MutableState<String>,
    document: DecaDocument,
) {
    // Repeating copies the sheet as a draft without a revision, so the form creates a new sheet
    // from its data.
    if (!document.canariasKnown) {
        showMessage(
            message,
            error,
            "No se pueden comprobar los datos de Canarias de esta hoja. " +
                "Actualiza el servidor antes de repetirla.",
            true,
        )
    } else {
        draft.value = document
        revision.value = null
        screen.value = "new"
    }
}

// A rectification needs the operations loaded and saved, and the document's history resolved
// against the services that point at it.
internal fun rectifyDocument(
    documents: MutableState<List<DecaDocument>>,
    opsData: MutableState<PassengerOpsData>,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    screen: MutableState<String>,
    document: DecaDocument,
) {
    // Map from document id to the id it replaces, built from loaded documents only; unloaded pages
    // show as gaps.
    val mappedDocuments = documents.value.associate { candidate ->
        candidate.id to candidate.replacesDocumentId
    }
    // Documents linked to a service, ignoring ids of 0 or less.
    val linkedDocumentIds = opsData.value.services
        .map { service -> service.decaDocumentId }
        .filter { documentId -> documentId > 0L }
        .toSet()
    // Computed up front, before the guards below.
    val lineage = revisionServiceLink(
        document.id,
        mappedDocuments,
        linkedDocumentIds,
    )
    // Guards in order: loading, unsaved or conflict, unknown Canarias data, incomplete history.
    if (
        busy.value ||
        databaseReadyCompanyId.longValue != companyId.value
    ) {
        showMessage(
            message,
            error,
            "Espera a que termine la carga de servicios antes de rectificar.",
            true,
        )
    } else if (
        snapshotConflict.value ||
        opsData.value != lastSavedData.value
    ) {
        showMessage(
            message,
            error,
            "Primero guarda o recarga la operativa antes de rectificar.",
            true,
        )
    } else if (!document.canariasKnown) {
        showMessage(
            message,
            error,
            "No se pueden comprobar los datos de Canarias de esta " +
                "hoja. Actualiza el servidor antes de rectificar.",
            true,
        )
    } else if (lineage == RevisionServiceLink.UNKNOWN) {
        showMessage(
            message,
            error,
            "No se ha podido comprobar todo el historial de " +
                "esta hoja. Usa 'Cargar más hojas' y vuelve a " +
                "intentarlo.",
            true,
        )
    } else if (lineage == RevisionServiceLink.LINKED) {
        // The service must point at this exact document, the current one.
        val linkedService = opsData.value.services.firstOrNull { service ->
            service.decaDocumentId == document.id
        }
        if (linkedService == null) {
            showMessage(
                message,
                error,
                "La hoja vigente no coincide con el servicio " +
                    "cargado. Recarga Servicios antes de rectificar.",
                true,
            )
        } else {
            // The draft is built from the service, while the revision keeps the document being
            // rectified. The pending Canarias service is cleared so that only the DECA service
            // link stays pending: the new version is linked to the service once it is made.
            pendingDecaServiceId.longValue = linkedService.id
            pendingCanariasService.value = null
            draft.value = linkedService.toDecaDraft()
            revision.value = document
            screen.value = "new"
        }
    } else {
        // Unlinked chain: the document serves as draft and revision, so the form opens on its own
        // data.
        draft.value = document
        revision.value = document
        screen.value = "new"
    }
}

private fun loadMoreDocuments(
    company: CompanyAccess,
    scope: CoroutineScope,
    loadingMoreDocuments: MutableState<Boolean>,
    documentsMutex: Mutex,
    documents: MutableState<List<DecaDocument>>,
    api: DecaApiClient,
    token: String,
    companyId: MutableState<Long>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) {
    // A second click while loading is ignored; the flag is set before launching.
    if (loadingMoreDocuments.value) return
    // The company is pinned here for the fetch.
    val targetCompanyId = company.companyId
    loadingMoreDocuments.value = true
    scope.launch {
        fetchMoreDocuments(
            documentsMutex, targetCompanyId, documents, api, token, companyId, message, error,
            loadingMoreDocuments,
        )
    }
}

private fun requestStandaloneRevision(
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData>,
    lastSavedData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    standaloneRevisionId: MutableState<Long?>,
    document: DecaDocument,
) {
    // Same data checks as rectifyDocument before a circuit is revised.
    if (
        busy.value ||
        databaseReadyCompanyId.longValue != companyId.value ||
        snapshotConflict.value ||
        opsData.value != lastSavedData.value
    ) {
        showMessage(
            message,
            error,
            "Guarda o recarga la operativa antes de rectificar el " +
                "circuito.",
            true,
        )
    } else {
        // Only the document id is recorded here: the launcher opens on it.
        standaloneRevisionId.value = document.id
    }
}

fun revisionServiceLink(
    documentId: Long,
    replacesById: Map<Long, Long>,
    linkedDocumentIds: Set<Long>
): RevisionServiceLink {
    // A non-positive id is UNKNOWN.
    if (documentId <= 0L) return RevisionServiceLink.UNKNOWN

    // Visited ids detect cycles.
    val seen = linkedSetOf<Long>()
    var current = documentId
    var hops = 0

    // At most 1 000 steps. Example: 30 replaces 20, 20 replaces 0, linked {20}: 30 leads to 20,
    // which is linked, so LINKED; with no linked ids the walk reaches 0 and gives UNLINKED.
    while (current > 0L && hops++ < 1_000) {
        if (!seen.add(current)) return RevisionServiceLink.UNKNOWN
        if (current in linkedDocumentIds) return RevisionServiceLink.LINKED

        // A missing entry (sheet not loaded) gives UNKNOWN.
        val previous = replacesById[current] ?: return RevisionServiceLink.UNKNOWN
        // Reached the first version without a link.
        if (previous <= 0L) return RevisionServiceLink.UNLINKED
        current = previous
    }

    // Too many hops.
    return RevisionServiceLink.UNKNOWN
}

fun serviceFormMatchesRequest(
    service: PassengerService,
    request: CreateDocumentRequest,
    revision: DecaDocument?
): Boolean {
    // Stops count only for the two service types the form lets them be entered for.
    val stopsLabel = service.intermediateStops
        .trim()
        .takeIf { service.serviceType in setOf("discrecional", "turistico") }
        .orEmpty()
    // Two detail texts are accepted: decaDetailText, or the service details plus a line of stops,
    // which is how the form appends them.
    val detailsWithStops = if (stopsLabel.isEmpty()) service.decaDetailText() else listOf(
        service.details.trim(),
        "Paradas intermedias: $stopsLabel"
    ).filter(String::isNotBlank).joinToString("\n")
    // teamDriving comes from the request, else the revision, else false; off means secondary 0.
    // Example: request null, revision true, secondary from revision 12 gives 12.
    val requestedSecondaryDriver = (request.teamDriving ?: revision?.teamDriving ?: false)
        .let { if (it) request.secondaryDriverMembershipId ?: revision?.secondaryDriverMembershipId else 0L }
        ?: 0L

    // Plate and tax id compare case-insensitively; the other fields exactly, after trimming.
    return request.replacesDocumentId == service.decaDocumentId &&
        request.driverMembershipId == service.driverMembershipId &&
        request.matricula.trim().equals(service.vehiclePlate.trim(), ignoreCase = true) &&
        request.fechaServicio.trim() == service.date.trim() &&
        request.empresaContratante.trim() == service.clientName.trim() &&
        request.cifContratante.trim().equals(service.clientTaxId.trim(), ignoreCase = true) &&
        request.origen.trim() == service.origin.trim() &&
        request.destino.trim() == service.destination.trim() &&
        request.tipoServicio.trim() == service.serviceType.trim() &&
        request.detalleServicio.trim() in setOf(service.decaDetailText().trim(), detailsWithStops.trim()) &&
        (request.teamDriving ?: revision?.teamDriving ?: false) == service.teamDriving &&
        requestedSecondaryDriver == if (service.teamDriving) service.secondaryDriverMembershipId else 0L
}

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
    // key resets every remembered field whenever formKey changes.
    key(formKey) {
        // Driver from the draft when positive, else the company default.
        var driverId by remember {
            mutableStateOf(draft?.companyMembershipId?.takeIf { it > 0L } ?: company.defaults.driverMembershipId)
        }
        var teamDriving by remember { mutableStateOf(draft?.teamDriving ?: false) }
        var secondaryDriverId by remember { mutableLongStateOf(draft?.secondaryDriverMembershipId ?: 0L) }
        var matricula by remember { mutableStateOf(draft?.matricula ?: company.defaults.matricula) }
        // A new form, or one repeating a saved sheet (non-negative id), starts dated today; a
        // revision or a draft from a service (negative id from toDecaDraft) keeps its date.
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
        // Stops always start empty.
        var paradas by remember { mutableStateOf("") }
        // Intermediate stops belong only to discrecional and turístico services.
        val stopsAllowed = tipo in setOf("discrecional", "turistico")
        var reason by remember { mutableStateOf(initialReason) }
        // Canarias data from the revision first, then from the draft.
        val originalCanarias = revision?.canarias ?: draft?.canarias
        // The Canarias section is on when data exists or the caller forces it.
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
        // A revised sheet that had Canarias data cannot change it.
        val canariasLocked = revision?.canarias != null
        val activeDrivers = drivers.filter { it.active }
        val selectedDriver = activeDrivers.firstOrNull { it.membershipId == driverId }
        val selectedSecondary = activeDrivers.firstOrNull { it.membershipId == secondaryDriverId }
        // An existing team is accepted unchanged while both drivers are still the revision's.
        val preserveExistingTeam =
            revision?.teamDriving == true &&
                teamDriving &&
                driverId == revision.companyMembershipId &&
                secondaryDriverId == revision.secondaryDriverMembershipId
        // A driver must be selected; a team also needs two distinct drivers, unless preserved.
        val assignmentValid =
            selectedDriver != null &&
                (!teamDriving || preserveExistingTeam || isDistinctDecaDriver(selectedDriver, selectedSecondary))
        // The warning candidate takes the form's date, plate and drivers over the linked service,
        // or over a new PassengerService with id Long.MIN_VALUE.
        val seventhDayWarning =
            planningData?.let { data ->
                val candidate =
                    (linkedService ?: PassengerService(Long.MIN_VALUE)).copy(
                        date = fecha,
                        vehiclePlate = matricula,
                        driverMembershipId = driverId,
                        teamDriving = teamDriving,
                        secondaryDriverMembershipId = secondaryDriverId,
                    )
                PassengerOpsStore.seventhPlanningDayWarning(data, candidate)
            }
        var selectedContractor by remember { mutableStateOf<SavedContractor?>(null) }
        var clientSearch by remember { mutableStateOf("") }
        var clientSearchActive by remember { mutableStateOf(false) }
        // Up to eight matches, case-insensitive over name, tax id and address; a blank query gives
        // none.
        val clientMatches =
            remember(savedContractors, clientSearch) {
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
        // First failing rule wins: disabled gives none; for a linked service, blank destination,
        // ill-formed times ('7:30' fails, '07:30' passes) or times differing from it; else the
        // Canarias data validates itself.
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
        // Destination may be blank only for a free-standing Canarias sheet with a flexible end; &&
        // binds tighter than ||.
        val destinationValid = destino.isNotBlank() || linkedService == null && canariasEnabled && canarias.endFlexible
        val inputError = decaDocumentInputError(matricula, fecha, contratante, cif, origen, destino, reason)
        // All rules must hold, plus a reason for a revision.
        val complete =
            inputError == null &&
                assignmentValid &&
                listOf(matricula, fecha, contratante, cif, origen, detalle).all { it.isNotBlank() } &&
                destinationValid &&
                canariasError == null &&
                (revision == null || reason.isNotBlank())

        Column(Modifier.fillMaxSize()) {
            ScrollablePage(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Scope for saving a plate, which suspends.
                val scope = rememberCoroutineScope()
                Text(
                    when {
                        // The title depends on revision, draft or new.
                        revision != null -> "Correccion de la hoja"
                        draft != null -> "Completar borrador"
                        else -> "Nueva hoja de viajeros"
                    },
                    color = Color.White,
                )
                onCloseForm?.let { close -> GhostButton("Cerrar formulario", onClick = close) }
                seventhDayWarning?.let { WarningLine(it) }
                // Only the company's owner changes who drives; the others see the assignment.
                CsvDropdown(
                    "Conductor",
                    selectedDriver?.driverName.orEmpty(),
                    activeDrivers.map { field(it.driverName, it.membershipId.toString()) },
                    enabled = !busy && company.isOwner,
                ) { value -> if (!busy) driverId = value.toLong() }
                // Only owners can change team driving.
                CsvToggle("Conduccion en equipo", "Dos conductores en el mismo servicio", teamDriving, enabled = !busy && company.isOwner) {
                    teamDriving = it
                }
                if (teamDriving) {
                    // The first driver is left out of the second driver's list.
                    CsvDropdown(
                        "Segundo conductor",
                        selectedSecondary?.driverName.orEmpty(),
                        activeDrivers.filter { isDistinctDecaDriver(selectedDriver, it) }.map { field(it.driverName, it.membershipId.toString()) },
                        enabled = !busy && company.isOwner && selectedDriver != null,
                    ) { value -> if (!busy) secondaryDriverId = value.toLong() }
                    // Warns about identical drivers unless the revision's team is kept.
                    if (!preserveExistingTeam && selectedDriver != null && !isDistinctDecaDriver(selectedDriver, selectedSecondary)) {
                        WarningLine("El segundo conductor debe ser distinto del conductor principal.")
                    }
                }
                // Plates are upper-cased as typed.
                CsvTextField("Matricula", matricula, onChange = { matricula = it.uppercase() }, format = CsvFieldFormat.PLATE)
                if (savedVehicles.isNotEmpty()) {
                    CsvDropdown("Vehiculo guardado", matricula, savedVehicles.map { field(it.plate, it.plate) }) {
                        matricula = it
                    }
                }
                // Offered for a non-blank plate not yet saved; the plate returned by the callback
                // replaces the field.
                if (onRememberPlate != null && matricula.isNotBlank() && savedVehicles.none { it.plate == matricula }) {
                    GhostButton("Guardar matricula", onClick = {
                        scope.launch { matricula = onRememberPlate(matricula) }
                    })
                }
                CsvTextField("Fecha servicio", fecha, onChange = { fecha = it }, format = CsvFieldFormat.DATE)
                if (savedContractors.isNotEmpty()) {
                    // Typing reopens the match list.
                    CsvTextField("Buscar cliente", clientSearch, onChange = {
                        clientSearch = it
                        clientSearchActive = true
                    })
                    if (clientSearchActive) {
                        // Picking fills contractor and tax id, then clears the search.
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
                val serviceTypes = listOf(
                    field("Discrecional", "discrecional"), field("Refuerzo regular", "refuerzo_regular"),
                    field("Colaboración regular especial", "colaboracion_regular_especial"), field("Turístico", "turistico"),
                )
                CsvDropdown("Naturaleza del servicio", serviceTypes.firstOrNull { it.second == tipo }?.first ?: tipo, serviceTypes) { tipo = it }
                CsvTextField("Detalle del servicio", detalle, onChange = { detalle = it })
                // Stops field only for discrecional and turístico.
                if (stopsAllowed) CsvTextArea("Paradas", paradas, onChange = { paradas = it })
                // A revision needs a reason.
                if (revision != null) {
                    CsvTextArea("Motivo de la correccion", reason, onChange = { reason = it })
                }
                // The Canarias route-sheet data (contract, start, end, authorization, airport or port).
                CanariasForm(
                    enabled = canariasEnabled,
                    locked = canariasLocked,
                    busy = busy,
                    data = canarias,
                    onEnabledChange = { checked ->
                        fun today(canary: Boolean) = LocalDate.now(if (canary) ZoneId.of("Atlantic/Canary") else ZoneId.systemDefault()).toString()
                        // A new form whose date is still today's follows the switch to Canary time and back.
                        if (revision == null && draft == null && fecha == today(canariasEnabled)) fecha = today(checked)
                        canariasEnabled = checked
                    },
                    onChange = { canarias = it },
                    error = canariasError,
                    serviceDate = fecha,
                )
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 5.dp,
            ) {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    // First problem shown: terms, input error, Canarias error, driver.
                    val problem =
                        (if (!company.legalOk) "Acepta las condiciones vigentes desde Empresa y facturación." else null)
                            ?: inputError
                            ?: canariasError
                            ?: if (!assignmentValid) "Selecciona un conductor valido." else null
                    problem?.let { Text(it) }
                    if (revision != null) {
                        GhostButton("Cancelar correccion", onClick = onCancelRevision)
                    }
                    // Also needs accepted terms and an idle workspace.
                    Button(
                        enabled = complete && company.legalOk && !busy,
                        onClick = {
                            onSubmit(
                                CreateDocumentRequest(
                                    companyId = company.companyId,
                                    replacesDocumentId = revision?.id ?: 0L,
                                    driverMembershipId = driverId,
                                    teamDriving = teamDriving,
                                    secondaryDriverMembershipId = if (teamDriving || preserveExistingTeam) secondaryDriverId else 0L,
                                    matricula = matricula,
                                    fechaServicio = fecha,
                                    empresaContratante = contratante,
                                    cifContratante = cif,
                                    origen = origen,
                                    destino = destino,
                                    tipoServicio = tipo,
                                    // The request has no stops field: they go at the end of the
                                    // detail, as «Paradas intermedias: …».
                                    detalleServicio = if (paradas.isBlank() || !stopsAllowed) detalle else detalle.trim() + "\nParadas intermedias: " + paradas.trim(),
                                    modificationReason = reason,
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

// Unsaved DeCA draft prefilled from a passenger service.
internal fun PassengerService.toDecaDraft() = DecaDocument(
    -id.coerceAtLeast(1L),
    driverMembershipId,
    "",
    vehiclePlate, clientName, clientTaxId,
    origin, destination, date, driverName,
    serviceType, decaDetailText(),
    1, 0L, 0L, true, "",
    "", teamDriving, driverName,
    secondaryDriverName, secondaryDriverMembershipId)

internal fun exportQuote(
    company: CompanyAccess,
    token: String,
    session: SessionPayload,
    scope: CoroutineScope,
    quoteExportBusy: MutableState<Boolean>,
    quoteExportJob: MutableState<Job?>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    quoteServicesPreview: MutableState<List<PassengerService>>,
    quoteProfilePreview: MutableState<PassengerBillingProfile>,
    quoteCustomerPreview: MutableState<PassengerClient?>,
    quoteExportError: MutableState<String?>,
    api: DecaApiClient,
    quotePreview: MutableState<PassengerService?>,
    quoteDelivery: MutableState<QuoteDeliveryPreview?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    service: PassengerService,
    options: PassengerQuoteOptions
) {
    // One export at a time.
    if (quoteExportBusy.value || quoteExportJob.value?.isActive == true) return
    val exportCompany = company
    val exportToken = token
    // Identity for this export; it must match the workspace's current one.
    val quoteIdentity = Triple(exportCompany.companyId, session.account.id, exportToken)
    // Only export for the company, account and token currently shown.
    if (quoteIdentity != currentQuoteIdentity.value) return
    // Copies of inputs, so edits during the export do not change it.
    val snapshotService = service.copy()
    val snapshotServices = quoteServicesPreview.value.toList()
    val snapshotProfile = quoteProfilePreview.value.copy()
    val snapshotClient = quoteCustomerPreview.value?.copy()
    quoteExportBusy.value = true
    quoteExportError.value = null
    // The job is stored so a second export is refused while it runs.
    quoteExportJob.value = scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                quoteExportWithLogo(snapshotService, snapshotServices, exportCompany, snapshotClient, snapshotProfile, options, api, exportToken)
            }
            // Discard the result if the workspace switched identity meanwhile.
            if (quoteIdentity != currentQuoteIdentity.value) return@launch
            // Closes the preview and opens the delivery panel.
            quotePreview.value = null
            quoteDelivery.value = QuoteDeliveryPreview(
                snapshotService,
                result.first,
                snapshotClient?.email.orEmpty(),
                snapshotClient?.phone.orEmpty().ifBlank { snapshotService.contactPhone },
                exportCompany.legalName,
                snapshotServices
            )
            // A second result part is appended and marks the message as an error.
            val saved = "Presupuesto PDF guardado en Descargas: ${result.first.name}. Listo para revisar y adjuntar al cliente."
            showMessage(
                message,
                error,
                listOfNotNull(saved, result.second).joinToString(separator = " "),
                result.second != null
            )
        } catch (failure: CancellationException) {
            // Cancellation is rethrown, not reported.
            throw failure
        } catch (failure: Exception) {
            // Errors are shown only for the same identity.
            if (quoteIdentity == currentQuoteIdentity.value) {
                quoteExportError.value = failure.message ?: "No se pudo crear el presupuesto PDF. Revisa los datos y vuelve a intentarlo."
            }
        } finally {
            // Flags are cleared whatever the outcome.
            quoteExportBusy.value = false
            quoteExportJob.value = null
        }
    }
}
