package es.rentatec.decatransportes.ui

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.ElectronicInvoiceArchiveStatus
import es.rentatec.decatransportes.util.ElectronicSignatureVersion
import es.rentatec.decatransportes.util.InvoiceElectronicArchive
import java.io.File
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.ElectronicInvoiceDialogContent(
    invoice: PassengerInvoice,
    testDocument: Boolean,
    currentSignature: ElectronicSignatureVersion?,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
    coroutineScope: CoroutineScope,
    filePicker: suspend (Array<String>) -> Uri?,
    name: String,
    archive: InvoiceElectronicArchive,
    companyId: Long,
    ready: Boolean,
    openOfficialPage: (String) -> Unit,
    signatureHistoryState: MutableState<Boolean>,
    renewingState: MutableState<Boolean>,
    renewalReasonState: MutableState<String>,
    authorizedState: MutableState<Boolean>,
    passwordState: MutableState<String>,
    certificateState: MutableState<ChilePfxCertificate?>,
    aliasState: MutableState<String>,
    canSign: Boolean,
    advancedState: MutableState<Boolean>,
    archiveStatusState: MutableState<ElectronicInvoiceArchiveStatus?>,
    recordingPresentationState: MutableState<Boolean>,
    receiptState: MutableState<ManualInvoicePresentationSource?>,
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
    if (invoice.fiscalOperationDate.isNotBlank()) {
        Text(
            "Fecha de operación fiscal: ${invoice.fiscalOperationDate.displayPresentationDate()}",
            style = MaterialTheme.typography.bodySmall
        )
    }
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
    // This warning pairs with the condition on the signing form below: while the mismatch is
    // flagged, neither a first signature nor a renewal is offered.
    if (archiveStatusState.value?.operationDateMismatch == true) {
        GuidanceCard(
            "Revisar fecha del original archivado",
            "La fecha de operación del archivo anterior no coincide con la fecha fiscal recuperada. Las descargas y la copia completa conservan ese original y sus firmas, sin actualizar su contenido. No se permite crear ni renovar la firma hasta revisar la diferencia.",
            Modifier.fillMaxWidth(),
            "warning"
        )
    }
    // A missing fiscal QR blocks the signing form below in the same way as the date mismatch.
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
    Text(
        "Firmado: ${
            currentSignature?.let {
                "versión ${archiveStatusState.value!!.signatures.size} · ${it.signedAt}"
            } ?: "pendiente"
        }"
    )
    // Only the most recent presentation is summarised here; the full list appears in the history
    // at the end.
    archiveStatusState.value?.presentations?.lastOrNull()?.let { presentation ->
        val receiptSignatureIndex = archiveStatusState.value!!.signatures.indexOfFirst {
            it.sha256 == presentation.signedSha256
        }
        val receiptSignatureVersion = receiptSignatureIndex + 1
        Text("Presentación: Registrado manualmente · Firma $receiptSignatureVersion", fontWeight = FontWeight.SemiBold)
        Text(
            "${presentation.reference} · ${presentation.presentedOn.displayPresentationDate()}",
            style = MaterialTheme.typography.bodySmall
        )
    } ?: Text("Presentación manual: sin justificante registrado")
    Text("Aceptado: sin confirmación del destinatario")
    if (errorState.value.isNotBlank()) {
        GuidanceCard("Revisar", errorState.value, Modifier.fillMaxWidth(), "warning")
    }
    if (noticeState.value.isNotBlank()) {
        GuidanceCard("Guardado", noticeState.value, Modifier.fillMaxWidth(), "info")
    }

    Button(
        onClick = {
            requestSignature(
                invoice,
                filePicker,
                name,
                archive,
                companyId,
                noticeState,
                coroutineScope,
                busyState,
                errorState
            )
        },
        enabled = ready
    ) { Text("Generar y firmar") }

    // Regeneration from the certificate is offered only once a signature exists.
    if (currentSignature != null) {
        OutlinedButton(
            onClick = {
                requestSignatureFromCertificate(
                    filePicker,
                    name,
                    archive,
                    companyId,
                    invoice,
                    noticeState,
                    coroutineScope,
                    busyState,
                    errorState
                )
            },
            enabled = ready
        ) { Text("Regenerar desde certificado") }
    }

    OutlinedButton(
        onClick = {
            exportCopy(
                filePicker,
                name,
                archive,
                companyId,
                invoice,
                noticeState,
                coroutineScope,
                busyState,
                errorState
            )
        },
        enabled = ready
    ) { Text("Exportar copia") }

    Text(
        "El archivo se conserva en este equipo por empresa y factura. Exporta una copia a tu ubicación de respaldo.",
        style = MaterialTheme.typography.bodySmall
    )

    // Public recipients are sent to FACe, using its test validator for test documents. Other
    // recipients go to VALIDe, which checks only the signature.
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

    HorizontalDivider()
    Text("Firmas de esta factura", fontWeight = FontWeight.SemiBold)
    currentSignature?.let {
        TextButton(
            onClick = { signatureHistoryState.value = !signatureHistoryState.value },
            enabled = !busyState.value
        ) { Text(signatureHistoryButtonLabel(signatureHistoryState, archiveStatusState)) }
        if (signatureHistoryState.value) {
            // Lists the newest signature first. versionNumber receives the zero-based position,
            // which is 0 for the first stored signature. The !! carries the same requirement as
            // the "Firmado" line above.
            archiveStatusState.value!!.signatures.withIndex().reversed().forEach { indexed ->
                OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                    signatureVersionCard(
                        versionNumber = indexed.index,
                        version = indexed.value,
                        busy = busyState,
                        error = errorState,
                        notice = noticeState,
                        coroutineScope = coroutineScope,
                        filePicker = filePicker,
                        fileName = name,
                        archive = archive,
                        companyId = companyId,
                        invoice = invoice,
                        enabled = ready,
                        content = this
                    )
                }
            }
        }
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

    // The signing form appears for a first signature, or after the renewal button is pressed when
    // a signature already exists.
    if (currentSignature == null || renewingState.value) {
        // Signing stays blocked while the archived original needs review.
        if (archiveStatusState.value?.operationDateMismatch != true &&
            archiveStatusState.value?.fiscalQrMissing != true
        ) {
            if (renewingState.value) {
                GuidanceCard(
                    "Nueva versión firmada",
                    "Se firmará de nuevo la misma factura. Conservaremos todas las firmas anteriores y sus justificantes; el número y los datos fiscales no cambian.",
                    Modifier.fillMaxWidth(),
                    "info"
                )
                PremiumTextField(
                    renewalReasonState.value,
                    renewalReasonState::updateRenewalReason,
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
            OutlinedButton(
                onClick = {
                    pickCertificate(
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
            OutlinedTextField(
                passwordState.value,
                { passwordState.value = it },
                Modifier
                    .fillMaxWidth()
                    .semantics { contentType = ContentType.Password },
                enabled = !busyState.value,
                label = { Text("Contraseña del certificado") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            Text(
                "El certificado y su contraseña se utilizan en este equipo y no se incluyen en la copia de la factura.",
                style = MaterialTheme.typography.bodySmall
            )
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
                    { aliasState.value = it },
                    "Alias de la clave que quieres usar",
                    Modifier.fillMaxWidth(),
                    enabled = !busyState.value
                )
            }
            // The whole row, label included, is the click target. The Checkbox has no handler of
            // its own, so the row acts as a single toggle.
            Row(
                modifier = Modifier
                    .selectable(
                        selected = authorizedState.value,
                        enabled = !busyState.value,
                        role = null,
                        onClick = { authorizedState.value = !authorizedState.value }
                    )
                    .semantics { },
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
            Button(
                onClick = {
                    signAction(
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

    // Both FACe panels become active only once a signature exists and signing is allowed.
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

    // The FACe portal link appears only for real documents addressed to a public recipient.
    if (!testDocument && invoice.recipientType == "public") {
        TextButton(
            onClick = { openPage(openOfficialPage, errorState, "https://face.gob.es/") },
            enabled = !busyState.value
        ) { Text("Abrir FACe") }
    }

    if (!recordingPresentationState.value) {
        OutlinedButton(
            onClick = {
                registerReceiptAction(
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

    if (recordingPresentationState.value) {
        Text("Registro manual del justificante", fontWeight = FontWeight.SemiBold)
        Text(
            "Selecciona el archivo entregado por el portal y la versión firmada que presentaste. Este registro conserva tu evidencia; no confirma la aceptación del destinatario.",
            style = MaterialTheme.typography.bodySmall
        )
        OutlinedButton(
            onClick = {
                pickReceiptFile(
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
            receiptReferenceState::updateReceiptReference,
            "Referencia del registro *",
            Modifier.fillMaxWidth(),
            enabled = !busyState.value
        )
        QuoteDateField(
            "Fecha de presentación *",
            receiptDateState.value,
            receiptDateState::updateReceiptDate,
            enabled = !busyState.value,
            modifier = Modifier.fillMaxWidth()
        )
        val receiptPresentedOn = receiptDateState.value.presentationDate()
        val selectedSignatureTime = archiveStatusState.value?.signatures
            ?.firstOrNull { it.sha256 == receiptSignatureHashState.value }
            ?.let { version ->
                runCatching {
                    // signedAt is read as an offset timestamp and moved to Madrid time before
                    // taking the day. A signature at 23:30 UTC therefore counts as the next
                    // calendar day in Madrid (00:30 in winter, 01:30 in summer), which moves the
                    // earliest allowed presentation date forward by one day. If signedAt can't be
                    // parsed the result is null and this bound is dropped.
                    java.time.OffsetDateTime.parse(version.signedAt)
                        .atZoneSameInstant(java.time.ZoneId.of("Europe/Madrid"))
                        .toLocalDate()
                }.getOrNull()
            }
        val invoiceIssuedOn = runCatching {
            java.time.LocalDate.parse(invoice.issueDate)
        }.getOrNull()
        // The presentation can't be in the future nor before the issue date or the selected signature.
        val minimumPresentationDate = listOfNotNull(invoiceIssuedOn, selectedSignatureTime).maxOrNull()
        // Today is taken in Madrid rather than in the device zone, so the upper bound uses the
        // same zone as the signature day above.
        val todayInSpain = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Madrid"))
        val presentationDateAtEarlierVersion = receiptPresentedOn != null &&
            minimumPresentationDate != null &&
            receiptPresentedOn.isBefore(minimumPresentationDate)
        // The date is valid only when the typed text parses, is not after today in Madrid, and is
        // not before the minimum. A blank or unparseable date is never valid, which keeps the save
        // button disabled.
        val presentationDateIsValid = receiptPresentedOn != null &&
            !receiptPresentedOn.isAfter(todayInSpain) &&
            !presentationDateAtEarlierVersion
        // The error is shown only once something has been typed, so an empty field disables saving
        // without any message.
        if (receiptDateState.value.isNotBlank() && !presentationDateIsValid) {
            Text(
                when {
                    // presentationDateAtEarlierVersion is only true when minimumPresentationDate
                    // is non-null, and the !! below relies on that.
                    presentationDateAtEarlierVersion ->
                        "La presentación no puede ser anterior a la emisión o a la firma seleccionada (${minimumPresentationDate!!.format(presentationDateFormat)})."
                    else -> "Introduce una fecha válida que no sea posterior a hoy."
                },
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text("Versión firmada que presentaste", fontWeight = FontWeight.SemiBold)
        archiveStatusState.value?.signatures?.forEachIndexed { index, version ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = receiptSignatureHashState.value == version.sha256,
                        enabled = !busyState.value,
                        role = null,
                        onClick = { receiptSignatureHashState.selectReceiptSignature(version) }
                    )
                    .semantics {
                        // Screen readers get the one-based version number, matching the visible
                        // "Firma" label.
                        contentDescription = "Versión firmada ${index + 1}"
                    },
                verticalAlignment = Alignment.Top
            ) {
                // onClick is null so that selection goes through the row's selectable, which makes
                // the label part of the tap area.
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
        Button(
            onClick = {
                registerPresentation(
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
        TextButton(
            onClick = {
                recordingPresentationState.value = false
                receiptState.value = null
            },
            enabled = !busyState.value
        ) { Text("Cancelar") }
    }

    if (!archiveStatusState.value?.presentations.isNullOrEmpty()) {
        TextButton(
            onClick = { receiptHistoryState.value = !receiptHistoryState.value },
            enabled = !busyState.value
        ) { Text(receiptHistoryButtonContent(receiptHistoryState, archiveStatusState)) }
        if (receiptHistoryState.value) {
            // Shows the newest presentation first. The !! relies on the non-empty check above
            // within the same composition.
            archiveStatusState.value!!.presentations.asReversed().forEach { item ->
                OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                    presentationCard(item, archiveStatusState, content = this)
                }
            }
        }
    }
}

/**
 * With STRICT resolving, uuuu (proleptic year) avoids the era that yyyy would require. Day and
 * month are zero-padded, so the fifth of March formats as "05/03/" followed by the year.
 */
private val presentationDateFormat = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT)
