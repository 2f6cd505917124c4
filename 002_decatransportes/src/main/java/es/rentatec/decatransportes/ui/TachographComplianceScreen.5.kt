package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.tachograph.TachoTechnicalAuthenticationStatus
import es.rentatec.decatransportes.tachograph.TachoTechnicalReport
import es.rentatec.decatransportes.tachograph.TachoTechnicalStatus

// Technical review result: status card, signature summary, vehicle data and the
// expandable list of checked records (shown in pages of 20).
@Composable
fun TachographTechnicalResult(report: TachoTechnicalReport) {
    var details by remember(report) { mutableStateOf(false) }
    // Keyed on the report, so a new report collapses the list and starts again at 20 rows instead
    // of keeping the previous page count.
    var shownRecords by remember(report) { mutableIntStateOf(20) }
    val title = when (report.status) {
        TachoTechnicalStatus.COMPLETED -> "Resultado de la revisión técnica"
        TachoTechnicalStatus.NOT_AVAILABLE -> "Verificación no disponible"
        TachoTechnicalStatus.FAILED -> "No se completó la verificación"
    }
    // Any status other than COMPLETED, including NOT_AVAILABLE, uses the warning tone.
    GuidanceCard(
        title,
        report.message,
        tone = if (report.status == TachoTechnicalStatus.COMPLETED) "info" else "warning"
    )
    Text(
        "Estructura: ${report.parseSummary}",
        color = brandInk,
        fontSize = 13.sp
    )
    Text(
        tachoTechnicalSignatureLabel(report),
        color = brandNavy,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
    Text(
        "Revocación no comprobada · revisión local sin conexión. No acredita vigencia, cobertura obligatoria ni cumplimiento legal.",
        color = textMuted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
    Text(
        "Resultado de esta sesión · no incluido en «Resumen para imprimir».",
        color = textMuted,
        fontSize = 11.sp
    )
    report.vehicle?.let { vehicle ->
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = softBlue
        ) {
            Column(Modifier.padding(12.dp)) {
                Text(vehicle.toString(), color = brandInk, fontSize = 12.sp)
            }
        }
    }
    // Blank strings mean the value is absent; these optional lines are skipped rather than shown
    // empty.
    if (report.sha256.isNotBlank()) {
        Text(
            "Huella del original analizado: ${report.sha256}",
            color = textMuted,
            fontSize = 11.sp
        )
    }
    if (report.parseError.isNotBlank()) {
        Text(
            "Estructura · ${report.parseError}",
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp
        )
    }
    if (report.authenticationError.isNotBlank()) {
        Text(
            "Firmas · ${report.authenticationError}",
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp
        )
    }
    // With no records there is nothing to expand, so neither button appears.
    if (report.records.isNotEmpty()) {
        TextButton(
            onClick = { details = !details }
        ) {
            Text(
                if (details) "Ocultar firmas e integridad" else "Ver firmas e integridad (${report.signedRecords})"
            )
        }
        if (details) {
            report.records.take(shownRecords)
                .forEach { record ->
                    Text(record.label, color = textMuted, fontSize = 12.sp)
                }
        }
        // Shown only while records remain hidden. With 45 records the clicks show 20, 40, then 60;
        // take() then returns all 45 and the button disappears.
        if (details && shownRecords < report.records.size) {
            TextButton(onClick = { shownRecords += 20 }) { Text("Mostrar más") }
        }
    }
}

/**
 * An exhaustive when over the enum with no else, so a new authentication status fails to compile
 * until it gets a label here.
 */
fun tachoTechnicalSignatureLabel(report: TachoTechnicalReport): String = when (report.authenticationStatus) {
    TachoTechnicalAuthenticationStatus.VERIFIED_ALL -> "Firmas y cadenas verificadas: ${report.verifiedRecords} de ${report.signedRecords} registros firmados presentes."
    TachoTechnicalAuthenticationStatus.PARTIAL -> "Verificación parcial: ${report.verifiedRecords} verificadas, ${report.failedRecords} con error y ${report.unverifiedRecords} sin verificar."
    TachoTechnicalAuthenticationStatus.FAILED_OR_MISSING -> "Firmas no acreditadas: ${report.failedRecords} con error y ${report.unverifiedRecords} sin verificar."
    TachoTechnicalAuthenticationStatus.NOT_VERIFIED -> "Firmas no verificadas. No se ha acreditado autenticidad."
}
