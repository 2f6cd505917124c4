/*
 * Fetches allowance history for one entry. The month held in state is read when the call runs and
 * is sent as YearMonth's text.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import java.time.YearMonth
import org.json.JSONObject

internal suspend fun loadAllowanceHistory(
    api: DecaApiClient,
    token: String,
    companyId: Long,
    entry: AllowanceEntry,
    month: MutableState<YearMonth>,
): JSONObject = api.allowancesHistory(token, companyId, month.value.toString(), entry.id)
