/*
 * Renders a card form for planning one vehicle task for a company and turns its input into a JSON
 * create request. The form values sit in saveable state, so they survive activity recreation. A
 * request key is chosen once per company, and a stored pending create request is reused when it
 * fits. Pressing the button either validates the form and passes the payload to onSave, or calls
 * onRetry while a request is pending. The driver and vehicle pickers are read-only fields that
 * open separate dropdown menus, and the list of existing tasks drives a same-date warning that
 * does not block sending.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerVehicle
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONObject

/**
 * When writable is false or pending is true, the checkbox and both pickers are disabled. The
 * button's enabled state and label also depend on these two flags.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun VehicleTaskEditor(
    companyId:Long,
    existing:List<VehicleTask>,
    drivers:List<DriverAccess>,
    vehicles:List<PassengerVehicle>,
    pending:Boolean,
    writable:Boolean,
    onSave:(JSONObject)->Unit,
    onRetry:()->Unit
){
    // Every field uses rememberSaveable, so partly typed values outlive rotation and process
    // recreation.
    var kind by rememberSaveable{mutableStateOf("company_vehicle")}
    var date by rememberSaveable{mutableStateOf(systemTodayIso())}
    var start by rememberSaveable{mutableStateOf("")}
    var hasAppointment by rememberSaveable{mutableStateOf(false)}
    var appointment by rememberSaveable{mutableStateOf("")}
    var origin by rememberSaveable{mutableStateOf("")}
    var destination by rememberSaveable{mutableStateOf("")}
    // Zero means no driver has been picked yet; validation rejects any value of zero or less.
    var driver by rememberSaveable{mutableStateOf(0L)}
    var plate by rememberSaveable{mutableStateOf("")}
    var notes by rememberSaveable{mutableStateOf("")}
    // An empty string means no error. Any other text marks both picker fields as errors and shows
    // under them.
    var error by rememberSaveable{mutableStateOf("")}
    // The LinkedHashMap keeps the enum declaration order, so the chips appear in that order.
    val kinds=VehicleTaskMutationMode.entries.associateTo(LinkedHashMap()){it.slug to it.label()}
    val keyId="vt:$companyId"
    // Keyed on companyId, the id is kept across recompositions and restores and changes only when
    // the company changes. A stored pending request is reused only if it is a vehicle-task create
    // and its candidate fits this company. Otherwise a new key is seeded from the company and
    // keyId, and the next retry sends the same key.
    val requestKey=rememberSaveable(companyId,stateSaver=PendingRequestSaver){pendingRequest(keyId)?.takeIf{it.method==PostMethod.CREATE_VEHICLE_TASK&&candidateCompatible(it.candidate,companyId=companyId)}?:PendingRequest(vehicleTaskRequestSeed(companyId,keyId),currentCatalogVersion(),null)}.id
    val cleanDate=date.trim()
    // This only controls whether the button is enabled. The start time is checked when the button
    // is pressed.
    val dateValid=runCatching{LocalDate.parse(cleanDate)}.isSuccess
    val selectedDriver=drivers.firstOrNull{it.membershipId==driver}
    // This matches the trimmed plate against each task's vehicle ids on the same date. A hit only
    // shows the warning and does not stop submission.
    val pendingTask=existing.any{it.dateIso==cleanDate&&it.vehicleIds.any(plate.trim()::equals)}
    // Validates the form; shows the first problem found or sends the create request.
    val submit={
        if(pending)onRetry() else{
            // Only the first failing rule is reported. For example, a bad date together with an
            // empty origin shows only the date message.
            val problem=when{
                !runCatching{
                    LocalDate.parse(cleanDate)
                    // LocalTime.parse expects ISO form, so "08:30" passes but "8:30" fails because
                    // the hour needs two digits.
                    LocalTime.parse(start)
                }.isSuccess->"Revisa la fecha y la hora de salida."
                // The appointment time is checked only while the box is ticked, so a stale typed
                // value is ignored otherwise.
                hasAppointment&&runCatching{LocalTime.parse(appointment)}.isFailure->"Revisa la hora de la cita."
                origin.isBlank()||destination.isBlank()->"Indica el origen y el destino del encargo."
                // The picked driver must still be in the current drivers list. The plate is
                // compared untrimmed, which matches because it is only set from the vehicle menu.
                driver<=0||selectedDriver==null||plate.isBlank()||vehicles.none{it.plate==plate}->"Selecciona conductor y vehículo."
                // Lengths are measured after trimming. A 251-character origin fails, but 250
                // characters plus surrounding spaces passes.
                origin.trim().length>250||destination.trim().length>250||notes.trim().length>2000->"Reduce el texto: origen y destino admiten 250 caracteres y las notas 2000."
                else->null
            }
            // The error text feeds the supporting line of both dropdown fields. In the payload,
            // origin, destination, notes and date are trimmed, while start and plate go as typed.
            // appointment_time is an empty string when the box is unchecked, even if a time was
            // typed earlier.
            error=problem.orEmpty()
            // driver_membership_id is sent as the Long membership id, and request_key is the
            // remembered id chosen above.
            if(problem==null)onSave(JSONObject().put("action","create").put("request_key",requestKey).put("record",JSONObject().put("task_kind",kind).put("date",cleanDate).put("start_time",start).put("appointment_time",if(hasAppointment)appointment else "").put("origin",origin.trim()).put("destination",destination.trim()).put("driver_membership_id",driver).put("vehicle_plate",plate).put("notes",notes.trim())))
        }
    }
    Card(Modifier.fillMaxWidth(),shape=RoundedCornerShape(22.dp),colors=CardDefaults.cardColors(containerColor=Color(0xFF111827)),border=BorderStroke(1.dp,Color(0xFF334155))){Column(Modifier.padding(16.dp),verticalArrangement=Arrangement.spacedBy(10.dp)){
        // Read-only wins over pending, so a non-writable editor shows the read-only title even
        // while a request is pending.
        Text(when{!writable->"ENCARGOS CON PERMISO DE LECTURA";pending->"ENCARGO PENDIENTE";else->"PLANIFICAR ENCARGO"},color=Color.White,fontSize=24.sp,fontWeight=FontWeight.Black)
        Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){kinds.keys.forEach{value->VehicleChip(kinds[value]?:"",kind==value,{kind=value})}}
        Field("Fecha",date,{date=it},keyboard=KeyboardType.Uri)
        Field("Hora de salida",start,{start=it},keyboard=KeyboardType.Uri)
        // The row is dimmed to 0.72 alpha under the same condition that disables the checkbox. The
        // semantics give the checkbox its own accessible label.
        Row(Modifier.fillMaxWidth().graphicsLayer{alpha=if(writable&&!pending)1f else .72f}.padding(vertical=6.dp),verticalAlignment=Alignment.CenterVertically){Checkbox(checked=hasAppointment,enabled=writable&&!pending,onCheckedChange={hasAppointment=it},modifier=Modifier.semantics{role=Role.Checkbox;contentDescription="Tengo hora de cita"}.minimumInteractiveComponentSize());Text("Tengo hora de cita",color=Color.White,fontSize=14.sp,fontWeight=FontWeight.SemiBold)}
        // Hiding the field keeps its value in state, so re-ticking the box brings back the earlier
        // time.
        if(hasAppointment)Field("Hora de cita",appointment,{appointment=it},keyboard=KeyboardType.Uri)
        Field("Origen",origin,{origin=it})
        Field("Destino",destination,{destination=it})
        var driverOpen by rememberSaveable{mutableStateOf(false)}
        // The box is never expanded and ignores expand changes. The menu below is opened by the
        // field's clickable modifier instead.
        ExposedDropdownMenuBox(expanded=false,onExpandedChange={},modifier=Modifier.fillMaxWidth()){
            // The displayed name comes from the drivers list, so an id missing from that list
            // shows an empty field. The supporting line shows the no-drivers message first and the
            // validation error only if drivers exist.
            OutlinedTextField(value=selectedDriver?.driverName.orEmpty(),onValueChange={},readOnly=true,enabled=writable&&!pending&&drivers.isNotEmpty(),label={Text("Conductor")},supportingText={Text(if(drivers.isEmpty())"No hay conductores activos." else error.takeIf(String::isNotBlank)?:"")},isError=error.isNotBlank(),trailingIcon={Icon(Icons.Default.ArrowDropDown,null,Modifier.semantics{contentDescription="Desplegar conductores del encargo"})},modifier=Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth().exposedDropdownSize(matchTextFieldWidth=true).semantics{contentDescription="Conductor del encargo"}.clickable{if(writable&&!pending&&drivers.isNotEmpty())driverOpen=true})
        }
        // Items are at least 260dp wide and scroll beyond 360dp of height. Picking one stores its
        // membership id and closes the menu, and the check icon marks the current choice.
        DropdownMenu(driverOpen,{driverOpen=false},modifier=Modifier.requiredWidthIn(min=260.dp).heightIn(max=360.dp),scrollState=rememberScrollState()){drivers.forEach{access->DropdownMenuItem(text={Text(access.driverName,maxLines=2,overflow=TextOverflow.Ellipsis)},onClick={driver=access.membershipId;driverOpen=false},modifier=Modifier.semantics{role=Role.Button;contentDescription="Elegir conductor ${access.driverName}"},trailingIcon={if(driver==access.membershipId)Icon(Icons.Default.Check,null)})}}
        var vehicleOpen by rememberSaveable{mutableStateOf(false)}
        ExposedDropdownMenuBox(expanded=false,onExpandedChange={},modifier=Modifier.fillMaxWidth()){
            // The field shows "plate · internal name" only while the chosen plate is still in
            // vehicles, and stays empty otherwise.
            OutlinedTextField(value=vehicles.firstOrNull{it.plate==plate}?.let{"${it.plate} · ${it.internalName}"}.orEmpty(),onValueChange={},readOnly=true,enabled=writable&&!pending&&vehicles.isNotEmpty(),label={Text("Vehículo")},supportingText={Text(if(vehicles.isEmpty())"No hay vehículos activos." else error.takeIf(String::isNotBlank)?:"")},isError=error.isNotBlank(),trailingIcon={Icon(Icons.Default.ArrowDropDown,null,Modifier.semantics{contentDescription="Desplegar vehículos del encargo"})},modifier=Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth().exposedDropdownSize(matchTextFieldWidth=true).semantics{contentDescription="Vehículo del encargo"}.clickable{if(writable&&!pending&&vehicles.isNotEmpty())vehicleOpen=true})
        }
        // Picking an item stores the vehicle's exact plate, which is the value that validation and
        // the payload use.
        DropdownMenu(vehicleOpen,{vehicleOpen=false},modifier=Modifier.requiredWidthIn(min=260.dp).heightIn(max=360.dp),scrollState=rememberScrollState()){vehicles.forEach{vehicle->DropdownMenuItem(text={Text("${vehicle.plate} · ${vehicle.internalName}",maxLines=2,overflow=TextOverflow.Ellipsis)},onClick={plate=vehicle.plate;vehicleOpen=false},modifier=Modifier.semantics{role=Role.Button;contentDescription="Elegir vehículo ${vehicle.plate} · ${vehicle.internalName}"},trailingIcon={if(plate==vehicle.plate)Icon(Icons.Default.Check,null)})}}
        Field("Observaciones",notes,{notes=it})
        // Each existing task is shown as formatted date, start–end and its vehicle ids, all joined
        // with " · " into one line.
        if(existing.isNotEmpty()){Text("Encargos registrados: ${existing.joinToString(" · "){"${systemFormatIsoDate(it.dateIso)} ${it.start}–${it.end} ${it.vehicleIds.joinToString()}"}}",color=Color(0xFF94A3B8),fontSize=11.sp,fontWeight=FontWeight.Bold)}
        if(pendingTask)Text("Aviso: ya hay un encargo del mismo vehículo en esa fecha. Comprueba solapes antes de sincronizar.",color=Color(0xFFFBBF24),fontSize=11.sp,fontWeight=FontWeight.Bold)
        // The in-progress label sits to the left of the button only while a request is pending.
        Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.End,verticalAlignment=Alignment.CenterVertically){if(pending)Text("ENCUENTRO EN CURSO",color=Color(0xFFFBBF24),fontSize=11.sp,fontWeight=FontWeight.Black)
            // While pending, the button stays usable even with an invalid date because it retries
            // instead of validating. Either way it needs write access and at least one driver and
            // one vehicle. The pending label reads "ENVIANDO" or "SIN CONTROL" depending on
            // FullControl.isActiveNow().
            Button(submit,enabled=writable&&drivers.isNotEmpty()&&vehicles.isNotEmpty()&&(pending||dateValid),modifier=Modifier.padding(start=8.dp).semantics{contentDescription=if(pending)"Reintentar alta de encargo" else "Crear encargo de vehículo"},colors=ButtonDefaults.buttonColors(containerColor=Cyan,contentColor=Color(0xFF020617),disabledContainerColor=Color(0xFF334155),disabledContentColor=Color(0xFF94A3B8))){Text(when{pending&&FullControl.isActiveNow()->"ENVIANDO";pending->"SIN CONTROL";else->"CREAR ENCARGO"},fontWeight=FontWeight.Black)}}
    }}
}
