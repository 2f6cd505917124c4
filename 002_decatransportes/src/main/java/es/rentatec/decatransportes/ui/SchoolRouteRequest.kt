/*
 * Acts as a suspend function object that reads a company's school routes through the API.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Loads the school routes of a company. */
internal class SchoolRouteRequest(
    private val api: DecaApiClient,
    private val token: String,
    private val companyId: Long
) : suspend (CoroutineScope) -> JSONObject {
    /**
     * Only the token and company id are passed, with no route or date range.
     */
    override suspend fun invoke(scope: CoroutineScope): JSONObject =
        api.schoolRead(token, companyId)
}
