/*
 * Runs the invoice-register export on Dispatchers.IO through ExportInvoicesSaveBlock and turns its
 * outcome into a message set through showMessage.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerInvoice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExportInvoicesLaunchBlock(
    private val company: CompanyAccess,
    private val selected: List<PassengerInvoice>,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>
) {
    suspend fun CoroutineScope.invoke() {
        // runCatching catches an exception from the save, so it becomes the failure message below
        // instead of escaping to the caller.
        val export = runCatching {
        withContext(Dispatchers.IO) { ExportInvoicesSaveBlock(company, selected).invoke() }
    }
    // Only a true result shows the success text; a false result shows no message at all.
    export.getOrNull()?.takeIf { it }?.let {
        showMessage(message, error, "Listado de facturas exportado. Contiene las facturas que muestran los filtros actuales.")
    }
    // The exception's message is shown, or a fallback text when it has none, and the trailing true
    // is passed only on this path.
    export.exceptionOrNull()?.let {
        showMessage(message, error, it.message ?: "No se pudo guardar el listado.", true)
    }
    }
}
