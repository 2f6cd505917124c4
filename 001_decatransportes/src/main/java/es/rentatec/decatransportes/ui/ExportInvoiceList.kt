/*
 * Runs the invoice-listing export off the main thread and reports the outcome through two Compose
 * states, a message text and an error flag. A true result shows a success message, a false result
 * shows nothing, and a failure shows the exception's message as an error.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerInvoice
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun exportInvoiceList(
    company: CompanyAccess, selected: List<PassengerInvoice>,
    messageState: MutableState<String>, errorState: MutableState<Boolean>
) {
    // exportInvoiceListing runs on Dispatchers.IO, and runCatching turns anything it throws,
    // including cancellation, into a failure handled below.
    runCatching { withContext(Dispatchers.IO) { exportInvoiceListing(company, selected) } }
        .onSuccess { exported ->
            if (exported) showMessage(
                messageState,
                errorState,
                "Listado de facturas exportado. Contiene las facturas que muestran los filtros actuales."
            )
        }
        .onFailure {
            // Cancellation is passed on; otherwise the error flag is set. A fixed text is used when the exception has no message.
            if (it is CancellationException) throw it
            showMessage(
                messageState,
                errorState,
                it.message ?: "No se pudo guardar el listado.",
                true
            )
        }
}
