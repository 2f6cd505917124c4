/*
 * Adapts chooseElectronicInvoiceFile to the picker function type the UI actions accept, passing
 * both arguments through.
 */
package es.rentatec.decatransportes.ui

import java.io.File

private object ChooseFileFunction : (ElectronicInvoiceFileKind, String) -> File? {
    override fun invoke(
        p1: ElectronicInvoiceFileKind,
        p2: String
    ): File? = chooseElectronicInvoiceFile(
        p1,
        p2
    )
}
