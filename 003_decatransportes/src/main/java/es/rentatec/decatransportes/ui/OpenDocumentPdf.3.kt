/*
 * Downloads and opens a document's PDF and returns the file. For example, id 42 at version 3
 * becomes DeCa-Viajeros-42-v3.pdf.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.util.DesktopFiles

import java.io.File

suspend fun openDocumentPdf(d: DecaDocument): File =
    DesktopFiles.downloadAndOpenPdf(d.pdfUrl, "DeCa-Viajeros-${d.id}-v${d.version}.pdf")
