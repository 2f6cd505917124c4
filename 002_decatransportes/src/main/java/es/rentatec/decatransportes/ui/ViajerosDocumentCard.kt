/*
 * Draws one row of a document list: a version badge, a text column with route, date, plate,
 * drivers and contracting company, a PDF button and an overflow menu. DocumentCard does not keep
 * its menu and QR state itself. The caller passes in MutableState holders, so the caller owns the
 * open menu flag and the document picked for QR reading. DocumentBadge fills the row's leading
 * square and takes its colour from the same isCurrent flag as the status pill.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.rentatec.decatransportes.model.DecaDocument
import androidx.compose.foundation.layout.fillMaxSize

@Composable
private fun DocumentCard(
    document: DecaDocument,
    onPdf: (DecaDocument) -> Unit,
    actionsState: MutableState<Boolean>,
    onRepeat: (DecaDocument) -> Unit,
    onRevision: (DecaDocument) -> Unit,
    qrDocState: MutableState<DecaDocument?>
) {
    // Delegating to the caller's MutableState means each write here changes state the caller can
    // observe and reset.
    var actions by actionsState
    var qrDoc by qrDocState
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 44dp tile is soft blue only for the current version, matching the badge text colour
        // chosen in DocumentBadge.
        Surface(
            modifier = Modifier.size(44.dp),
            shape = RoundedCornerShape(10.dp),
            color = if (document.isCurrent) softBlue else appBackground
        ) { DocumentBadge(document) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("#${document.id} · v${document.version}", color = brandNavy, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // The label and its tone both follow isCurrent, so a current document gets
                // "Vigente" with "success" and any other gets "Sustituida" with "neutral".
                ErpStatusPill(if (document.isCurrent) "Vigente" else "Sustituida", if (document.isCurrent) "success" else "neutral")
            }
            Text("${document.origen} → ${document.destino}", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Blank parts are dropped before joining, so no separator is left dangling. For
            // example, date "12/03" with a blank plate shows just "12/03", and if both are blank
            // the line is empty.
            Text(listOf(document.fechaServicio, document.matricula).filter { it.isNotBlank() }.joinToString(" · "), color = textMuted, fontSize = 12.sp)
            // The team-driving banner and the driver list below both depend on teamDriving, so
            // single-driver documents show only driverLabel.
            if (document.teamDriving) Text("CONDUCCIÓN EN EQUIPO", color = brandBlueDark, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(document.driverLabel, color = brandInk, fontSize = 12.sp)
            if (document.teamDriving) {
                // Drivers with a blank dni are skipped, so the list can be shorter than
                // documentDrivers.
                document.documentDrivers.forEach { driver ->
                    if (driver.dni.isNotBlank()) Text("${driver.name} · ${driver.dni}", color = textMuted, fontSize = 11.sp)
                }
            }
            // The contracting company line is left out when the value is blank and is cut to one
            // line otherwise.
            if (document.empresaContratante.isNotBlank()) Text(document.empresaContratante, color = textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Vertical padding is zero and the height has a 36dp floor, so the button lines up with
        // the 36dp menu icon.
        OutlinedButton(onClick = { onPdf(document) }, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp), modifier = Modifier.heightIn(min = 36.dp)) { Text("PDF", fontSize = 13.sp) }
        Box {
            // The icon has no description, so the button's semantics carries one that includes the
            // document id to tell rows apart.
            IconButton(onClick = { actions = true }, modifier = Modifier.size(36.dp).semantics { contentDescription = "Acciones del documento ${document.id}" }) { Icon(Icons.Default.MoreVert, null) }
            DropdownMenu(expanded = actions, onDismissRequest = { actions = false }) {
                // Every item closes the menu before its action runs.
                DropdownMenuItem(text = { Text("Repetir en nueva cesión") }, onClick = { actions = false; onRepeat(document) })
                DropdownMenuItem(text = { Text("Aplicar corrección sin cambiar QR") }, onClick = { actions = false; onRevision(document) })
                // This item calls no callback and only stores the document in the caller-owned
                // state.
                DropdownMenuItem(text = { Text("Leer por cámara QR manual") }, onClick = { actions = false; qrDoc = document })
            }
        }
    }
}

/** The square badge at the start of a document row: "C" for a standalone circuit, else the version. */
@Composable
fun DocumentBadge(document: DecaDocument) {
    // fillMaxSize makes the box fill the 44dp surface it is placed in, which centres the label
    // within that tile.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            if (document.standaloneCircuit) "C" else "v${document.version}",
            color = if (document.isCurrent) brandBlue else textMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
