package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.ElectronicSignatureVersion
import es.rentatec.decatransportes.util.InvoiceElectronicArchive

import java.awt.Desktop
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.filechooser.FileNameExtensionFilter

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

fun copyElectronicArtifact(source: File, target: File): File {
    val from = source.toPath().toRealPath()
    // toRealPath would fail for a target that does not exist yet, so the target is only made
    // absolute and normalized.
    val to = target.toPath().toAbsolutePath().normalize()
    // Copying a file onto itself would replace it with a copy of itself, so that case returns
    // early. isSameFile is only asked when the target exists.
    if (Files.exists(to) && Files.isSameFile(from, to)) return target
    // Only non-empty regular files of at most 4 MiB are copied.
    require(Files.isRegularFile(from) && Files.size(from) in 1..4_194_304) {
        "El archivo electrónico no es válido."
    }
    // Reading the whole file into memory is bounded by the 4 MiB check above (4 × 1024 × 1024 =
    // 4,194,304 bytes).
    val expected = Files.readAllBytes(from)
    // The temporary file sits in the target's own directory, so the later move is a rename on the
    // same file system and can be atomic.
    val temporary = Files.createTempFile(to.parent, ".factura-", ".tmp")
    try {
        // createTempFile already made the file, so the channel only needs WRITE.
        FileChannel.open(temporary, StandardOpenOption.WRITE).use { channel ->
            val buffer = ByteBuffer.wrap(expected)
            // A single write may store fewer bytes than remain, so it repeats until the buffer is
            // drained.
            while (buffer.hasRemaining()) channel.write(buffer)
            // Flushes content and metadata to storage before the read-back check and the move.
            channel.force(true)
        }
        // The temporary copy is read back and compared before it replaces the target.
        require(Files.readAllBytes(temporary).contentEquals(expected)) {
            "No se ha podido comprobar la copia de la factura."
        }
        try {
            Files.move(
                temporary,
                to,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Some file systems refuse atomic moves. This fallback still replaces an existing
            // target.
            Files.move(temporary, to, StandardCopyOption.REPLACE_EXISTING)
        }
    } finally {
        // After a successful move the temporary path no longer exists and this does nothing. After
        // any failure it removes the leftover partial copy.
        Files.deleteIfExists(temporary)
    }
    return target
}

private fun showElectronicInvoiceChooser(
    save: Boolean,
    result: Ref.ObjectRef<File?>,
    kind: ElectronicInvoiceFileKind,
    suggestedName: String,
) {
    val chooser = JFileChooser().apply {
        dialogTitle = when (kind) {
            ElectronicInvoiceFileKind.CERTIFICATE -> "Seleccionar certificado de la empresa"
            ElectronicInvoiceFileKind.RECEIPT -> "Seleccionar justificante de presentación"
            ElectronicInvoiceFileKind.BUNDLE -> "Guardar copia completa de esta factura"
            else -> "Guardar factura electrónica"
        }
        fileFilter = when (kind) {
            ElectronicInvoiceFileKind.CERTIFICATE ->
                FileNameExtensionFilter("Certificado PKCS#12", "p12", "pfx")
            ElectronicInvoiceFileKind.RECEIPT ->
                FileNameExtensionFilter("Justificante (PDF, XML o CSV; hasta 10 MB)", "pdf", "xml", "csv")
            ElectronicInvoiceFileKind.BUNDLE ->
                FileNameExtensionFilter("Copia de factura (.zip)", "zip")
            ElectronicInvoiceFileKind.XML ->
                FileNameExtensionFilter("Facturae sin firmar (.xml)", "xml")
            ElectronicInvoiceFileKind.SIGNED ->
                FileNameExtensionFilter("Facturae firmado (.xsig)", "xsig", "xml")
        }
        isAcceptAllFileFilterUsed = false
        if (suggestedName.isNotBlank()) selectedFile = File(suggestedName)
    }
    val selected = if (save) chooser.showSaveDialog(null) else chooser.showOpenDialog(null)
    // On cancel or error, result.element keeps whatever it held before.
    if (selected != JFileChooser.APPROVE_OPTION) return
    val file = chooser.selectedFile
    // Only save dialogs ask before overwriting. Declining leaves result.element unchanged.
    if (save && file.exists()) {
        val confirmed = JOptionPane.showConfirmDialog(
            null,
            "El archivo ya existe. ¿Quieres reemplazarlo?",
            "Guardar factura",
            JOptionPane.YES_NO_OPTION,
        ) == JOptionPane.YES_OPTION
        if (!confirmed) return
    }
    result.element = file
}

@Composable
private fun RowScope.MunicipalInvoiceHelpButtonText(expanded: MutableState<Boolean>) {
    Text(
        if (isMunicipalHelpExpanded(expanded)) "Ocultar guía para ayuntamientos" else "Cómo facturar a un ayuntamiento",
        fontWeight = FontWeight.SemiBold,
    )
}

private fun isMunicipalHelpExpanded(value: MutableState<Boolean>): Boolean = value.value

private fun setMunicipalHelpExpanded(value: MutableState<Boolean>, expanded: Boolean) {
    value.value = expanded
}

private fun openElectronicInvoiceLink(link: URI) {
    Desktop.getDesktop().browse(link)
}

private fun DisposableEffectScope.electronicInvoicePasswordEffect(
    sensitivePassword: MutableState<String>,
): DisposableEffectResult = onDispose { sensitivePassword.value = "" }

private fun dismissUnlessBusy(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    // Dismissal is ignored while an operation is running.
    if (!isElectronicInvoiceBusy(busy)) onDismiss()
}

private fun saveFacturae(
    invoice: PassengerInvoice,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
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
    filePicker(ElectronicInvoiceFileKind.XML, defaultFileName)?.let { archive.exportUnsigned(invoice, companyId, it) }
    notice.value = "Facturae guardado."
}

private fun saveSignature(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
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
    filePicker(ElectronicInvoiceFileKind.SIGNED, defaultName)?.let {
        archive.exportSignature(
            companyId,
            invoice.id,
            invoice.signedPayloadSha256.orEmpty(),
            it,
        )
    }
    notice.value = "Firma guardada."
}

private fun exportFullCopy(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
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
    filePicker(ElectronicInvoiceFileKind.BUNDLE, defaultName)?.let { archive.exportBundle(companyId, invoice.id, it) }
    notice.value = "Copia completa exportada."
}

private fun saveSignatureVersion(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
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
    filePicker(ElectronicInvoiceFileKind.SIGNED, defaultName)?.let {
        // The zero-based index is passed on unchanged.
        archive.exportSignatureVersion(companyId, invoice.id, index, version, it)
    }
}

@Composable
private fun RowScope.SignatureVersionButtonText(index: Int) {
    // index is zero-based but shown one-based, so index 0 reads "Guardar firma 1".
    Text("Guardar firma ${index + 1}")
}
