/*
 * Asks the picker, on the IO dispatcher, for a signed-file destination whose name comes from the
 * invoice number.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun pickSignedFile(
    picker: (ElectronicInvoiceFileKind, String) -> File?,
    number: String,
    isRenewing: MutableState<Boolean>,
): File? = withContext(Dispatchers.IO) {
    // For example, number 42 gives 42-nueva-firma.xsig while renewing and 42.xsig otherwise.
    val suffix = if (isRenewing.value) "-nueva-firma.xsig" else ".xsig"
    picker(ElectronicInvoiceFileKind.SIGNED, "$number$suffix")
}
