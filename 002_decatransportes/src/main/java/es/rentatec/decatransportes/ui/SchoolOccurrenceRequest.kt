/*
 * Acts as a suspend function object that asks the API for the "occurrences" of one route, bounded
 * by the month held in a shared state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.SchoolRoute
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Loads the occurrences of a route for the whole selected month. */
internal class SchoolOccurrenceRequest(
    private val api: DecaApiClient,
    private val token: String,
    private val companyId: Long,
    private val route: SchoolRoute,
    private val monthState: MutableState<YearMonth>
) : suspend (CoroutineScope) -> JSONObject {
    /**
     * The month is read when the call runs, not when the object is built, so later changes to
     * monthState move the range. The bounds run from day 1 to the month's real last day, for
     * example day 29 for a leap-year February.
     */
    override suspend fun invoke(scope: CoroutineScope): JSONObject {
        return api.schoolRead(
            token,
            companyId,
            "occurrences",
            route.id,
            monthState.value.atDay(1).toString(),
            monthState.value.atEndOfMonth().toString()
        )
    }
}
