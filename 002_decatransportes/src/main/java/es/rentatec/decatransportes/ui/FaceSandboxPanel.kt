/*
 * Shows a FACe test-environment sending panel for a public-recipient passenger invoice. The user
 * picks a certificate, types its password and an optional alias, confirms, and submits through
 * FaceSubmissionService. The local refresh function reads the submission guard off the main
 * thread, checks any stored response, and writes the guard state and a summary into Compose state
 * keyed by company and invoice. That status string decides what appears: a re-query button for
 * attempt_started, reserved or unavailable, and the certificate fields with a submit button for
 * not_started or reserved. FaceCertificateFields draws the input fields over MutableState owned by
 * the caller.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.FaceSubmissionService
import es.rentatec.decatransportes.face.FaceSoapRequest
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.FiscalTestRuntime
import es.rentatec.decatransportes.util.InvoiceElectronicArchive
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SessionStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun FaceSandboxPanel(
    companyId: Long,
    invoice: PassengerInvoice,
    archive: InvoiceElectronicArchive,
    signedAvailable: Boolean,
    filePicker: (ElectronicInvoiceFileKind, String) -> File?,
) {
    // Returns before any remember call, so nothing is drawn when the fiscal test runtime is off or
    // the recipient type is anything other than exactly "public".
    if (!FiscalTestRuntime.enabled || invoice.recipientType != "public") return
    val scope = rememberCoroutineScope()
    val api = remember { DecaApiClient() }
    val service = remember(archive) { FaceSubmissionService(api, archive) }
    // Read again on every recomposition rather than remembered; a null token makes refresh report
    // "unavailable" and keeps the submit button disabled.
    val token = SessionStore.token(ProductModule.VIAJEROS)
    // Every piece of state is keyed on companyId and invoice.id, so switching invoice resets
    // status to "loading" and drops the chosen certificate, password, alias and confirmation.
    val status = remember(companyId, invoice.id) { mutableStateOf("loading") }
    val message = remember(companyId, invoice.id) { mutableStateOf("") }
    val verifiedResponse = remember(companyId, invoice.id) { mutableStateOf("") }
    val busy = remember(companyId, invoice.id) { mutableStateOf(false) }
    val certificate = remember(companyId, invoice.id) { mutableStateOf<File?>(null) }
    val password = remember(companyId, invoice.id) { mutableStateOf("") }
    val alias = remember(companyId, invoice.id) { mutableStateOf("") }
    val authorized = remember(companyId, invoice.id) { mutableStateOf(false) }

    // Reloads the submission guard and verifies any stored signed response.
    suspend fun refresh() {
        if (token == null) {
            status.value = "unavailable"
            return
        }
        // All service calls run on Dispatchers.IO and come back as one Triple, so the state writes
        // below happen after withContext returns on the caller's dispatcher.
        val (guard, verified, fault) = withContext(Dispatchers.IO) {
            val guard = service.recoverPending(token, companyId, invoice)
            val pin = "ea40480883fcf914d7e67e9ec3c60275ab9ee0e437472248e5ec37afa9444334"
            // The stored response is checked only when the guard holds one; runCatching turns any
            // thrown error into null, so a response that cannot be checked does not abort refresh.
            val verified = guard.response?.let {
                runCatching {
                    service.verifyStoredResponse(
                        companyId,
                        invoice,
                        guard,
                        FaceSoapRequest.Environment.TEST,
                        pin,
                    )
                }.getOrNull()
            }
            // The fault check runs only when a response exists but the regular check returned
            // null. For example, a stored response whose verifyStoredResponse call throws yields
            // verified null, then this tries verifyStoredTestFault with the same pin.
            val fault = if (guard.response != null && verified == null) {
                runCatching {
                    service.verifyStoredTestFault(companyId, invoice, guard, pin)
                }.getOrNull()
            } else null
            Triple(guard, verified, fault)
        }
        status.value = guard.state
        // Picks one summary in priority order: the registered response, then the signed test
        // fault, then a warning about an unchecked stored response, otherwise empty.
        verifiedResponse.value = when {
            verified != null ->
                "FACe de pruebas: ${verified.statusName()} · Registro ${verified.registration()}"
            fault != null ->
                "Respuesta firmada de pruebas: error ${fault.code()} · ${fault.message()}. " +
                    "No confirma el registro de la factura. No repitas el envío."
            guard.response != null ->
                "Hay una respuesta guardada que no se ha podido verificar. Consulta FACe antes de repetir."
            else -> ""
        }
    }

    // Runs refresh on entry and whenever company, invoice or token changes. Errors from
    // recoverPending are not wrapped in runCatching, so they land in this catch and mark the
    // status unavailable.
    LaunchedEffect(companyId, invoice.id, token) {
        try {
            refresh()
        } catch (e: Exception) {
            status.value = "unavailable"
        }
    }
    // Clears the typed password when the panel leaves the composition.
    DisposableEffect(companyId, invoice.id) {
        // Also runs when the company or invoice key changes, before the effect restarts for the
        // new invoice.
        onDispose {
            password.value = ""
        }
    }

    HorizontalDivider()
    Text("Envío a FACe de pruebas", fontWeight = FontWeight.SemiBold)
    Text(
        "Este envío usa el entorno aislado de pruebas y no presenta una factura real.",
        style = MaterialTheme.typography.bodySmall,
    )
    // Any other state string returned by the guard shows no status line.
    when (status.value) {
        "attempt_started" -> Text("Esta factura ya tiene un intento. Consulta la respuesta conservada; no vuelvas a enviarla.")
        "unavailable" -> Text("No se pudo consultar el estado del envío. No lo repitas hasta comprobarlo.")
        "reserved" -> Text("Otro equipo está preparando el envío. Si no lo inició, la reserva caduca.")
        "loading" -> Text("Comprobando el estado de la factura…")
        "not_started" -> Text("Aún no consta un intento de envío de esta factura.")
    }
    if (message.value.isNotBlank()) Text(message.value)
    if (verifiedResponse.value.isNotBlank()) Text(verifiedResponse.value)
    if (status.value in setOf("attempt_started", "reserved", "unavailable")) {
        // busy disables the button while the query runs. It is cleared afterwards in every case,
        // because refresh errors are caught.
        TextButton(enabled = !busy.value, onClick = {
            busy.value = true
            scope.launch {
                try {
                    refresh()
                } catch (e: Exception) {
                    status.value = "unavailable"
                }
                busy.value = false
            }
        }) { Text("Volver a consultar") }
    }

    if (status.value in setOf("not_started", "reserved")) {
        // Picking a certificate also clears the password and confirmation, so a different
        // certificate always needs its password and confirmation entered again.
        FaceCertificateFields(
            certificate, password, alias, authorized, busy.value, "Seleccionar certificado de pruebas",
            "Confirmo que es una factura y certificado de prueba.",
        ) {
            certificate.value = filePicker(ElectronicInvoiceFileKind.CERTIFICATE, "")
            password.value = ""
            authorized.value = false
        }
        // Submit needs signedAvailable, a certificate, the confirmation, a token and no running
        // operation. The click copies the password to a char array and empties the field before
        // launching, so the typed text is no longer held in Compose state during submission.
        Button(
            enabled = signedAvailable && certificate.value != null && authorized.value && token != null && !busy.value,
            onClick = {
                val current = certificate.value ?: return@Button
                val authToken = token ?: return@Button
                val passwordClone = password.value.toCharArray()
                password.value = ""
                busy.value = true
                message.value = ""
                scope.launch {
                    // Any error thrown by the submission becomes a failure result here instead of
                    // escaping the coroutine.
                    runCatching {
                        withContext(Dispatchers.IO) {
                            // A blank or whitespace-only alias is passed as null after trimming.
                            service.submit(
                                token = authToken,
                                companyId = companyId,
                                invoice = invoice,
                                certificate = current,
                                password = passwordClone,
                                alias = alias.value.trim().ifBlank { null },
                                environment = FaceSoapRequest.Environment.TEST,
                                trustedFaceFingerprint = "ea40480883fcf914d7e67e9ec3c60275ab9ee0e437472248e5ec37afa9444334",
                            )
                        }
                    }.onSuccess {
                        message.value = "Guardado en FACe de pruebas con registro ${it.registration()}. No vuelvas a enviarlo."
                    }.onFailure {
                        // Uses the exception's own message when present, otherwise a generic
                        // warning to check the status before continuing.
                        message.value = it.message ?: "No se pudo completar la prueba. Consulta su estado antes de continuar."
                    }
                    // busy is cleared before refresh. The following reload replaces the pre-submit
                    // status with whatever the guard reports after the attempt, and that decides
                    // whether the submit controls stay visible.
                    busy.value = false
                    try {
                        refresh()
                    } catch (e: Exception) {
                        status.value = "unavailable"
                    }
                }
            }
        ) { Text("Enviar a FACe de pruebas") }
    }
}

/** The certificate, its password and alias and the sender's confirmation of a FACe sending panel. */
@Composable
internal fun FaceCertificateFields(
    certificate: MutableState<File?>,
    password: MutableState<String>,
    alias: MutableState<String>,
    authorized: MutableState<Boolean>,
    busy: Boolean,
    chooseText: String,
    confirmText: String,
    onChooseCertificate: () -> Unit,
) {
    // Shows the chosen file's name once a certificate is set, otherwise the caller's prompt text.
    OutlinedButton(enabled = !busy, onClick = onChooseCertificate) { Text(certificate.value?.name ?: chooseText) }
    // Input is masked on screen and kept to one line; like every field here it is disabled while
    // busy.
    OutlinedTextField(
        value = password.value,
        onValueChange = { password.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text("Contraseña del certificado") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
    PremiumTextField(alias.value, { alias.value = it }, "Alias, solo si hay varias claves", Modifier.fillMaxWidth(), enabled = !busy)
    // The whole row toggles the confirmation. The Checkbox gets a null change handler, so clicks
    // are handled only by the row's selectable modifier.
    Row(Modifier.selectable(authorized.value, enabled = !busy) { authorized.value = !authorized.value }) {
        Checkbox(authorized.value, null, enabled = !busy)
        Text(confirmText, Modifier.padding(top = 10.dp))
    }
}
