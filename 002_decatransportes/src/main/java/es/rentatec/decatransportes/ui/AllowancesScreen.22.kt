/*
 * Shows a temporary quick-configuration card for one company's allowances and sends its two
 * actions: copying a driver's month configuration to the next campaign, and disabling the tool. On
 * entry, and again when the company key or the API's trial campaign code changes, one effect fills
 * in a default month, driver and zero offset. A second effect hands all screen state to
 * loadCompanySnapshot, which can write the fetched JSON root into snapshot. The card reads that
 * root together with a pending concept kept under a per-company key in java.util.prefs. Both
 * actions go through runAction with the same state holders and differ only in their JSON payload
 * and success text.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient
import java.time.LocalDate
import java.util.prefs.Preferences
import org.json.JSONObject

/**
 * Takes the API client, auth token, company id and the company's driver list; the first driver in
 * that list becomes the default selection.
 */
@Composable
private fun AllowancesCompanyScreen(
    api: DecaApiClient,
    token: String,
    companyId: Long,
    drivers: List<DriverAccess>,
) {
    // Coroutine scope bound to this composition and handed to both helpers; coroutines launched in
    // it are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Node in the user preferences tree, so a concept saved under pendingKey survives restarts of
    // the app.
    val pendingStore = remember { Preferences.userRoot().node("es/rentatec/decatransportes/allowances_pending") }
    // The text depends only on companyId, so companyId 42 gives "company:42"; the remember keys
    // still rebuild it when the token or the campaign code changes.
    val pendingKey = remember(token, companyId, api.trialCampaignCode) { "company:$companyId" }
    // busy, error and notice are handed to loadCompanySnapshot and runAction as holders for those
    // helpers to set.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Selection used both in the copy payload and in the month label; it stays null until the
    // first effect fills it.
    val selectedMonth = remember { mutableStateOf<String?>(null) }
    val selectedDriverId = remember { mutableStateOf<String?>(null) }
    // This screen only ever resets the offset to 0; the helpers read it through the holder or
    // through a provider lambda.
    val serviceOffset = remember { mutableIntStateOf(0) }
    // Latest JSON root written by the helpers; while it is null the whole card is hidden.
    val snapshot = remember { mutableStateOf<org.json.JSONObject?>(null) }
    val loadedMonth = remember { mutableStateOf<String?>(null) }
    val loadedDriverId = remember { mutableStateOf<String?>(null) }
    // Starts at -1 while serviceOffset starts at 0, so the loaded and selected offsets begin
    // unequal.
    val loadedOffset = remember { mutableIntStateOf(-1) }
    // Read once on first composition, with null when the key has no entry; because this remember
    // has no keys, a later pendingKey change does not reread it here.
    val pendingConcept = remember { mutableStateOf<String?>(pendingStore.get(pendingKey, null)) }
    // A missing snapshot or a missing field both count as enabled, so once a snapshot is loaded
    // the card hides only on an explicit false in the root.
    val quickCompanyEnabled = snapshot.value?.optBoolean("quick_company_enabled", true) ?: true
    val disabling = remember { mutableStateOf(false) }

    // Fills only values that are still null, so a month or driver the user already picked survives
    // a restart of the effect, while the offset is always put back to 0. With an empty month list
    // the month falls back to monthKey of today, and with no drivers the driver stays null.
    LaunchedEffect(pendingKey, api.trialCampaignCode) {
        if (selectedMonth.value == null) {
            val months = monthOptions()
            val initialMonth = months.firstOrNull() ?: monthKey(LocalDate.now())
            selectedMonth.value = initialMonth
        }
        if (selectedDriverId.value == null) {
            selectedDriverId.value = drivers.firstOrNull()?.driverId
        }
        if (serviceOffset.intValue != 0) {
            serviceOffset.intValue = 0
        }
    }
    // Uses the same keys as the effect above, so both restart together. The helper gets the live
    // holders rather than plain values, so it can read the selection and also write the snapshot
    // and the loaded markers.
    LaunchedEffect(pendingKey, api.trialCampaignCode) {
        loadCompanySnapshot(scope, busy, api, token, companyId, error, notice, selectedMonth, selectedDriverId, serviceOffset, snapshot, loadedMonth, loadedDriverId, loadedOffset, pendingStore, pendingKey, pendingConcept)
    }

    // The card needs both an enabled flag (or its default) and a non-null snapshot.
    if (quickCompanyEnabled) {
        snapshot.value?.let { root ->
            Card(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 88.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("Configuración rápida (temporal)", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(
                        "Esta herramienta existe temporalmente para poder probar la configuración inicial desde móvil.\n" +
                            "Solo se usará durante esta prueba piloto y se retirará después.\n" +
                            "No uses esta configuración mientras existan cambios pendientes de aplicar.\n" +
                            "Si hay cambios sin guardar o sin aplicar, entra en 'Fichar' o en Desktop y desde allí aplica todo primero.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Shows the user's selected month first, then the snapshot's "month", then
                    // "-".
                    Text(
                        "Mes actual: ${selectedMonth.value ?: root.optString("month", "-")}",
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Counts the entries of quick_company_period_logs, or 0 when the array is
                    // absent; three entries show "3 conductores quick".
                    val quickDrivers = root.optJSONArray("quick_company_period_logs")?.length() ?: 0
                    Text(
                        "Registros quick que se borrarán: $quickDrivers conductores quick (recientes).",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // A null concept and a blank concept both count as nothing queued.
                    if (pendingConcept.value.isNullOrBlank().not()) {
                        Text(
                            "Configuración copiada y guardada en cola de prueba (concepto ${pendingConcept.value}). " +
                                "No aplicada todavía.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        Text(
                            "Aún no se ha copiado/guardado en cola.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The payload is built at click time from the selection at that moment,
                        // and a null driver or month is sent as an empty string. The provider
                        // lambdas, by contrast, read current values whenever runAction calls them.
                        Button(
                            onClick = {
                                runAction(
                                    scope = scope,
                                    busy = busy,
                                    pendingStore = pendingStore,
                                    pendingKey = pendingKey,
                                    error = error,
                                    notice = notice,
                                    pendingConcept = pendingConcept,
                                    apiProvider = { api },
                                    tokenProvider = { token },
                                    companyId = companyId,
                                    selectedMonth = { selectedMonth.value },
                                    selectedDriverId = { selectedDriverId.value },
                                    serviceOffset = { serviceOffset.intValue },
                                    snapshotStore = snapshot,
                                    loadedMonth = loadedMonth,
                                    loadedDriverId = loadedDriverId,
                                    loadedOffset = loadedOffset,
                                    payload =
                                        JSONObject()
                                            .put("action", "copy_to_next_campaign")
                                            .put("driver_id", selectedDriverId.value ?: "")
                                            .put("month", selectedMonth.value ?: ""),
                                    success = "Configuración copiada.",
                                )
                            },
                            modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                        ) {
                            Text("Copiar siguiente campaña")
                        }
                        // This only opens the confirmation dialog; its confirm button sends the
                        // disable request.
                        Button(
                            onClick = { disabling.value = true },
                            enabled = !disabling.value,
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                            modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                        ) {
                            Text("Desactivar herramienta")
                        }
                    }
                    // The dialog is shown while disabling is true, and the red button stays
                    // disabled meanwhile; dismissing or tapping outside sets it back to false.
                    if (disabling.value) {
                        AlertDialog(
                            onDismissRequest = { disabling.value = false },
                            confirmButton = {
                                Button(
                                    onClick = {
                                        // Close the dialog before sending the disable request.
                                        disabling.value = false
                                        runAction(
                                            scope = scope,
                                            busy = busy,
                                            pendingStore = pendingStore,
                                            pendingKey = pendingKey,
                                            error = error,
                                            notice = notice,
                                            pendingConcept = pendingConcept,
                                            apiProvider = { api },
                                            tokenProvider = { token },
                                            companyId = companyId,
                                            selectedMonth = { selectedMonth.value },
                                            selectedDriverId = { selectedDriverId.value },
                                            serviceOffset = { serviceOffset.intValue },
                                            snapshotStore = snapshot,
                                            loadedMonth = loadedMonth,
                                            loadedDriverId = loadedDriverId,
                                            loadedOffset = loadedOffset,
                                            payload = JSONObject().put("action", "set_enabled").put("enabled", false),
                                            success = "Función desactivada.",
                                        )
                                    },
                                ) {
                                    // Confirming sends set_enabled with enabled false through the
                                    // same runAction path the copy button uses, but with this
                                    // success text.
                                    Text("Desactivar ahora")
                                }
                            },
                            dismissButton = {
                                TextButton(onClick = { disabling.value = false }) {
                                    // Cancelling only closes the dialog and sends no request.
                                    Text("Depende, seguir probando")
                                }
                            },
                            title = { Text("Confirmar desactivación") },
                            text = {
                                Text(
                                    "Vas a desactivar esta herramienta temporal. " +
                                        "Se borrará el registro quick reciente, no se tocará la cola de cambios en segundo plano y se desactivará la opción.",
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}
