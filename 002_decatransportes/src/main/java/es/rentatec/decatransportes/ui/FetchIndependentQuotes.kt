/*
 * Requests one page of a company's independent quotes.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

/**
 * The first load sends a null cursor; when more is true, nextBefore's current value is sent
 * instead.
 */
private fun fetchIndependentQuotes(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    more: Boolean,
    nextBefore: MutableLongState
) = api.independentQuotes(token, company.companyId, if (more) nextBefore.longValue else null)
