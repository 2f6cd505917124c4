/*
 * Adapts a plain loader into a suspend call taking a scope, which it ignores, returning
 * loadPayments' result.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.InvoicePaymentsData
import kotlinx.coroutines.CoroutineScope

private class RefreshLoadPayments(
    private val loadPayments: () -> InvoicePaymentsData
) {
    suspend operator fun invoke(scope: CoroutineScope): InvoicePaymentsData = loadPayments()
}
