/*
 * Fetches a page of independent quotes for the company, sending the nextBefore cursor only when
 * more is true and null otherwise.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

import org.json.JSONObject

internal suspend fun independentQuotesResult(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    more: Boolean,
    nextBefore: MutableLongState,
): JSONObject = api.independentQuotes(token, company.companyId, nextBefore.takeIf { more }?.longValue)
