/*
 * Passes an invoice PDF file to DesktopFiles.revealFile, giving the UI one call for it.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.DesktopFiles
import java.io.File

fun revealInvoicePdf(file: File) {
    DesktopFiles.revealFile(file)
}
