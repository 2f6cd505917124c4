/*
 * Lets the user pick a receipt file through the injected picker and keeps the choice in Compose
 * state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun chooseReceipt(
    filePicker: (ElectronicInvoiceFileKind, String) -> File?,
    receipt: MutableState<File?>
) {
    // The picker runs on the IO dispatcher, and a null result leaves the previous receipt in
    // place.
    withContext(Dispatchers.IO) { filePicker(ElectronicInvoiceFileKind.RECEIPT, "") }
        ?.let { receipt.value = it }
}
