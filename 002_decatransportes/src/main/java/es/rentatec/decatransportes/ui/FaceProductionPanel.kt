/*
 * Shows whether a public-recipient invoice already has a FACe attempt and, when none does or
 * another device holds a reservation, lets the user pick the company certificate and send it. The
 * panel draws nothing unless FaceProductionTrust allows sending and holds a verified fingerprint,
 * which it hands to every status refresh and to the send. Its state is keyed on company and
 * invoice, and the status string read back from the server decides which notice, re-query button
 * and send form appear. The refresh function reloads that state on the IO dispatcher and turns any
 * stored FACe response into a line of text.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontWeight
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.FaceProductionTrust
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

/**
 * Direct sending to FACe for a public recipient, outside the fiscal test installation, and only
 * while FaceProductionTrust holds a verified FACe certificate: FACe's response is accepted only
 * when signed with it. The state of the attempt is kept on the server (face_submissions.php).
 */
@Composable
fun FaceProductionPanel(
    companyId: Long,
    invoice: PassengerInvoice,
    archive: InvoiceElectronicArchive,
    signedAvailable: Boolean,
    filePicker: (ElectronicInvoiceFileKind, String) -> File?,
) {
    // Returns before any state is created, so in the fiscal test installation, or for a recipient
    // that canSend rejects, the panel adds nothing to the screen.
    if (!FaceProductionTrust.canSend(FiscalTestRuntime.enabled, invoice.recipientType)) return
    // Without a verified fingerprint there is nothing to check FACe's reply against, so the panel
    // is not shown either.
    val trusted = FaceProductionTrust.verifiedFingerprint ?: return
    val scope = rememberCoroutineScope()
    val service = remember(archive) { FaceSubmissionService(DecaApiClient(), archive) }
    val token = SessionStore.token(ProductModule.VIAJEROS)
    // Every holder below is keyed on company and invoice, so opening another invoice starts again
    // at «loading» with no certificate, password or authorization carried over.
    val status = remember(companyId, invoice.id) { mutableStateOf("loading") }
    val message = remember(companyId, invoice.id) { mutableStateOf("") }
    val verifiedResponse = remember(companyId, invoice.id) { mutableStateOf("") }
    val busy = remember(companyId, invoice.id) { mutableStateOf(false) }
    val certificate = remember(companyId, invoice.id) { mutableStateOf<File?>(null) }
    val password = remember(companyId, invoice.id) { mutableStateOf("") }
    val alias = remember(companyId, invoice.id) { mutableStateOf("") }
    val authorized = remember(companyId, invoice.id) { mutableStateOf(false) }

    // Reruns when the session token changes; with no token the state becomes «unavailable» without
    // asking the server.
    LaunchedEffect(companyId, invoice.id, token) {
        if (token == null) status.value = "unavailable"
        else refreshFaceStatus(token, status, service, companyId, invoice, trusted, verifiedResponse, busy)
    }
    // Empties the typed password when the company or invoice changes or the panel leaves the
    // screen.
    DisposableEffect(companyId, invoice.id) { onDispose { password.value = "" } }

    HorizontalDivider()
    Text("Envío directo a FACe", fontWeight = FontWeight.SemiBold)
    Text(
        "Se firma la comunicación con el certificado de la empresa y solo se acepta la respuesta firmada por FACe.",
        style = MaterialTheme.typography.bodySmall,
    )
    // Only these five states have a notice; any other state string shows none.
    when (status.value) {
        "attempt_started" -> Text("Esta factura ya tiene un intento. Consulta la respuesta conservada; no vuelvas a enviarla.")
        "unavailable" -> Text("No se pudo consultar el estado del envío. No lo repitas hasta comprobarlo.")
        "reserved" -> Text("Otro equipo está preparando el envío. Si no lo inició, la reserva caduca.")
        "loading" -> Text("Comprobando el estado de la factura…")
        "not_started" -> Text("Aún no consta un intento de envío de esta factura.")
    }
    if (message.value.isNotBlank()) Text(message.value)
    if (verifiedResponse.value.isNotBlank()) Text(verifiedResponse.value)
    // Offered where a send may already exist or could not be checked; busy is set before the
    // launch so the button is disabled at once.
    if (token != null && status.value in setOf("attempt_started", "reserved", "unavailable")) {
        TextButton(enabled = !busy.value, onClick = {
            busy.value = true
            scope.launch { refreshFaceStatus(token, status, service, companyId, invoice, trusted, verifiedResponse, busy) }
        }) { Text("Volver a consultar") }
    }
    // The send form appears for «not_started» and also for «reserved», so a reserved invoice shows
    // both the re-query button and the form.
    if (status.value in setOf("not_started", "reserved")) {
        FaceCertificateFields(
            certificate, password, alias, authorized, busy.value, "Seleccionar certificado de la empresa",
            "Confirmo que puedo presentar esta factura en nombre de ${invoice.issuerName}.",
        ) {
            // The picker runs on the IO dispatcher; a newly chosen certificate clears the password
            // and the authorization tick, so both must be given again.
            scope.launch {
                certificate.value = withContext(Dispatchers.IO) { filePicker(ElectronicInvoiceFileKind.CERTIFICATE, "") }
                password.value = ""
                authorized.value = false
            }
        }
        // Sending needs a signed file, a certificate, the tick, a session and no work in progress;
        // the click copies the password into a char array and empties the field before launching.
        Button(
            enabled = signedAvailable && certificate.value != null && authorized.value && token != null && !busy.value,
            onClick = {
                val current = certificate.value ?: return@Button
                val session = token ?: return@Button
                val secret = password.value.toCharArray()
                password.value = ""
                busy.value = true
                message.value = ""
                scope.launch {
                    submitFaceInvoice(
                        secret, service, session, companyId, invoice, current, trusted, alias, message, session,
                        status, verifiedResponse, busy,
                    )
                }
            },
        ) { Text("Enviar a FACe") }
    }
}

/** Reloads the server's state of the attempt and checks a stored FACe response against the pin. */
internal suspend fun refresh(
    token: String,
    statusState: MutableState<String>,
    service: FaceSubmissionService,
    companyId: Long,
    invoice: PassengerInvoice,
    trusted: String,
    verifiedResponseState: MutableState<String>,
) {
    // Both server steps run on the IO dispatcher; the stored response is verified only when the
    // recovered guard has one, and runCatching keeps a failed check as a Result instead of
    // throwing.
    val (guard, verified) = withContext(Dispatchers.IO) {
        val guard = service.recoverPending(token, companyId, invoice)
        guard to guard.response?.let {
            runCatching {
                service.verifyStoredResponse(companyId, invoice, guard, FaceSoapRequest.Environment.PRODUCTION, trusted)
            }
        }
    }
    statusState.value = guard.state
    // No stored response gives an empty line, a verified one gives its status name and
    // registration, and one that failed verification gives a warning not to repeat the send.
    verifiedResponseState.value = when {
        verified == null -> ""
        verified.isSuccess -> verified.getOrThrow().let { "FACe: ${it.statusName()} · Registro ${it.registration()}" }
        else -> "Hay una respuesta guardada que no se ha podido verificar. Consulta FACe antes de repetir."
    }
}
