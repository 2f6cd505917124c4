/*
 * Holds one service with a suspend invoice preparer, a coroutine scope and three shared state
 * holders, and passes them all to requestInvoice each time it is invoked.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.PassengerService
import kotlinx.coroutines.CoroutineScope

internal class RequestInvoiceAction(
    private val service: PassengerService,
    private val prepareLinkedQuoteInvoice: suspend (PassengerService) -> Boolean,
    private val invoiceScope: CoroutineScope,
    private val preparingInvoice: MutableState<Boolean>,
    private val invoicing: MutableState<PassengerService?>,
    private val invoicePreparationError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The arguments do not follow the field order: service goes last, so a change to
        // requestInvoice's parameters must be matched here.
        requestInvoice(
            prepareLinkedQuoteInvoice,
            invoiceScope,
            preparingInvoice,
            invoicing,
            invoicePreparationError,
            service
        )
    }
}
