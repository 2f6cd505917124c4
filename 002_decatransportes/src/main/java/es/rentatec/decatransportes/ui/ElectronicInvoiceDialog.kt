package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Help
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import javax.swing.JFileChooser
import javax.swing.SwingUtilities

/**
 * STRICT only affects parsing, where it rejects "yyyy" without an era, so the proleptic year
 * "uuuu" is used here. Formatting with this pattern gives "dd/MM/uuuu".
 */
private val presentationDateFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT)

/**
 * XML, SIGNED and BUNDLE show a save dialog; every other kind shows an open dialog. Returns null
 * when the user cancels or closes the dialog.
 */
fun chooseElectronicInvoiceFile(
    kind: ElectronicInvoiceFileKind,
    suggested: String
): File? {
    val save = kind in setOf(
        ElectronicInvoiceFileKind.XML,
        ElectronicInvoiceFileKind.SIGNED,
        ElectronicInvoiceFileKind.BUNDLE
    )
    var result: File? = null
    // The lambda writes to the captured result. invokeAndWait blocks until it finishes, so result
    // is set before the return.
    val choose = {
        val dialog = JFileChooser().apply {
            dialogTitle = when (kind) {
                ElectronicInvoiceFileKind.XML -> "Guardar factura XML"
                ElectronicInvoiceFileKind.SIGNED -> "Guardar FacturaE firmada"
                ElectronicInvoiceFileKind.BUNDLE -> "Guardar paquete de factura"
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
    return result
}

/**
 * Trims the input, then parses ISO yyyy-MM-dd. Returns null for empty or malformed text instead of
 * throwing.
 */
private fun presentationDate(value: String): LocalDate? = runCatching {
    LocalDate.parse(value.trim())
}.getOrNull()

/**
 * "2024-03-05" becomes "05/03/2024". Text that doesn't parse is returned unchanged, and it is not
 * trimmed first, so padded input falls back to the raw value.
 */
private fun displayPresentationDate(value: String): String = runCatching {
    LocalDate.parse(value).format(presentationDateFormat)
}.getOrDefault(value)

@Composable
fun MunicipalInvoiceHelp() {
    // The help starts collapsed. The flag lives only while this composable stays in the
    // composition.
    var expanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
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
 * Shows a bold title above a smaller explanation, 3dp apart.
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
