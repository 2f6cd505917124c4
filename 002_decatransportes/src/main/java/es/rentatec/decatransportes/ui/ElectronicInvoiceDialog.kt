/*
 * Shows a dialog for one issued passenger invoice. The dialog loads the invoice's locally archived
 * unsigned file and archive status. From there the user can export the XML, the current or any
 * earlier signed version, or a full bundle, sign or re-sign with a certificate file, and record a
 * manual presentation receipt. ElectronicInvoiceDialog creates every piece of state as remembered
 * MutableState keyed by company and invoice id, and hands the same holders down to
 * ElectronicInvoiceDialogContent and the private helpers. Each button action goes through
 * electronicInvoiceOperation, which rejects clicks while busy and runs the work in the dialog's
 * coroutine scope. File choosing blocks on a Swing chooser shown on the event dispatch thread.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Help
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.ElectronicInvoiceArchiveStatus
import es.rentatec.decatransportes.util.ElectronicSignatureVersion
import es.rentatec.decatransportes.util.InvoiceElectronicArchive
import es.rentatec.decatransportes.util.ManualInvoicePresentation
import es.rentatec.decatransportes.util.isFiscalTestInvoice
import java.awt.Desktop
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.concurrent.CancellationException
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Day/month/year display pattern for the ISO dates this dialog shows. In this file it is only used
 * with format, never to parse.
 */
private val presentationDateFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT)

/**
 * Shows a Swing file chooser and returns the chosen file, or null when the user cancels. XML,
 * SIGNED and BUNDLE get a save dialog, and every other kind gets an open dialog. The suggested
 * name is preset as the selected file, so the certificate and receipt pickers, which pass an empty
 * string, start with no useful preselection. The call blocks until the user answers, which is why
 * every caller in this file runs it inside Dispatchers.IO.
 */
fun chooseElectronicInvoiceFile(
    kind: ElectronicInvoiceFileKind,
    suggested: String
): File? {
    // Membership in this set is the only thing that decides between a save dialog and an open
    // dialog.
    val save = kind in setOf(
        ElectronicInvoiceFileKind.XML,
        ElectronicInvoiceFileKind.SIGNED,
        ElectronicInvoiceFileKind.BUNDLE
    )
    // Assigned from inside the lambda, which may run on the event dispatch thread. invokeAndWait
    // returns only after the lambda has finished, so result is set before the return below.
    var result: File? = null
    // The chooser is built inside the lambda, so the Swing component is created on the same thread
    // that shows it.
    val choose = {
        val dialog = JFileChooser().apply {
            // The when is exhaustive over the kinds, so adding a new kind will not compile until
            // it gets a title here.
            dialogTitle = when (kind) {
                ElectronicInvoiceFileKind.XML -> "Guardar factura XML"
                ElectronicInvoiceFileKind.SIGNED -> "Guardar FacturaE firmada"
                ElectronicInvoiceFileKind.BUNDLE -> "Guardar paquete de factura"
                ElectronicInvoiceFileKind.RECEIPT -> "Seleccionar justificante de presentación"
                ElectronicInvoiceFileKind.VALIDATION_REPORT -> "Guardar informe"
                ElectronicInvoiceFileKind.CERTIFICATE -> "Seleccionar certificado"
            }
        }
        dialog.selectedFile = File(suggested)
        result = if (save) {
            dialog.selectedFile = File(suggested)
            val answer = dialog.showSaveDialog(null)
            if (answer == JFileChooser.APPROVE_OPTION) dialog.selectedFile else null
        } else {
            if (dialog.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) dialog.selectedFile else null
        }
    }
    // Swing dialogs must be shown on the event dispatch thread.
    if (SwingUtilities.isEventDispatchThread()) choose() else SwingUtilities.invokeAndWait(choose)
    // Null both for a cancelled chooser and for a closed window, since only APPROVE_OPTION yields
    // a file.
    return result
}

/**
 * Parses the typed presentation date as ISO text after trimming surrounding spaces. Blank or
 * malformed input gives null, which the form treats as an invalid date and which keeps the save
 * button disabled.
 */
private fun presentationDate(value: String): LocalDate? = runCatching {
    LocalDate.parse(value.trim())
}.getOrNull()

/**
 * Reformats a stored ISO date as day/month/year. Text that does not parse as an ISO date is
 * returned unchanged, so values kept in any other form still display instead of disappearing.
 */
private fun displayPresentationDate(value: String): String = runCatching {
    LocalDate.parse(value).format(presentationDateFormat)
}.getOrDefault(value)

/**
 * Collapsible help. A text button toggles a card with the numbered steps for preparing, signing
 * and sending an invoice, plus a backup note. The expanded flag is remembered only here, so it
 * starts collapsed each time this composable enters the composition.
 */
@Composable
fun MunicipalInvoiceHelp() {
    var expanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Zero horizontal padding keeps the icon and label aligned with the left edge of the
        // surrounding column.
        TextButton(
            onClick = { expanded = !expanded },
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp)
        ) {
            Icon(
                Icons.AutoMirrored.Outlined.Help,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(6.dp))
            Text("¿Cómo se crea una factura en FlotaApp?")
        }
        if (expanded) {
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    MunicipalInvoiceStep(
                        "1. Comprueba los servicios facturables",
                        "FlotaApp carga solamente los servicios que todavía no están facturados. Revisa las fechas y horas; después puedes quitar los servicios que no vayas a facturar."
                    )
                    MunicipalInvoiceStep(
                        "2. Genera la previsualización",
                        "Pulsa \"Generar previsualización\" y revisa el emisor, el número de factura y cada concepto. Si falta algún dato fiscal, FlotaApp mostrará el punto exacto para corregirlo antes de generar nada."
                    )
                    MunicipalInvoiceStep(
                        "3. Firma la factura",
                        "Cuando todo esté correcto, activa \"Firmar automáticamente al presentar\" y selecciona el certificado digital."
                    )
                    MunicipalInvoiceStep(
                        "4. Elige la cuenta de Simplifi@",
                        "Selecciona el perfil guardado; FlotaApp usará esa cuenta automáticamente. Si solo hay un perfil guardado, recuerda marcarlo como predeterminado en Ajustes. Si prefieres no usar credenciales guardadas, elige \"Introducir en esta factura\"."
                    )
                    MunicipalInvoiceStep(
                        "5. Envía la factura",
                        "Presiona \"Firmar y enviar\" para generarla, firmarla y enviarla a Simplifi@. Después recibirás su referencia y justificante de registro."
                    )
                    MunicipalInvoiceStep(
                        "Copia de seguridad",
                        "Al finalizar, FlotaApp guardará también una factura firmada (.xsig) en la ubicación elegida como copia de seguridad y para sus comprobaciones internas."
                    )
                }
            }
        }
    }
}

/**
 * Renders one help entry, a semibold title above a smaller explanation. It is used only by
 * MunicipalInvoiceHelp.
 */
@Composable
private fun MunicipalInvoiceStep(title: String, explanation: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            title,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold
        )
        Text(explanation, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Entry point for one invoice. archiveStore, filePicker and openOfficialPage have defaults so
 * callers can substitute them: the Swing chooser and the desktop browser are used when nothing is
 * passed. All state is created here and passed down, so the content composable and the operation
 * helpers read and write the same MutableState objects.
 */
@Composable
fun ElectronicInvoiceDialog(
    companyId: Long,
    invoice: PassengerInvoice,
    onDismiss: () -> Unit,
    archiveStore: InvoiceElectronicArchive? = null,
    filePicker: (mode: ElectronicInvoiceFileKind, suggestedName: String) -> File? = remember { ::chooseElectronicInvoiceFile },
    openOfficialPage: (URI) -> Unit = remember { { uri: URI -> openElectronicInvoiceLink(uri) } }
) {
    // This scope is tied to the dialog's composition. Operations launched in it are cancelled when
    // the dialog leaves, and electronicInvoiceOperation rethrows that cancellation instead of
    // reporting it.
    val scope = rememberCoroutineScope()
    // A new archive is created only when none is supplied. It is kept until the company or the
    // supplied store changes, and its identity is also a key of the load effect below.
    val archive = remember(companyId, archiveStore) {
        archiveStore ?: InvoiceElectronicArchive()
    }
    // Every state is keyed by company and invoice id, so showing another invoice resets all of
    // them. busy disables the action buttons and the confirm button, and it makes dismissal a
    // no-op while an operation runs.
    val busy = remember(companyId, invoice.id) { mutableStateOf(false) }
    // error and notice are shown as cards. An empty string means no card, and each new operation
    // clears both first.
    val error = remember(companyId, invoice.id) { mutableStateOf("") }
    val notice = remember(companyId, invoice.id) { mutableStateOf("") }
    // Unsigned file returned by the archive when the dialog loads. It stays null until the load
    // finishes, or for good if the load throws.
    val generated = remember(companyId, invoice.id) { mutableStateOf<File?>(null) }
    // Null until the first refresh completes. The checks below read it with != true or null-safe
    // calls, so a missing status means "not ready" rather than a review problem.
    val archiveStatus = remember(companyId, invoice.id) {
        mutableStateOf<ElectronicInvoiceArchiveStatus?>(null)
    }
    val certificate = remember(companyId, invoice.id) { mutableStateOf<File?>(null) }
    val password = remember(companyId, invoice.id) { mutableStateOf("") }
    val alias = remember(companyId, invoice.id) { mutableStateOf("") }
    val advanced = remember(companyId, invoice.id) { mutableStateOf(false) }
    val authorized = remember(companyId, invoice.id) { mutableStateOf(false) }
    // renewing switches the signing form into the re-sign flow. That flow also asks for a reason
    // and keeps the earlier signatures.
    val renewing = remember(companyId, invoice.id) { mutableStateOf(false) }
    val renewalReason = remember(companyId, invoice.id) { mutableStateOf("") }
    val signatureHistory = remember(companyId, invoice.id) { mutableStateOf(false) }
    val recordingPresentation = remember(companyId, invoice.id) { mutableStateOf(false) }
    val receipt = remember(companyId, invoice.id) { mutableStateOf<File?>(null) }
    val receiptReference = remember(companyId, invoice.id) { mutableStateOf("") }
    // Starts as today's date in Spain, written as ISO text so that presentationDate can parse it
    // without the user typing anything.
    val receiptDate = remember(companyId, invoice.id) {
        mutableStateOf(LocalDate.now(ZoneId.of("Europe/Madrid")).toString())
    }
    // Hash of the signature version that the receipt refers to. The receipt form enables saving
    // only when it equals the hash of one of the archived signatures.
    val receiptSignatureHash = remember(companyId, invoice.id) {
        mutableStateOf<String?>(null)
    }
    val receiptHistory = remember(companyId, invoice.id) { mutableStateOf(false) }

    // Test invoices get a PRUEBA- prefix on every suggested file name, and they also get different
    // guidance cards and validation links in the content.
    val isTestInvoice = isFiscalTestInvoice(invoice)
    val filePrefix = if (isTestInvoice) "PRUEBA-" else ""

    // Every character outside letters, digits, dot, underscore and hyphen becomes an underscore.
    // For example, invoice number A/12 becomes A_12, and for a test invoice the suggestion is
    // PRUEBA-A_12.
    val suggestedName = filePrefix + invoice.invoiceNumber.replace(Regex("[^A-Za-z0-9._-]"), "_")
    // Null while no status is loaded and also when the archive has no signature yet; the content
    // uses this to decide between first signing and renewal.
    val currentSignature = archiveStatus.value?.currentSignature
    val fileExists = generated.value != null
    // hasArchive is passed to the content as ready. It needs no operation running, a generated
    // file and a loaded status, and it gates every export and picker button.
    val hasArchive = !busy.value && fileExists && archiveStatus.value != null
    // Both review flags count as satisfied while the status is null, but hasArchive is already
    // false in that case, so signing stays disabled.
    val operationDateMatchesFile = archiveStatus.value?.operationDateMismatch != true
    val fiscalQrPresent = archiveStatus.value?.fiscalQrMissing != true
    // hasSigningArtifact is passed to the content as canSign. An archive whose operation date
    // mismatches or that lacks the fiscal QR can still be exported but cannot be signed.
    val hasSigningArtifact = hasArchive && operationDateMatchesFile && fiscalQrPresent

    // Loads the unsigned file and then the status, once per company, invoice and archive. It sets
    // busy directly rather than through electronicInvoiceOperation, so every button stays disabled
    // until both reads have finished.
    LaunchedEffect(companyId, invoice.id, archive) {
        busy.value = true
        try {
            val file = withContext(Dispatchers.IO) {
                archive.unsigned(companyId, invoice)
            }
            generated.value = file
            // Runs only after generated is set. If reading the status throws, the generated name
            // is still shown while hasArchive stays false, because the status remains null.
            refreshArchive(archive, companyId, invoice, archiveStatus)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The exception's own message is shown. The fixed text covers exceptions that carry no
            // message.
            error.value = e.message ?: "No se pudo comprobar el archivo local."
        } finally {
            busy.value = false
        }
    }

    // Keyed like the states, so switching to another invoice also clears the password typed for
    // the previous one.
    DisposableEffect(companyId, invoice.id) {
        // Drop the typed certificate password when the dialog leaves the composition.
        electronicInvoicePasswordEffect(password)
    }

    // Wraps the content in the shared form dialog. Confirm closes it directly but is disabled
    // while busy, and dismiss requests go through dismissUnlessBusy, so the dialog cannot close
    // mid-operation.
    PremiumFormDialog(
        title = "Factura electrónica · ${invoice.invoiceNumber}",
        subtitle = "Exporta la factura emitida. Conserva el mismo número y los mismos datos fiscales.",
        category = "Facturae · archivo local",
        confirmText = "Cerrar",
        confirmEnabled = !busy.value,
        onDismiss = { dismissUnlessBusy(onDismiss, busy) },
        onConfirm = onDismiss,
        notice = "Firma la factura y, si el destinatario utiliza FACe, usa el envío directo cuando esté disponible. También puedes guardar el archivo para entregarlo por el canal indicado. El registro no significa aceptación del destinatario.",
        destructive = false
    ) {
        // The state holders are passed by position, and many of them share a type such as
        // MutableState<Boolean> or MutableState<String>. Reordering the parameters would still
        // compile but would wire the wrong state, so the order must match
        // ElectronicInvoiceDialogContent exactly.
        ElectronicInvoiceDialogContent(
        invoice, isTestInvoice, currentSignature, busy, error, notice, scope, filePicker,
        suggestedName, archive, companyId, hasArchive, openOfficialPage, signatureHistory, renewing,
        renewalReason, authorized, password, certificate, alias, hasSigningArtifact, advanced,
        archiveStatus, recordingPresentation, receipt, receiptReference, receiptDate,
        receiptSignatureHash, receiptHistory, generated
    )
    }
}

/**
 * Lays out the dialog body in this order: issuer header, test or help card, review warnings, local
 * status lines, export buttons, validation links, signature history with the signing form, the two
 * FACe panels, presentation guidance and the manual receipt form with its history. It reads and
 * writes only the holders passed in. ready and canSign are recomputed by the parent on each
 * recomposition, and all I/O is delegated to the private helpers.
 */
@Composable
internal fun ColumnScope.ElectronicInvoiceDialogContent(
    invoice: PassengerInvoice,
    testDocument: Boolean,
    currentSignature: ElectronicSignatureVersion?,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
    coroutineScope: CoroutineScope,
    filePicker: (ElectronicInvoiceFileKind, String) -> File?,
    name: String,
    archive: InvoiceElectronicArchive,
    companyId: Long,
    ready: Boolean,
    openOfficialPage: (URI) -> Unit,
    signatureHistoryState: MutableState<Boolean>,
    renewingState: MutableState<Boolean>,
    renewalReasonState: MutableState<String>,
    authorizedState: MutableState<Boolean>,
    passwordState: MutableState<String>,
    certificateState: MutableState<File?>,
    aliasState: MutableState<String>,
    canSign: Boolean,
    advancedState: MutableState<Boolean>,
    archiveStatusState: MutableState<ElectronicInvoiceArchiveStatus?>,
    recordingPresentationState: MutableState<Boolean>,
    receiptState: MutableState<File?>,
    receiptReferenceState: MutableState<String>,
    receiptDateState: MutableState<String>,
    receiptSignatureHashState: MutableState<String?>,
    receiptHistoryState: MutableState<Boolean>,
    generatedState: MutableState<File?>
) {
    Text(
        "${invoice.issuerName} · NIF ${invoice.issuerTaxId}",
        fontWeight = FontWeight.SemiBold
    )
    // A blank fiscal operation date hides the line entirely rather than showing an empty value.
    if (invoice.fiscalOperationDate.isNotBlank()) {
        Text(
            "Fecha de operación fiscal: ${displayPresentationDate(invoice.fiscalOperationDate)}",
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Test documents replace the help section with a warning card, so the step-by-step help is
    // never shown for them.
    if (testDocument) {
        GuidanceCard(
            "Archivo de pruebas · sin validez tributaria",
            "Puedes exportar y probar la firma de Facturae. El nombre comienza por PRUEBA; el XML conserva su formato normal y no se presenta automáticamente. No lo envíes como factura real ni a FACe de producción.",
            Modifier.fillMaxWidth(),
            "warning"
        )
    } else {
        MunicipalInvoiceHelp()
    }
    // Comparing with true treats a null status, and a status without the flag, as having no
    // mismatch.
    if (archiveStatusState.value?.operationDateMismatch == true) {
        GuidanceCard(
            "Revisar fecha del original archivado",
            "La fecha de operación del archivo anterior no coincide con la fecha fiscal recuperada. Las descargas y la copia completa conservan ese original y sus firmas, sin actualizar su contenido. No se permite crear ni renovar la firma hasta revisar la diferencia.",
            Modifier.fillMaxWidth(),
            "warning"
        )
    }
    if (archiveStatusState.value?.fiscalQrMissing == true) {
        GuidanceCard(
            "Revisar archivo anterior",
            "Este archivo histórico no incluye la información del QR fiscal. Se conservan el original y sus firmas; revisa el archivo antes de firmarlo o presentarlo.",
            Modifier.fillMaxWidth(),
            "warning"
        )
    }
    Text("En este equipo", fontWeight = FontWeight.SemiBold)
    Text("Generado: ${generatedState.value?.name ?: "pendiente"}")
    // The version number shown is the total count of signatures, which assumes the current
    // signature is the last one stored. The !! holds because currentSignature is non-null only
    // when a status is loaded.
    Text(
        "Firmado: ${
            currentSignature?.let {
                "versión ${archiveStatusState.value!!.signatures.size} · ${it.signedAt}"
            } ?: "pendiente"
        }"
    )
    // Only the newest presentation is summarised here. The full list is behind the receipt toggle
    // at the end of the content.
    archiveStatusState.value?.presentations?.lastOrNull()?.let { presentation ->
        val receiptSignatureIndex = archiveStatusState.value!!.signatures.indexOfFirst {
            it.sha256 == presentation.signedSha256
        }
        val receiptSignatureVersion = receiptSignatureIndex + 1
        Text("Presentación: Registrado manualmente · Firma $receiptSignatureVersion", fontWeight = FontWeight.SemiBold)
        Text(
            "${presentation.reference} · ${displayPresentationDate(presentation.presentedOn)}",
            style = MaterialTheme.typography.bodySmall
        )
    } ?: Text("Presentación manual: sin justificante registrado")
    // Acceptance is always shown as unconfirmed, because nothing in this dialog records a response
    // from the recipient.
    Text("Aceptado: sin confirmación del destinatario")
    if (errorState.value.isNotBlank()) {
        GuidanceCard("Revisar", errorState.value, Modifier.fillMaxWidth(), "warning")
    }
    if (noticeState.value.isNotBlank()) {
        GuidanceCard("Guardado", noticeState.value, Modifier.fillMaxWidth(), "info")
    }

    // The export buttons use ready, so they stay disabled while busy and until the archive status
    // has loaded.
    Button(
        onClick = {
            saveFacturae(invoice, coroutineScope, busyState, errorState, noticeState, archive, companyId, filePicker, "$name.xml")
        },
        enabled = ready
    ) { Text("Guardar Facturae XML") }

    // The signed copy can be saved only once a current signature exists. Older versions are saved
    // from the history cards instead.
    if (currentSignature != null) {
        OutlinedButton(
            onClick = {
                saveSignature(coroutineScope, busyState, errorState, noticeState, archive, companyId, invoice, filePicker, "$name.xsig")
            },
            enabled = ready
        ) { Text("Guardar versión firmada") }
    }

    OutlinedButton(
        onClick = {
            exportFullCopy(coroutineScope, busyState, errorState, noticeState, archive, companyId, invoice, filePicker, "$name-archivo-completo.zip")
        },
        enabled = ready
    ) { Text("Exportar copia") }

    Text(
        "El archivo se conserva en este equipo por empresa y factura. Exporta una copia a tu ubicación de respaldo.",
        style = MaterialTheme.typography.bodySmall
    )

    // Public recipients get a FACe validation link, pointing at the test or the production portal
    // depending on the test flag. Every other recipient type gets the signature validation service
    // instead.
    if (invoice.recipientType == "public") {
        if (testDocument) {
            TextButton(
                onClick = {
                    openPage(
                        openOfficialPage,
                        errorState,
                        "https://se-proveedores-face.redsara.es/proveedores/validar-factura"
                    )
                },
                enabled = !busyState.value
            ) { Text("Validar en FACe de pruebas") }
        } else {
            TextButton(
                onClick = {
                    openPage(
                        openOfficialPage,
                        errorState,
                        "https://proveedores.face.gob.es/proveedores/validar-factura"
                    )
                },
                enabled = !busyState.value
            ) { Text("Validar en FACe oficial") }
        }
        Text(
            "FACe permite comprobar el formato Facturae, la firma y los centros DIR3 del destinatario público.",
            style = MaterialTheme.typography.bodySmall
        )
    } else {
        TextButton(
            onClick = {
                openPage(
                    openOfficialPage,
                    errorState,
                    "https://valide.redsara.es/valide/validarFirma/ejecutar.html"
                )
            },
            enabled = !busyState.value
        ) { Text("Validar firma en VALIDe (gratuito)") }
        Text(
            "VALIDe comprueba la firma electrónica del archivo firmado. Para particular o empresa, la comprobación no requiere los centros DIR3 de FACe.",
            style = MaterialTheme.typography.bodySmall
        )
    }
    Text(
        "La comprobación no presenta la factura ni sustituye el justificante de registro.",
        style = MaterialTheme.typography.bodySmall
    )

    // Signature section. With no signature only the signing form below appears. With a signature,
    // it shows the history toggle and the re-sign button.
    HorizontalDivider()
    Text("Firmas de esta factura", fontWeight = FontWeight.SemiBold)
    currentSignature?.let {
        TextButton(
            onClick = { signatureHistoryState.value = !signatureHistoryState.value },
            enabled = !busyState.value
        ) { SignatureToggleLabel(signatureHistoryState, archiveStatusState) }
        if (signatureHistoryState.value) {
            // Newest first. withIndex keeps the original 0-based index before reversing, so
            // version numbers and suggested file names stay tied to storage order.
            archiveStatusState.value!!.signatures.withIndex().reversed().forEach { indexed ->
                OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                    signatureCard(
                        indexed.index, indexed.value, busyState, errorState, noticeState, coroutineScope,
                        filePicker, name, archive, companyId, invoice, ready
                    )
                }
            }
        }
        // Starting a renewal clears the reason, authorization, password, certificate and alias, so
        // nothing from an earlier attempt carries over into the new signature.
        if (!renewingState.value) {
            OutlinedButton(
                onClick = {
                    renewingState.value = true
                    renewalReasonState.value = ""
                    authorizedState.value = false
                    passwordState.value = ""
                    certificateState.value = null
                    aliasState.value = ""
                },
                enabled = canSign
            ) { Text("Firmar de nuevo con certificado") }
        }
    }

    // The form appears for a first signature or during a renewal. While the archive needs review
    // it is hidden entirely, not just disabled.
    if (currentSignature == null || renewingState.value) {
        // Signing stays blocked while the archived original needs review.
        if (archiveStatusState.value?.operationDateMismatch != true &&
            archiveStatusState.value?.fiscalQrMissing != true
        ) {
            // The reason field appears only for renewals. The sign button checks its trimmed
            // length against 5..500, matching the hint text below it.
            if (renewingState.value) {
                GuidanceCard(
                    "Nueva versión firmada",
                    "Se firmará de nuevo la misma factura. Conservaremos todas las firmas anteriores y sus justificantes; el número y los datos fiscales no cambian.",
                    Modifier.fillMaxWidth(),
                    "info"
                )
                PremiumTextField(
                    renewalReasonState.value,
                    { renewalReasonChanged(renewalReasonState, it) },
                    "Motivo de la nueva firma *",
                    Modifier.fillMaxWidth(),
                    enabled = !busyState.value
                )
                Text(
                    "Entre 5 y 500 caracteres. Por ejemplo: renovación del certificado o corrección del perfil de firma.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Text("Certificado de ${invoice.issuerName}", fontWeight = FontWeight.SemiBold)
            // Picking a certificate resets the password and the authorization, as done in
            // onPickCertificateClick. Cancelling the chooser keeps the earlier file.
            OutlinedButton(
                onClick = {
                    onPickCertificateClick(
                        filePicker,
                        certificateState,
                        passwordState,
                        authorizedState,
                        coroutineScope,
                        busyState,
                        errorState,
                        noticeState
                    )
                },
                enabled = ready
            ) {
                Text(
                    when (certificateState.value) {
                        null -> "Usar certificado (P12/PFX)"
                        else -> "Cambiar o desbloquear certificado"
                    }
                )
            }
            // A masked single-line field. Its content description is set through semantics so that
            // screen readers announce the field by name.
            OutlinedTextField(
                passwordState.value,
                { passwordChanged(passwordState, it) },
                Modifier
                    .fillMaxWidth()
                    .semantics { passwordSemantics(this) },
                enabled = !busyState.value,
                label = { Text("Contraseña del certificado") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            Text(
                "El certificado y su contraseña se utilizan en este equipo y no se incluyen en la copia de la factura.",
                style = MaterialTheme.typography.bodySmall
            )
            // The alias field is hidden by default. Whatever it holds is still sent when signing,
            // trimmed, with blank sent as null.
            TextButton(
                onClick = { advancedState.value = !advancedState.value },
                enabled = !busyState.value
            ) {
                Text(
                    when (advancedState.value) {
                        true -> "Ocultar ajustes avanzados"
                        false -> "Mostrar ajustes avanzados"
                    }
                )
            }
            if (advancedState.value) {
                PremiumTextField(
                    aliasState.value,
                    { aliasChanged(aliasState, it) },
                    "Alias de la clave que quieres usar",
                    Modifier.fillMaxWidth(),
                    enabled = !busyState.value
                )
            }
            // The whole row is selectable, so clicking the text also toggles authorization. The
            // checkbox has a null onCheckedChange, so the row alone handles the click and the
            // toggle is not applied twice.
            Row(
                modifier = Modifier
                    .selectable(
                        selected = authorizedState.value,
                        enabled = !busyState.value,
                        role = null,
                        onClick = { authorizedState.value = !authorizedState.value }
                    )
                    .semantics { authorizationSemantics(this) },
                verticalAlignment = Alignment.Top
            ) {
                Checkbox(
                    checked = authorizedState.value,
                    onCheckedChange = null,
                    enabled = !busyState.value
                )
                Text(
                    "Confirmo que puedo firmar en nombre de ${invoice.issuerName}",
                    modifier = Modifier.padding(top = 10.dp)
                )
            }
            // Enabled only with canSign, a chosen certificate and the authorization ticked. During
            // a renewal the trimmed reason must also be 5 to 500 characters, so "ok" keeps it
            // disabled. The password is not checked here.
            Button(
                onClick = {
                    onSignCertificate(
                        currentSignature,
                        certificateState,
                        busyState,
                        passwordState,
                        aliasState,
                        renewalReasonState,
                        testDocument,
                        invoice,
                        filePicker,
                        name,
                        renewingState,
                        archive,
                        companyId,
                        archiveStatusState,
                        authorizedState,
                        noticeState,
                        coroutineScope,
                        errorState
                    )
                },
                enabled = canSign &&
                    certificateState.value != null &&
                    authorizedState.value &&
                    (!renewingState.value || renewalReasonState.value.trim().length in 5..500)
            ) { Text(if (renewingState.value) "Firmar nueva versión" else "Firmar") }
            // Cancelling a renewal clears the password and authorization but keeps the chosen
            // certificate and the typed reason. The next renewal start clears them.
            if (renewingState.value) {
                TextButton(
                    onClick = {
                        renewingState.value = false
                        passwordState.value = ""
                        authorizedState.value = false
                    },
                    enabled = !busyState.value
                ) { Text("Cancelar nueva firma") }
            }
        }
    }

    // Both panels receive the same flag: a current signature exists and signing is allowed.
    FaceSandboxPanel(
        companyId,
        invoice,
        archive,
        currentSignature != null && canSign,
        filePicker
    )
    FaceProductionPanel(
        companyId,
        invoice,
        archive,
        currentSignature != null && canSign,
        filePicker
    )

    HorizontalDivider()
    // Title and text depend only on the test flag, so this card is always shown, whatever the
    // signing or presentation state.
    GuidanceCard(
        if (testDocument) "Presentación de pruebas" else "Presentación",
        if (testDocument) {
            "Usa únicamente un entorno de pruebas expresamente indicado por el destinatario. Firmar este archivo no lo convierte en una factura real ni en una remisión VERI*FACTU."
        } else {
            "Entrega el archivo por el canal que utilice el destinatario. Para FACe, conserva el justificante de registro y consulta después su estado: registro no significa aceptación."
        },
        Modifier.fillMaxWidth(),
        "info"
    )

    // The portal link appears only for real invoices to public recipients, the same condition that
    // selects the production validation link above.
    if (!testDocument && invoice.recipientType == "public") {
        TextButton(
            onClick = { openPage(openOfficialPage, errorState, "https://face.gob.es/") },
            enabled = !busyState.value
        ) { Text("Abrir FACe") }
    }

    // Needs a current signature. Starting the form resets all receipt inputs and preselects the
    // current signature's hash.
    if (!recordingPresentationState.value) {
        OutlinedButton(
            onClick = {
                startRecordingPresentation(
                    currentSignature,
                    recordingPresentationState,
                    receiptState,
                    receiptReferenceState,
                    receiptDateState,
                    receiptSignatureHashState
                )
            },
            enabled = ready && currentSignature != null
        ) { Text("Registrar justificante manual") }
    }

    // Manual receipt form. The save button enables only when the file, the date, the reference and
    // the chosen signature all pass the checks computed below.
    if (recordingPresentationState.value) {
        Text("Registro manual del justificante", fontWeight = FontWeight.SemiBold)
        Text(
            "Selecciona el archivo entregado por el portal y la versión firmada que presentaste. Este registro conserva tu evidencia; no confirma la aceptación del destinatario.",
            style = MaterialTheme.typography.bodySmall
        )
        OutlinedButton(
            onClick = {
                onPickReceiptClick(
                    filePicker,
                    receiptState,
                    coroutineScope,
                    busyState,
                    errorState,
                    noticeState
                )
            },
            enabled = ready
        ) {
            Text(
                when (receiptState.value) {
                    null -> "Seleccionar justificante"
                    else -> "Cambiar justificante seleccionado"
                }
            )
        }
        PremiumTextField(
            receiptReferenceState.value,
            { receiptReferenceChanged(receiptReferenceState, it) },
            "Referencia del registro *",
            Modifier.fillMaxWidth(),
            enabled = !busyState.value
        )
        QuoteDateField(
            "Fecha de presentación *",
            receiptDateState.value,
            { receiptDateChanged(receiptDateState, it) },
            enabled = !busyState.value,
            modifier = Modifier.fillMaxWidth()
        )
        // Null when the date field is blank or malformed, which makes presentationDateIsValid
        // false.
        val receiptPresentedOn = presentationDate(receiptDateState.value)
        // Signing day of the selected version in Madrid time. A signedAt that does not parse as an
        // offset date-time is ignored, so it sets no lower bound.
        val selectedSignatureTime = archiveStatusState.value?.signatures
            ?.firstOrNull { it.sha256 == receiptSignatureHashState.value }
            ?.let { version ->
                runCatching {
                    java.time.OffsetDateTime.parse(version.signedAt)
                        .atZoneSameInstant(java.time.ZoneId.of("Europe/Madrid"))
                        .toLocalDate()
                }.getOrNull()
            }
        // An unparseable issue date is ignored, and then only the selected signature's day bounds
        // the minimum.
        val invoiceIssuedOn = runCatching {
            java.time.LocalDate.parse(invoice.issueDate)
        }.getOrNull()
        // The presentation can't be in the future nor before the issue date or the selected signature.
        val minimumPresentationDate = listOfNotNull(invoiceIssuedOn, selectedSignatureTime).maxOrNull()
        // Today is taken in the Madrid zone, so the upper bound does not depend on the computer's
        // own time zone.
        val todayInSpain = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Madrid"))
        // For example, an invoice issued on day 10 and signed on day 12 has a minimum of day 12,
        // so a presentation on day 11 is rejected and the message shows day 12.
        val presentationDateAtEarlierVersion = receiptPresentedOn != null &&
            minimumPresentationDate != null &&
            receiptPresentedOn.isBefore(minimumPresentationDate)
        // Valid means parsed, not after today and not before the minimum. With neither bound
        // known, only the parse and the future check apply.
        val presentationDateIsValid = receiptPresentedOn != null &&
            !receiptPresentedOn.isAfter(todayInSpain) &&
            !presentationDateAtEarlierVersion
        // No message while the field is blank, although the save button stays disabled because the
        // date is invalid.
        if (receiptDateState.value.isNotBlank() && !presentationDateIsValid) {
            Text(
                when {
                    // The !! is sound because this branch is only reached when the minimum was
                    // non-null.
                    presentationDateAtEarlierVersion ->
                        "La presentación no puede ser anterior a la emisión o a la firma seleccionada (${minimumPresentationDate!!.format(presentationDateFormat)})."
                    else -> "Introduce una fecha válida que no sea posterior a hoy."
                },
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text("Versión firmada que presentaste", fontWeight = FontWeight.SemiBold)
        // One radio row per archived signature, in stored order. Selection is by hash, so a
        // version is identified by its content rather than its position.
        archiveStatusState.value?.signatures?.forEachIndexed { index, version ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = receiptSignatureHashState.value == version.sha256,
                        enabled = !busyState.value,
                        role = null,
                        onClick = { receiptSignatureHashFromVersion(version, receiptSignatureHashState) }
                    )
                    .semantics {
                        receiptSignatureSemantics(index, this)
                    },
                verticalAlignment = Alignment.Top
            ) {
                RadioButton(
                    selected = receiptSignatureHashState.value == version.sha256,
                    onClick = null,
                    enabled = !busyState.value
                )
                Text(
                    "Firma ${index + 1} · ${version.signedAt}",
                    modifier = Modifier.padding(top = 12.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Requires ready, a chosen receipt file, a valid date, a trimmed reference of 1 to 200
        // characters, and a selected hash that matches an archived signature.
        Button(
            onClick = {
                onRegisterPresentation(
                    receiptPresentedOn,
                    receiptState,
                    receiptSignatureHashState,
                    receiptReferenceState,
                    archive,
                    companyId,
                    invoice,
                    archiveStatusState,
                    recordingPresentationState,
                    noticeState,
                    coroutineScope,
                    busyState,
                    errorState
                )
            },
            enabled = ready &&
                receiptState.value != null &&
                presentationDateIsValid &&
                receiptReferenceState.value.trim().length in 1..200 &&
                archiveStatusState.value?.signatures?.any { it.sha256 == receiptSignatureHashState.value } == true
        ) { Text("Guardar registro manual") }
        // Cancel hides the form and drops the chosen file. The reference, date and hash stay set
        // until startRecordingPresentation resets them.
        TextButton(
            onClick = {
                recordingPresentationState.value = false
                receiptState.value = null
            },
            enabled = !busyState.value
        ) { Text("Cancelar") }
    }

    // Shown only when at least one presentation exists. A null status counts as empty, which also
    // makes the !! below safe.
    if (!archiveStatusState.value?.presentations.isNullOrEmpty()) {
        TextButton(
            onClick = { receiptHistoryState.value = !receiptHistoryState.value },
            enabled = !busyState.value
        ) { ReceiptToggleLabel(receiptHistoryState, archiveStatusState) }
        if (receiptHistoryState.value) {
            // asReversed shows the newest presentation first through a reversed view, without
            // changing the stored order.
            archiveStatusState.value!!.presentations.asReversed().forEach { item ->
                OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                    PresentationItemContent(item, archiveStatusState)
                }
            }
        }
    }
}


/**
 * Copies source to target through a temporary file in the target's directory. The temporary file
 * is forced to disk, read back and compared with the source before it replaces the target. When
 * both paths already name the same file, target is returned untouched. A source that is not a
 * regular file, is empty, or exceeds 4 MiB (4 × 1024 × 1024 = 4,194,304 bytes) fails through
 * require with IllegalArgumentException.
 */
fun copyElectronicArtifact(source: File, target: File): File {
    // toRealPath fails for a missing source. The target is only normalized because it may not
    // exist yet.
    val from = source.toPath().toRealPath()
    val to = target.toPath().toAbsolutePath().normalize()
    // isSameFile is consulted only when the target exists, since it needs both paths to resolve.
    // Without this check a file copied onto itself would go through the temporary round trip.
    if (Files.exists(to) && Files.isSameFile(from, to)) return target
    // Only non-empty regular files of at most 4 MiB are copied.
    require(Files.isRegularFile(from) && Files.size(from) in 1..4_194_304) {
        "El archivo electrónico no es válido."
    }
    val expected = Files.readAllBytes(from)
    // Created in the target's directory so that the later move stays within one file system and
    // can be atomic.
    val temporary = Files.createTempFile(to.parent, ".factura-", ".tmp")
    try {
        FileChannel.open(temporary, StandardOpenOption.WRITE).use { channel ->
            val buffer = ByteBuffer.wrap(expected)
            while (buffer.hasRemaining()) channel.write(buffer)
            // force(true) flushes content and metadata to the device before the read-back
            // comparison.
            channel.force(true)
        }
        // The temporary copy is read back and compared before it replaces the target.
        require(Files.readAllBytes(temporary).contentEquals(expected)) {
            "No se ha podido comprobar la copia de la factura."
        }
        // Replaces the target atomically where the file system allows it. Otherwise it falls back
        // to a plain replacing move.
        try {
            Files.move(
                temporary,
                to,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temporary, to, StandardCopyOption.REPLACE_EXISTING)
        }
    } finally {
        // After a successful move the temporary path no longer exists. This only removes leftovers
        // from a failed write, check or move.
        Files.deleteIfExists(temporary)
    }
    return target
}


/**
 * Opens the URI in the default desktop browser. Any exception, including an unsupported desktop,
 * propagates to openPage, which turns it into the error message.
 */
private fun openElectronicInvoiceLink(link: URI) {
    Desktop.getDesktop().browse(link)
}

/**
 * Registers a dispose callback that empties the password state when the effect's keys change or
 * the dialog leaves.
 */
private fun DisposableEffectScope.electronicInvoicePasswordEffect(
    sensitivePassword: MutableState<String>,
): DisposableEffectResult = onDispose { sensitivePassword.value = "" }

/**
 * Dismiss requests are dropped while an operation runs, so the dialog stays until the work
 * finishes.
 */
private fun dismissUnlessBusy(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    if (!busy.value) onDismiss()
}

/**
 * Asks for a target .xml path and exports the unsigned invoice there through the archive. A
 * cancelled chooser makes withContext return null, and the operation then ends without a notice.
 */
private fun saveFacturae(
    invoice: PassengerInvoice,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    archive: InvoiceElectronicArchive,
    companyId: Long,
    filePicker: (ElectronicInvoiceFileKind, String) -> File?,
    defaultFileName: String,
) = electronicInvoiceOperation(
    scope,
    busy,
    error,
    notice,
    "No se ha podido guardar Facturae.",
) {
    // The chooser and the copy run off the UI thread; the notice shows only when a file was saved.
    withContext(Dispatchers.IO) {
        filePicker(ElectronicInvoiceFileKind.XML, defaultFileName)?.let { archive.exportUnsigned(invoice, companyId, it) }
    } ?: return@electronicInvoiceOperation
    notice.value = "Facturae guardado."
}

/**
 * Exports the current signature to a chosen .xsig path. The hash is taken from a fresh status read
 * inside the IO block, so it reflects the archive at click time rather than the value on screen.
 */
private fun saveSignature(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    archive: InvoiceElectronicArchive,
    companyId: Long,
    invoice: PassengerInvoice,
    filePicker: (ElectronicInvoiceFileKind, String) -> File?,
    defaultName: String,
) = electronicInvoiceOperation(
    scope,
    busy,
    error,
    notice,
    "No se pudo guardar la firma.",
) {
    withContext(Dispatchers.IO) {
        filePicker(ElectronicInvoiceFileKind.SIGNED, defaultName)?.let {
            archive.exportSignature(
                companyId,
                invoice.id,
                archive.status(companyId, invoice).currentSignature?.sha256.orEmpty(),
                it,
            )
        }
    } ?: return@electronicInvoiceOperation
    notice.value = "Firma guardada."
}

/**
 * Exports the invoice's complete archive as a bundle to the chosen .zip path. A cancel leaves no
 * notice.
 */
private fun exportFullCopy(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    archive: InvoiceElectronicArchive,
    companyId: Long,
    invoice: PassengerInvoice,
    filePicker: (ElectronicInvoiceFileKind, String) -> File?,
    defaultName: String,
) = electronicInvoiceOperation(
    scope,
    busy,
    error,
    notice,
    "No se pudo exportar la copia completa.",
) {
    withContext(Dispatchers.IO) {
        filePicker(ElectronicInvoiceFileKind.BUNDLE, defaultName)?.let { archive.exportBundle(companyId, invoice.id, it) }
    } ?: return@electronicInvoiceOperation
    notice.value = "Copia completa exportada."
}

/**
 * Exports one historical version, passing both its 0-based index and its record to the archive.
 * The notice uses the 1-based number, so index 0 shows Firma 1.
 */
private fun saveSignatureVersion(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    archive: InvoiceElectronicArchive,
    companyId: Long,
    invoice: PassengerInvoice,
    filePicker: (ElectronicInvoiceFileKind, String) -> File?,
    defaultName: String,
    version: ElectronicSignatureVersion,
    index: Int,
) = electronicInvoiceOperation(
    scope,
    busy,
    error,
    notice,
    "No se pudo guardar esta versión.",
) {
    withContext(Dispatchers.IO) {
        filePicker(ElectronicInvoiceFileKind.SIGNED, defaultName)?.let {
            archive.exportSignatureVersion(companyId, invoice.id, index, version, it)
        }
    } ?: return@electronicInvoiceOperation
    notice.value = "Firma ${index + 1} guardada."
}

/**
 * Label for the per-version save button, numbered from 1 like the card title.
 */
@Composable
private fun RowScope.SignatureVersionButtonText(index: Int) {
    Text("Guardar firma ${index + 1}")
}

/**
 * Card body for one signature version: a 1-based title with the signing time, the renewal reason
 * when one was stored, and a save button enabled by ready.
 */
@Composable
private fun ColumnScope.signatureCard(
    index: Int,
    version: ElectronicSignatureVersion,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    scope: CoroutineScope,
    filePicker: (ElectronicInvoiceFileKind, String) -> File?,
    name: String,
    archive: InvoiceElectronicArchive,
    companyId: Long,
    invoice: PassengerInvoice,
    ready: Boolean
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Text(
            "Firma ${index + 1} · ${version.signedAt}",
            fontWeight = FontWeight.SemiBold
        )
        if (version.reason.isNotBlank()) {
            Text(version.reason, style = MaterialTheme.typography.bodySmall)
        }
        // The click lambda is remembered on every value it captures, so recomposition reuses it
        // until one of them changes.
        TextButton(
            enabled = ready,
            onClick = remember(
                busy,
                error,
                notice,
                scope,
                filePicker,
                name,
                index,
                archive,
                companyId,
                invoice,
                version
            ) {
                {
                    saveSignatureVersion(
                        scope,
                        busy,
                        error,
                        notice,
                        archive,
                        companyId,
                        invoice,
                        filePicker,
                        "$name-firma-${index + 1}.xsig",
                        version,
                        index
                    )
                }
            }
        ) {
            SignatureVersionButtonText(index)
        }
    }
}

/**
 * Stores the reason untrimmed. Trimming happens in the button's length check and again in
 * onSignCertificate.
 */
private fun renewalReasonChanged(
    renewalReason: MutableState<String>,
    value: String
) {
    renewalReason.value = value
}

/**
 * Runs the certificate chooser as a guarded operation, with the blocking chooser moved to
 * Dispatchers.IO. Cancelling keeps the previous certificate, password and authorization untouched.
 */
private fun onPickCertificateClick(
    filePicker: (ElectronicInvoiceFileKind, String) -> File?,
    certificate: MutableState<File?>,
    password: MutableState<String>,
    authorized: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>
) {
    electronicInvoiceOperation(
        scope = scope,
        busy = busy,
        error = error,
        notice = notice,
        message = "No se pudo seleccionar el certificado."
    ) {
        // A new certificate clears the password and the confirmation, so both apply to the new file.
        certificate.value = withContext(Dispatchers.IO) { filePicker(ElectronicInvoiceFileKind.CERTIFICATE, "") }
            ?: return@electronicInvoiceOperation
        password.value = ""
        authorized.value = false
    }
}

/**
 * Gives the masked password field a spoken name for screen readers.
 */
private fun passwordSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Contraseña del certificado"
}

private fun passwordChanged(
    password: MutableState<String>,
    value: String
) {
    password.value = value
}

/**
 * Stored untrimmed. onSignCertificate trims it and sends a blank alias as null.
 */
private fun aliasChanged(
    alias: MutableState<String>,
    value: String
) {
    alias.value = value
}

/**
 * Spoken name for the authorization row, which has no role of its own.
 */
private fun authorizationSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription =
        "Autorización para firmar por la empresa"
}

/**
 * Collects the signing inputs on the click thread and passes them to saveSignedInvoice inside a
 * guarded operation. It returns without effect when no certificate is chosen or another operation
 * is running. The busy check comes before the password is cleared, so a rejected click keeps the
 * typed password. The reason is trimmed here, matching the length check on the button.
 */
private fun onSignCertificate(
    currentSignature: ElectronicSignatureVersion?,
    certificate: MutableState<File?>,
    busy: MutableState<Boolean>,
    password: MutableState<String>,
    alias: MutableState<String>,
    renewalReason: MutableState<String>,
    testDocument: Boolean,
    invoice: PassengerInvoice,
    filePicker: (ElectronicInvoiceFileKind, String) -> File?,
    name: String,
    renewing: MutableState<Boolean>,
    archive: InvoiceElectronicArchive,
    companyId: Long,
    archiveStatus: MutableState<ElectronicInvoiceArchiveStatus?>,
    authorized: MutableState<Boolean>,
    notice: MutableState<String>,
    scope: CoroutineScope,
    error: MutableState<String>
) {
    val cert = certificate.value ?: return
    if (busy.value) {
        return
    }
    // The password is copied and the field cleared before signing starts.
    val secret = password.value.toCharArray()
    password.value = ""
    val keyAlias = alias.value.trim().ifBlank { null }
    val reason = renewalReason.value.trim()
    // Hash of the signature shown when the button was clicked, or null for a first signature. It
    // is captured before the operation starts.
    val previousHash = currentSignature?.sha256
    electronicInvoiceOperation(
        scope = scope,
        busy = busy,
        error = error,
        notice = notice,
        message = "No se ha podido firmar."
    ) {
        saveSignedInvoice(
            testDocument,
            invoice,
            secret,
            filePicker,
            name,
            renewing,
            archive,
            previousHash,
            companyId,
            reason,
            cert,
            keyAlias,
            archiveStatus,
            authorized,
            renewalReason,
            notice
        )
    }
}

/**
 * Opens the receipt form with fresh inputs: no file, an empty reference, today's date in Madrid as
 * ISO text, and the current signature preselected. A null current signature leaves no version
 * selected, which keeps saving disabled.
 */
private fun startRecordingPresentation(
    currentSignature: ElectronicSignatureVersion?,
    recordingPresentation: MutableState<Boolean>,
    receipt: MutableState<File?>,
    receiptReference: MutableState<String>,
    receiptDate: MutableState<String>,
    receiptSignatureHash: MutableState<String?>
) {
    recordingPresentation.value = true
    receipt.value = null
    receiptReference.value = ""
    receiptDate.value = LocalDate.now(ZoneId.of("Europe/Madrid")).toString()
    receiptSignatureHash.value = currentSignature?.sha256
}

/**
 * Runs the receipt chooser as a guarded operation. Cancelling keeps any receipt chosen earlier.
 */
private fun onPickReceiptClick(
    filePicker: (ElectronicInvoiceFileKind, String) -> File?,
    receipt: MutableState<File?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>
) {
    electronicInvoiceOperation(
        scope = scope,
        busy = busy,
        error = error,
        notice = notice,
        message = "No se pudo seleccionar el justificante."
    ) {
        receipt.value = withContext(Dispatchers.IO) { filePicker(ElectronicInvoiceFileKind.RECEIPT, "") }
            ?: return@electronicInvoiceOperation
    }
}

private fun receiptReferenceChanged(
    receiptReference: MutableState<String>,
    value: String
) {
    receiptReference.value = value
}

private fun receiptDateChanged(
    receiptDate: MutableState<String>,
    value: String
) {
    receiptDate.value = value
}

/**
 * Selects a version by its hash. The radio rows and the save check compare against this same
 * value.
 */
private fun receiptSignatureHashFromVersion(
    version: ElectronicSignatureVersion,
    receiptSignatureHash: MutableState<String?>
) {
    receiptSignatureHash.value = version.sha256
}

/**
 * Accessibility label numbered from 1, like the visible row text.
 */
private fun receiptSignatureSemantics(
    index: Int,
    semantics: SemanticsPropertyReceiver
) {
    semantics.contentDescription =
        "Firma ${index + 1} para el justificante"
}

/**
 * Hands the checked inputs to recordManualPresentation inside a guarded operation. It returns
 * silently when the file, the parsed date or the selected hash is missing, which the button's
 * enablement normally prevents. The reference is trimmed so that it matches the 1..200 check on
 * the trimmed text.
 */
private fun onRegisterPresentation(
    date: LocalDate?,
    receipt: MutableState<File?>,
    receiptSignatureHash: MutableState<String?>,
    receiptReference: MutableState<String>,
    archive: InvoiceElectronicArchive,
    companyId: Long,
    invoice: PassengerInvoice,
    archiveStatus: MutableState<ElectronicInvoiceArchiveStatus?>,
    recordingPresentation: MutableState<Boolean>,
    notice: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>
) {
    val selected = receipt.value ?: return
    val presentedOn = date ?: return
    val signatureHash = receiptSignatureHash.value ?: return
    val reference = receiptReference.value.trim()
    electronicInvoiceOperation(
        scope = scope,
        busy = busy,
        error = error,
        notice = notice,
        message = "No se pudo registrar el justificante."
    ) {
        recordManualPresentation(
            archive,
            companyId,
            invoice,
            selected,
            presentedOn,
            reference,
            signatureHash,
            archiveStatus,
            recordingPresentation,
            receipt,
            receiptReference,
            notice
        )
    }
}

/**
 * Card body for one recorded presentation: the reference with its display date, then the signature
 * number and the stored receipt file's name. The !! relies on it being composed only from the
 * history list, which requires a loaded status.
 */
@Composable
private fun ColumnScope.PresentationItemContent(
    item: ManualInvoicePresentation,
    archiveStatusDelegate: MutableState<ElectronicInvoiceArchiveStatus?>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text("${item.reference} · ${displayPresentationDate(item.presentedOn)}", fontWeight = FontWeight.SemiBold)
        val status = archiveStatusDelegate.value
        // 1-based position of the signature this presentation was made with; 0 when none matches
        val signatureNumber = status!!.signatures.indexOfFirst { it.sha256 == item.signedSha256 } + 1
        Text("Registrado manualmente · Firma $signatureNumber · ${item.file.name}", style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The collapsed label shows how many versions exist. Its !! holds because it is only composed
 * while a current signature, and therefore a status, exists.
 */
@Composable
private fun RowScope.SignatureToggleLabel(
    signatureHistory: MutableState<Boolean>,
    archiveStatusDelegate: MutableState<ElectronicInvoiceArchiveStatus?>,
) = Text(
    if (signatureHistory.value) {
        "Ocultar versiones firmadas"
    } else {
        "Ver versiones firmadas (${archiveStatusDelegate.value!!.signatures.size})"
    },
)

/**
 * The collapsed label shows how many receipts exist. It is only composed when the presentation
 * list is non-empty, so the status is loaded.
 */
@Composable
private fun RowScope.ReceiptToggleLabel(
    receiptHistory: MutableState<Boolean>,
    archiveStatusDelegate: MutableState<ElectronicInvoiceArchiveStatus?>,
) = Text(
    if (receiptHistory.value) {
        "Ocultar justificantes"
    } else {
        "Ver justificantes (${archiveStatusDelegate.value!!.presentations.size})"
    },
)

/** Reloads the archive status of this invoice from the local store. */
internal suspend fun refreshArchive(
    archive: InvoiceElectronicArchive,
    companyId: Long,
    invoice: PassengerInvoice,
    archiveStatus: MutableState<ElectronicInvoiceArchiveStatus?>,
) {
    // The status is read on Dispatchers.IO and assigned after returning to the caller's context,
    // so callers must await this call before relying on the new value.
    archiveStatus.value = withContext(Dispatchers.IO) { archive.status(companyId, invoice) }
}

// Runs one operation at a time; failures other than cancellation are shown as the error message.
private fun electronicInvoiceOperation(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    message: String,
    operation: suspend () -> Unit,
) {
    // busy is checked and set synchronously in the click handler before the launch, so a second
    // click arriving before the coroutine starts is already rejected.
    if (busy.value) return
    busy.value = true
    // Old messages are cleared, so the cards show only the outcome of this operation.
    error.value = ""
    notice.value = ""
    // Runs on the scope's dispatcher. Each operation moves its blocking chooser and archive calls
    // to Dispatchers.IO itself.
    scope.launch {
        try {
            operation()
        } catch (e: CancellationException) {
            // Cancellation from closing the dialog is rethrown so it is not shown as an error, and
            // busy is still reset in finally.
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: message
        } finally {
            busy.value = false
        }
    }
}

/**
 * Builds the URI and hands it to the opener. A malformed URL and a failing opener both show the
 * same fixed error, and success leaves any previous error in place.
 */
private fun openPage(openOfficialPage: (URI) -> Unit, error: MutableState<String>, url: String) {
    runCatching { openOfficialPage(URI(url)) }
        .onFailure {
            error.value = "No se pudo abrir el navegador. Inténtalo de nuevo desde el portal oficial."
        }
}
