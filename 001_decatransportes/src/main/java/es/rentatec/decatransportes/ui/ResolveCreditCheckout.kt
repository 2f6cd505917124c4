/*
 * Settles a pending checkout from a sync result by delegating to resolveCreditCheckoutResult,
 * whose Boolean is returned unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CreditSyncResult
import es.rentatec.decatransportes.util.CreditCheckoutJournal
import es.rentatec.decatransportes.util.PendingCreditCheckout
import es.rentatec.decatransportes.util.resolveCreditCheckoutResult

/**
 * Not a suspend function, so it can be called outside a coroutine.
 */
fun resolveCreditCheckout(
    creditJournal: CreditCheckoutJournal,
    pending: PendingCreditCheckout,
    result: CreditSyncResult
): Boolean = resolveCreditCheckoutResult(creditJournal, pending, result)
