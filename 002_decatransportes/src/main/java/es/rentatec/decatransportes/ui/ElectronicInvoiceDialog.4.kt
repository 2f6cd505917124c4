package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.ElectronicSignatureVersion
import es.rentatec.decatransportes.util.InvoiceElectronicArchive
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

/**
 * Card for one stored signature version. Its button stays disabled until ready is true.
 */
@Composable
private fun ColumnScope.signatureCard(
    index: Int,
    version: ElectronicSignatureVersion,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    filePicker: (
        (String, (android.net.Uri) -> Unit) -> Unit
    ),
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
        // Index is zero-based, so the first version is labelled "Firma 1".
        Text(
            "Firma ${index + 1} · ${version.signedAt}",
            fontWeight = FontWeight.SemiBold
        )
        // A blank reason would only add an empty line, so it is skipped.
        if (version.reason.isNotBlank()) {
            Text(version.reason, style = MaterialTheme.typography.bodySmall)
        }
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
                    onSignClick(
                        filePicker,
                        name,
                        index,
                        archive,
                        companyId,
                        invoice,
                        version,
                        scope,
                        busy,
                        error,
                        notice
                    )
                }
            }
        ) {
            signButtonLabel(index)
        }
    }
}

private fun renewalReasonChanged(
    renewalReason: MutableState<String>,
    value: String
) {
    renewalReason.value = value
}

private fun onPickCertificateClick(
    filePicker: (
        (String, (android.net.Uri) -> Unit) -> Unit
    ),
    certificate: MutableState<File?>,
    password: MutableState<String>,
    authorized: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>
) {
    operation(
        scope = scope,
        busy = busy,
        error = error,
        notice = notice,
        message = "No se pudo seleccionar el certificado."
    ) {
        pickCertificate(filePicker, certificate, password, authorized)
    }
}

private fun passwordSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Contraseña del certificado"
}

private fun passwordChanged(
    password: MutableState<String>,
    value: String
) {
    password.value = value
}

private fun aliasChanged(
    alias: MutableState<String>,
    value: String
) {
    alias.value = value
}

private fun authorizationSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription =
        "Autorización para firmar por la empresa"
}

/**
 * Starts signing only with a certificate selected and no other operation running. On any other tap
 * it does nothing.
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
    filePicker: (
        (String, (android.net.Uri) -> Unit) -> Unit
    ),
    name: String,
    renewing: MutableState<Boolean>,
    archive: InvoiceElectronicArchive,
    companyId: Long,
    archiveStatus: MutableState<String?>,
    authorized: MutableState<Boolean>,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    error: MutableState<String?>
) {
    // Returns before the password is touched, so a tap with no certificate or while busy keeps the
    // typed password.
    val cert = certificate(certificate) ?: return
    if (isBusy(busy)) {
        return
    }
    // The password is copied and the field cleared before signing starts.
    val secret = password(password).toCharArray()
    setPassword(password, "")
    // A blank alias becomes null rather than an empty string.
    val keyAlias = alias(alias).trim().ifBlank { null }
    // The reason is trimmed and may end up empty.
    val reason = renewalReason(renewalReason).trim()
    // Captured before the coroutine starts, so signing refers to the signature shown when the
    // button was tapped. It is null when there is no current signature.
    val previousHash = currentSignature?.sha256
    operation(
        scope = scope,
        busy = busy,
        error = error,
        notice = notice,
        message = "No se ha podido firmar."
    ) {
        signCertificateAction(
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
 * Clears any earlier receipt and reference so a new presentation never reuses them.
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
    // Defaults to today in Madrid time, written in ISO-8601 form (year-month-day), and not in the
    // device zone.
    receiptDate.value = LocalDate.now(ZoneId.of("Europe/Madrid")).toString()
    // Preselects the current signature, so the receipt is tied to it unless the user picks another
    // version.
    receiptSignatureHash.value = currentSignature?.sha256
}

private fun onPickReceiptClick(
    filePicker: (
        (String, (android.net.Uri) -> Unit) -> Unit
    ),
    receipt: MutableState<File?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>
) {
    operation(
        scope = scope,
        busy = busy,
        error = error,
        notice = notice,
        message = "No se pudo seleccionar el justificante."
    ) {
        pickReceipt(filePicker, receipt)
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

private fun receiptSignatureHashFromVersion(
    version: ElectronicSignatureVersion,
    receiptSignatureHash: MutableState<String?>
) {
    receiptSignatureHash.value = version.sha256
}

private fun receiptSignatureSemantics(
    index: Int,
    semantics: SemanticsPropertyReceiver
) {
    // Uses the same one-based numbering as the card titles, so screen readers match the visible
    // labels.
    semantics.contentDescription =
        "Firma ${index + 1} para el justificante"
}

private fun onRegisterPresentation(
    date: LocalDate?,
    receipt: MutableState<File?>,
    receiptSignatureHash: MutableState<String?>,
    receiptReference: MutableState<String>,
    archive: InvoiceElectronicArchive,
    companyId: Long,
    invoice: PassengerInvoice,
    archiveStatus: MutableState<String?>,
    recordingPresentation: MutableState<Boolean>,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Any missing input returns silently with no error shown. The busy flag and the form stay as
    // they are.
    val selected = receipt(receipt) ?: return
    val presentedOn = date ?: return
    // This is null when the presentation was started with no current signature, so nothing is
    // registered until a version is picked.
    val signatureHash = receiptSignatureHash(receiptSignatureHash) ?: return
    val reference = receiptReference(receiptReference).trim()
    operation(
        scope = scope,
        busy = busy,
        error = error,
        notice = notice,
        message = "No se pudo registrar el justificante."
    ) {
        registerPresentationAction(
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
