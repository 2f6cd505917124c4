/*
 * Requests a BUNDLE file from the picker, suggesting a zip name, and returns null unchanged.
 */
package es.rentatec.decatransportes.ui

import java.io.File

fun pickBundleFile(filePicker: (ElectronicInvoiceFileKind, String) -> File?, name: String): File? =
    filePicker(ElectronicInvoiceFileKind.BUNDLE, "$name-archivo-completo.zip")
