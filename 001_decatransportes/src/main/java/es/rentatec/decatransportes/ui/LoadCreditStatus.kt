/*
 * Fetches the credit status for whichever company id the state holds when the call runs.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.CreditStatus
import es.rentatec.decatransportes.api.DecaApiClient

private suspend fun loadCreditStatus(api: DecaApiClient, token: String, companyId: MutableState<Long>): CreditStatus {
    return api.creditStatus(token, companyId.value)
}
