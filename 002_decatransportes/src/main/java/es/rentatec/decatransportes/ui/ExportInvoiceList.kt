/*
 * Exports the selected invoices through InvoiceRegisterExport on the IO dispatcher and reports the
 * outcome through the shared message and error states, using showMessage for both success and
 * failure.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.InvoiceRegisterExport
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun exportInvoiceList(
    company: CompanyAccess,
    selected: List<PassengerInvoice>,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    // Failures inside the IO block other than cancellation surface here instead of propagating.
    // The generic text covers exceptions with no message.
    runCatching {
        // The export does file work, so it runs off the calling thread, and the caller resumes on
        // its own dispatcher once save returns.
        withContext(Dispatchers.IO) {
            InvoiceRegisterExport.save(company, selected)
        }
    }.onSuccess { saved ->
        if (saved) {
            // Only a true result from save shows a message, and a false result shows neither
            // success nor error.
            showMessage(
                message,
                error,
                "Listado de facturas exportado. Contiene las facturas que muestran los filtros actuales."
            )
        }
    }.onFailure { exportError ->
        if (exportError is CancellationException) throw exportError
        showMessage(
            message,
            error,
            exportError.message ?: "No se pudo guardar el listado.",
            true
        )
    }
}
