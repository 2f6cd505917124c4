/*
 * Draws one row of a document list in Compose: a status badge, summary text, a PDF button and an
 * overflow menu of actions. The caller builds ViajerosDocumentRowContent with the document and its
 * callbacks, then calls it like a function to lay the row out. Whether the menu is open lives in
 * actionsState, which the caller owns. Choosing a QR entry writes the document into qrDocState for
 * the caller to act on. The row and the menu both branch on standaloneCircuit: circuit documents
 * show a period and send details to the PDF, while trips show route, date, plate and drivers.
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
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.rentatec.decatransportes.model.DecaDocument

@Composable
private fun PdfButtonLabel() {
    Text("PDF", fontSize = 12.sp)
}

@Composable
private fun MoreActionsIcon() {
    Icon(
        Icons.Outlined.MoreVert,
        contentDescription = "Más acciones",
    )
}

/**
 * Picks the menu label by audience: true gives the driver wording and false gives the passenger
 * wording.
 */
@Composable
private fun QrGenerateFormatted(conductor: Boolean): String =
    if (conductor) "Generar QR para el conductor" else "Generar QR para viajeros"

@Composable
private fun PassengersFormatted(pasajeros: Int): String =
    "$pasajeros viajeros"

/**
 * Holds no state of its own beyond the two MutableState holders, so opening the menu or choosing a
 * QR document is visible to whoever passed those holders in.
 */
internal class ViajerosDocumentRowContent(
    private val document: DecaDocument,
    private val onPdf: (DecaDocument) -> Unit,
    private val actionsState: MutableState<Boolean>,
    private val canCreate: Boolean,
    private val onRepeat: (DecaDocument) -> Unit,
    private val onRevisionStandalone: (DecaDocument) -> Unit,
    private val onRevision: (DecaDocument) -> Unit,
    private val qrDocState: MutableState<DecaDocument?>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge background marks the current version (softBlue) against superseded ones
            // (appBackground), matching the pill beside the number.
            Surface(
                modifier = Modifier.size(44.dp),
                shape = RoundedCornerShape(10.dp),
                color = if (document.isCurrent) softBlue else appBackground,
            ) {
                DocumentBadge(document)
            }

            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Shows the document number and version, so each version of the same number
                    // gets its own row, for example "#42 · v3".
                    Text("#${document.id} · v${document.version}", color = brandNavy, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    ErpStatusPill(
                        label = if (document.isCurrent) "Vigente" else "Sustituida",
                        tone = if (document.isCurrent) "success" else "neutral",
                    )
                }
                // Circuit documents only show their period here, because routes, plates and
                // drivers are left to the PDF.
                if (document.standaloneCircuit) {
                    Text(
                        "Circuito · ${document.circuitPeriodStart} a ${document.circuitPeriodEnd}",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "Recorridos, matrículas y conductores: ver PDF",
                        color = textMuted,
                        fontSize = 12.sp,
                    )
                } else {
                    Text(
                        "${document.origen} → ${document.destino}",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    // Blank parts are dropped before joining, so the separator never dangles: date
                    // F and plate M give "F · M", a blank plate gives "F", and both blank give an
                    // empty line.
                    Text(
                        listOf(document.fechaServicio, document.matricula).filter { it.isNotBlank() }.joinToString(" · "),
                        color = textMuted,
                        fontSize = 12.sp,
                    )
                    if (document.teamDriving) {
                        Text("CONDUCCIÓN EN EQUIPO", color = brandBlueDark, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(document.driverLabel, color = brandInk, fontSize = 12.sp)
                }
                // Appears for both circuit and trip documents; the text says the PDF can still be
                // opened but the sheet should be refreshed before it is changed.
                if (!document.historyTypeVerified) {
                    Text(
                        "No se ha podido verificar el tipo de hoja. PDF disponible; actualizar antes de modificar.",
                        color = textMuted,
                        fontSize = 11.sp,
                    )
                }
                // Team-driving trips list each driver with an identity number, and drivers whose
                // dni is blank are skipped.
                if (!document.standaloneCircuit && document.teamDriving) {
                    document.documentDrivers.forEach { driver ->
                        if (driver.dni.isNotBlank()) {
                            Text("${driver.name} · ${driver.dni}", color = textMuted, fontSize = 11.sp)
                        }
                    }
                }
                // The contracting company line only shows for trips, and only when it is not
                // blank; it is cut to one line.
                if (!document.standaloneCircuit && document.empresaContratante.isNotBlank()) {
                    Text(
                        document.empresaContratante,
                        color = textMuted,
                        fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }

	            // Opens the PDF through the caller's onPdf callback; this path does not depend on
	            // canCreate or on historyTypeVerified.
	            OutlinedButton(
	                onClick = { onPdf(document) },
	                modifier = Modifier.heightIn(min = 36.dp),
	                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
	            ) {
	                PdfButtonLabel()
	            }

	            Box {
	                // Only sets the shared flag to true; the DropdownMenu below reads the same
	                // flag to open.
	                IconButton(
	                    onClick = { actionsState.value = true },
	                    modifier = Modifier
	                        .size(36.dp)
	                        .semantics {
	                            contentDescription = "Acciones documento #${document.id} v${document.version}"
	                        },
	                ) {
	                    MoreActionsIcon()
	                }
                // Dismissing the menu resets the flag, and every item also clears it before doing
                // its own work, so the menu closes after any choice.
                DropdownMenu(expanded = actionsState.value, onDismissRequest = { actionsState.value = false }) {
                    // Iterating false then true puts the passenger QR item first. Both items store
                    // the same document in qrDocState; the boolean only changes the label.
                    listOf(false, true).forEach { conductor ->
                        DropdownMenuItem(
                            text = { Text(QrGenerateFormatted(conductor), fontSize = 13.sp) },
                            onClick = {
                                actionsState.value = false
                                qrDocState.value = document
                            },
                        )
                    }
                    // Shows the passenger total as a menu entry whose click only closes the menu.
                    DropdownMenuItem(
                        text = { Text(PassengersFormatted(document.totalPasajeros), fontSize = 13.sp) },
                        onClick = { actionsState.value = false },
                    )
                    androidx.compose.material3.HorizontalDivider()
                    // Three cases. Circuits with canCreate get duplicate and standalone revision.
                    // Circuits without canCreate get a read-only notice. All other documents fall
                    // to the trip actions.
                    if (canCreate && document.standaloneCircuit) {
                        DropdownMenuItem(
                            text = { Text("Duplicar circuito", fontSize = 13.sp) },
                            onClick = {
                                actionsState.value = false
                                onRepeat(document)
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Revisar y publicar nueva versión", fontSize = 13.sp) },
                            onClick = {
                                actionsState.value = false
                                onRevisionStandalone(document)
                            },
                        )
                    } else if (document.standaloneCircuit) {
                        DropdownMenuItem(
                            text = { Text("Circuito: solo consulta", fontSize = 13.sp, color = textMuted) },
                            onClick = { actionsState.value = false },
                        )
                    } else {
                        // Trip documents get duplicate and revision whatever canCreate is, since
                        // only the circuit branches test it.
                        DropdownMenuItem(
                            text = { Text("Duplicar viaje", fontSize = 13.sp) },
                            onClick = {
                                actionsState.value = false
                                onRepeat(document)
                            },
                        )
                        // Trip revisions go to onRevision, while circuit revisions above go to
                        // onRevisionStandalone.
                        DropdownMenuItem(
                            text = { Text("Revisar y publicar nueva versión", fontSize = 13.sp) },
                            onClick = {
                                actionsState.value = false
                                onRevision(document)
                            },
                        )
                    }
                }
            }
        }
    }
}
