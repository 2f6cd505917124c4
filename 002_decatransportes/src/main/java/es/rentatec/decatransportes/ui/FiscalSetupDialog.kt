/*
 * Lets a company owner activate VERI*FACTU, or replace its certificate, by choosing a .p12/.pfx
 * file, typing its password and ticking two confirmations. The current setup is loaded with
 * loadFiscalSetup on the IO dispatcher, and a submission goes through submitFiscalSetupResult the
 * same way. The helpers at the top gate the submit button and label the status. The form only
 * works after a successful load, because activate needs a non-null status. A shared alive flag and
 * a pending password array let disposal stop late coroutine results from writing state and zero a
 * password that is still being submitted.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.FiscalSetupAccess
import es.rentatec.decatransportes.api.FiscalSetupState
import es.rentatec.decatransportes.api.fiscalSetupFailure
import es.rentatec.decatransportes.model.CompanyAccess
import java.io.File
import java.util.concurrent.CancellationException
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns true only when every gate holds, and any single false disables the action. For example,
 * owner=true, busy=false and a state with canActivate and infrastructureReady set but
 * workerHealthy=false gives false. A null state also gives false, so nothing can be submitted
 * before the first load succeeds.
 */
internal fun fiscalSetupActionEnabled(
    owner: Boolean,
    busy: Boolean,
    state: FiscalSetupState?,
    fileSelected: Boolean,
    authority: Boolean,
    production: Boolean,
): Boolean =
    owner && !busy && state != null && state.canActivate &&
        state.infrastructureReady && state.workerHealthy && fileSelected &&
        authority && production

/**
 * Maps the raw state string to a Spanish label. "active" splits on workerHealthy, so an active
 * setup with an unhealthy worker reads "Activo · comunicación pendiente". Any string not listed,
 * including an unknown one, falls through to "Sin activar".
 */
internal fun fiscalSetupStatusLabel(state: FiscalSetupState): String =
    when (state.state) {
        "active" -> if (state.workerHealthy) "VERI*FACTU activo" else "Activo · comunicación pendiente"
        "certificate_expired" -> "Renueva tu certificado"
        "needs_server_setup" -> "Activación temporalmente no disponible"
        else -> "Sin activar"
    }

/**
 * Wrapping the content in key(companyId, access) throws away all remembered state when either
 * value changes. The typed password, chosen file, checkboxes and loaded status therefore never
 * carry over to another company. filePicker defaults to the Swing chooser below and can be
 * replaced by any function that returns a File or null.
 */
@Composable
fun FiscalSetupDialog(
    company: CompanyAccess,
    access: FiscalSetupAccess,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    onDocumentation: () -> Unit,
    filePicker: () -> File? = ::chooseFiscalSetupCertificate,
) {
    key(company.companyId, access) {
        FiscalSetupDialogContent(company, access, onDismiss, onChanged, onDocumentation, filePicker)
    }
}

@Composable
private fun FiscalSetupDialogContent(
    company: CompanyAccess,
    access: FiscalSetupAccess,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    onDocumentation: () -> Unit,
    filePicker: () -> File?,
) {
    // Owner rights need three things: the role string "owner", matching company ids, and an
    // issuerTaxId equal to the company tax id after trimming and uppercasing. A taxId of " ab1 "
    // is compared as "AB1".
    val owner = company.role == "owner" && access.companyId == company.companyId &&
        access.issuerTaxId == company.taxId.trim().uppercase()
    val scope = rememberCoroutineScope()
    // Kept as a MutableState holder rather than a delegated var, so coroutines and the onDispose
    // block read its current value through the captured object.
    val alive = remember { mutableStateOf(true) }
    var status by remember { mutableStateOf<FiscalSetupState?>(null) }
    var selectedFile by remember { mutableStateOf<File?>(null) }
    var loading by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf("") }
    // The password is read and cleared through .value, so activate and the dispose block can both
    // blank it.
    val password = remember { mutableStateOf("") }
    // Holds the char array of a submission in flight, so onDispose can zero it if the dialog goes
    // away mid-request.
    var pendingPassword by remember { mutableStateOf<CharArray?>(null) }
    var acknowledged by remember { mutableStateOf(false) }
    var productionConfirmed by remember { mutableStateOf(false) }
    var replacing by remember { mutableStateOf(false) }
    var success by remember { mutableStateOf("") }
    var helpVisible by remember { mutableStateOf(false) }
    // Incrementing this re-keys the LaunchedEffect below, which reloads the status.
    var refreshSignal by remember { mutableIntStateOf(0) }
    // The coroutine calls the latest onChanged, even if the caller passed a new lambda after
    // activate started.
    val changedAction by rememberUpdatedState(onChanged)
    // onDispose runs when access changes or the dialog leaves composition.
    DisposableEffect(access) {
        onDispose {
            // Stop late results from touching the dialog and wipe any password still in memory.
            alive.value = false
            pendingPassword?.fill('\u0000')
            pendingPassword = null
            password.value = ""
            selectedFile = null
            acknowledged = false
            productionConfirmed = false
        }
    }
    LaunchedEffect(access, refreshSignal) {
        // A non-owner gets the message and no load, so status stays null and the status card and
        // form never appear.
        if (!owner) {
            problem = "Solo el titular de esta empresa puede configurar su certificado."
            return@LaunchedEffect
        }
        loading = true; problem = ""
        try {
            val loaded = withContext(Dispatchers.IO) { loadFiscalSetup(access) }
            if (alive.value) {
                status = loaded
                // An expired certificate opens the replacement form straight away, without the
                // user pressing "Cambiar certificado".
                if (loaded.state == "certificate_expired") replacing = true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (alive.value) problem = fiscalSetupFailure(error)
        } finally {
            // loading only resets while the dialog is alive. After disposal, writes are skipped
            // entirely.
            if (alive.value) loading = false
        }
    }
    fun activate() {
        val current = status ?: return
        val credential = selectedFile ?: return
        // The same gate as the button is checked again here, with fileSelected fixed to true
        // because credential is already known to be non-null.
        if (!fiscalSetupActionEnabled(owner, loading, current, true, acknowledged, productionConfirmed)) return
        // The password is copied into a char array and the text field is emptied at once. From
        // then on the secret lives only in this array, which the finally block zeroes.
        val secret = password.value.toCharArray()
        pendingPassword = secret; password.value = ""; problem = ""; success = ""; loading = true
        scope.launch {
            try {
                // The status snapshot `current` is what gets submitted, even if a reload changes
                // status while the request runs.
                val updated =
                    withContext(Dispatchers.IO) {
                        submitFiscalSetupResult(
                            credential, company, access, current, secret)
                    }
                if (alive.value) {
                    status = updated; selectedFile = null; acknowledged = false
                    productionConfirmed = false; replacing = false
                    // The message follows the snapshot taken before submitting: hasActivation=true
                    // means this was a renewal, otherwise a first activation.
                    success = if (current.hasActivation)
                        "Certificado actualizado. Se conserva la misma instalación y el historial de facturas."
                        else "VERI*FACTU activado para esta empresa. Los registros se enviarán automáticamente al emitir tus facturas."
                    changedAction()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (alive.value) {
                    problem = fiscalSetupFailure(error)
                    // After a failure the file and both confirmations are cleared, and the
                    // password was already blanked, so a retry starts from scratch.
                    selectedFile = null; acknowledged = false; productionConfirmed = false
                }
            } finally {
                // The array is zeroed whatever the outcome. pendingPassword is only cleared if it
                // still refers to this exact array (an identity check).
                secret.fill('\u0000'); if (pendingPassword === secret) pendingPassword = null
                if (alive.value) loading = false
            }
        }
    }
    // The dialog height is capped at the viewport. The scroll area gets the viewport minus 190dp,
    // with a floor of 140dp: a 300dp viewport gives 110dp, which is raised to 140dp.
    val viewport = currentDialogViewport()
    // Dismissing by clicking outside or pressing back is ignored while a load or submit is
    // running.
    AlertDialog(onDismissRequest = { if (!loading) onDismiss() },
        modifier = Modifier.widthIn(max = 720.dp).heightIn(max = viewport.height),
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("VERI*FACTU · Tu certificado")
                Text("${company.legalName} · ${company.taxId}", style = MaterialTheme.typography.bodySmall)
            }
        },
        text = {
            DialogScrollArea(height = (viewport.height - 190.dp).coerceAtLeast(140.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Until the first load succeeds, status is null and this whole block renders nothing.
            status?.let { current ->
                Surface(shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(fiscalSetupStatusLabel(current), fontWeight = FontWeight.SemiBold)
                        current.certificate?.let {
                            Text(it.subject, style = MaterialTheme.typography.bodySmall)
                            Text("Válido hasta ${it.expiresOn}", style = MaterialTheme.typography.bodySmall)
                        }
                        if (current.hasActivation && !current.workerHealthy) {
                            Text("El servicio de comunicación no responde ahora. Las facturas ya emitidas conservan sus registros pendientes.",
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                if (!current.hasActivation) {
                    Text("Actívalo cuando tu empresa quiera utilizar VERI*FACTU. Al emitir una factura, " +
                        "RentaTec comunicará automáticamente su registro a la AEAT, también con el PC cerrado.",
                        style = MaterialTheme.typography.bodySmall)
                }
                // Once activated, the form stays hidden until the user asks to replace the
                // certificate or the certificate has expired.
                if (current.hasActivation && !replacing) {
                    OutlinedButton(onClick = { replacing = true }, enabled = !loading && owner) {
                        Text("Cambiar certificado")
                    }
                }
                val showForm = !current.hasActivation || replacing
                if (showForm) {
                    // Only a warning is shown here. The form stays visible, but the submit button
                    // stays disabled through fiscalSetupActionEnabled.
                    if (!current.infrastructureReady || !current.workerHealthy) {
                        Text("La activación o renovación no está disponible temporalmente. Puedes seguir usando " +
                            "el resto del panel y actualizar el estado más tarde.", color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    Text(if (current.hasActivation) "Selecciona el certificado nuevo de esta empresa"
                        else "Añade el certificado de tu empresa", fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedButton(onClick = {
                            if (!loading) {
                                problem = ""
                                // Any Throwable from the picker becomes a user message. Choosing a
                                // new file blanks the password, while cancelling (a null result)
                                // leaves everything as it was.
                                try {
                                    val file = filePicker()
                                    if (file != null) {
                                        selectedFile = file; password.value = ""
                                    }
                                } catch (_: Throwable) {
                                    problem = "No se pudo abrir el selector de archivos."
                                }
                            }
                        }, enabled = owner && !loading) { Text("Elegir archivo") }
                        Text(selectedFile?.name ?: "Ningún archivo seleccionado", modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // An edit that would make the password longer than 1024 characters is dropped
                    // entirely rather than truncated.
                    OutlinedTextField(value = password.value, onValueChange = {
                        if (it.length <= 1024) password.value = it
                    }, label = { Text("Contraseña del certificado") }, visualTransformation = PasswordVisualTransformation(),
                        singleLine = true, enabled = owner && !loading, modifier = Modifier.fillMaxWidth())
                    Text("El certificado se guarda cifrado para la comunicación automática de esta empresa. " +
                        "Su contraseña no se guarda en este PC.", style = MaterialTheme.typography.bodySmall)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(acknowledged, { acknowledged = it }, enabled = owner && !loading)
                        Text("Estoy autorizado a utilizar este certificado en nombre de ${company.legalName}.",
                            style = MaterialTheme.typography.bodySmall)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(productionConfirmed, { productionConfirmed = it }, enabled = owner && !loading)
                        Text(if (current.hasActivation) "Confirmo la renovación para continuar comunicando los registros a la AEAT."
                        else "Solicito activar VERI*FACTU y la comunicación automática de mis facturas a la AEAT.",
                            style = MaterialTheme.typography.bodySmall)
                    }
                    if (!current.hasActivation) {
                        Text("La activación se aplica a la empresa y a todos sus equipos. No se cambia de modalidad factura por factura.",
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // The enabled check uses the same helper as activate, so the button state and
                    // the guard inside activate agree.
                    Button(onClick = ::activate, enabled = fiscalSetupActionEnabled(
                        owner, loading, current, selectedFile != null, acknowledged, productionConfirmed),
                        modifier = Modifier.fillMaxWidth()) {
                        Text(if (current.hasActivation) "Guardar certificado nuevo" else "Activar VERI*FACTU")
                    }
                    if (current.hasActivation) {
                        // Leaves replace mode and discards the file, password and confirmations.
                        // The loaded status is kept.
                        TextButton(onClick = {
                            replacing = false
                            selectedFile = null; password.value = ""; acknowledged = false; productionConfirmed = false
                        }, enabled = !loading) { Text("No cambiarlo") }
                    }
                }
            }
            if (problem.isNotBlank()) Text(problem, color = MaterialTheme.colorScheme.error)
            if (success.isNotBlank()) Text(success, color = MaterialTheme.colorScheme.primary)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Triggers a reload and clears the form inputs. The success message and the
                // replacing flag are left as they are.
                TextButton(onClick = {
                    refreshSignal++; selectedFile = null; password.value = ""
                    acknowledged = false; productionConfirmed = false
                }, enabled = owner && !loading) { Text("Actualizar") }
                TextButton(onClick = onDocumentation, enabled = !loading) { Text("Documentación Facturae") }
            }
            TextButton(onClick = { helpVisible = !helpVisible }, enabled = !loading) {
                Text(if (helpVisible) "Ocultar ayuda" else "Certificados y Facturae")
            }
            if (helpVisible) {
                Text("Utiliza un certificado vigente de la empresa o de representante que la identifique. " +
                    "Si no corresponde a su NIF, no se activará. La validez del archivo no garantiza que la AEAT " +
                    "acepte cada registro: podrás consultar el resultado en su factura. Facturae se firma por " +
                    "separado desde el menú de una factura; puedes guardar el XML firmado para entregarlo al destinatario.",
                    style = MaterialTheme.typography.bodySmall)
            }
                }
            }
        },
        confirmButton = { TextButton(onDismiss, enabled = !loading) { Text("Cerrar") } },
    )
}

/**
 * Shows a modal Swing chooser restricted to .p12 and .pfx files, with the "all files" filter
 * switched off. Returns null when the user cancels.
 */
private fun chooseFiscalSetupCertificate(): File? {
    var selected: File? = null
    val selection: () -> Unit = {
        val chooser = JFileChooser().apply {
            dialogTitle = "Certificado de la empresa"
            fileFilter = FileNameExtensionFilter("Certificado digital (.p12, .pfx)", "p12", "pfx")
            isAcceptAllFileFilterUsed = false
        }
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) selected = chooser.selectedFile
    }
    // Swing dialogs must run on the event dispatch thread. From any other thread, invokeAndWait
    // blocks until the chooser closes, so `selected` is already set when it is returned.
    if (SwingUtilities.isEventDispatchThread()) selection() else SwingUtilities.invokeAndWait(selection)
    return selected
}
