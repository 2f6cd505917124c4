/*
 * Shows a collapsible editor for the dates a school route does not run. The user can pull official
 * holidays for a chosen region from the API, or add single days and ranges by hand. Remembered
 * state is keyed by companyId, the route period and the region, so it resets when any of these
 * change. Two LaunchedEffects load the region list and then the holiday preview, and only while
 * the panel is open. The caller owns the excluded set: every edit goes out through onChange as a
 * new set, and the list is drawn from the excluded parameter passed back in.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.SchoolDaysOff
import es.rentatec.decatransportes.model.SchoolHolidayPreview
import es.rentatec.decatransportes.model.SchoolHolidayRegion
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dates in from, to and excluded are handled as yyyy-MM-dd strings. from and to are parsed by
 * LocalDate.parse, and the out-of-period check and the sorting compare the strings directly.
 */
@Composable
fun SchoolDaysOffEditor(
    api: DecaApiClient,
    token: String,
    companyId: Long,
    from: String,
    to: String,
    excluded: Set<String>,
    onChange: (Set<String>) -> Unit,
    busy: Boolean
) {
    // Keyed only by companyId, so a change of company closes the panel and drops the loaded
    // regions and the chosen region.
    var open by remember(companyId) { mutableStateOf(false) }
    var region by remember(companyId) { mutableStateOf<SchoolHolidayRegion?>(null) }
    var regions by remember(companyId) { mutableStateOf<List<SchoolHolidayRegion>>(emptyList()) }
    // Bumping this counter restarts both effects. Because it is also a remember key for the
    // preview, it clears the old preview and error first.
    var regionRefresh by remember(companyId) { mutableIntStateOf(0) }
    var regionsError by remember(companyId) { mutableStateOf("") }
    var loadingRegions by remember(companyId) { mutableStateOf(false) }
    val display = remember { DateTimeFormatter.ofPattern("dd/MM/yyyy") }
    // The route period must be well formed and span less than 1096 days.
    val bounds = remember(from, to) {
        // Unparseable dates count as invalid instead of throwing. Example: 2026-01-01 to
        // 2028-12-31 is 1095 days and passes, while 2026-01-01 to 2029-01-01 is 1096 days and
        // fails.
        runCatching {
            val start = LocalDate.parse(from)
            val end = LocalDate.parse(to)
            end >= start && ChronoUnit.DAYS.between(start, end) < 1096
        }.getOrDefault(false)
    }
    // Keys include the period and the region, so a stale preview disappears at once when either
    // changes, before the effect below refetches.
    var preview by remember(companyId, from, to, region?.id, regionRefresh) { mutableStateOf<SchoolHolidayPreview?>(null) }
    var previewLoading by remember(companyId, from, to, region?.id, regionRefresh) { mutableStateOf(false) }
    var error by remember(companyId, from, to, region?.id, regionRefresh) { mutableStateOf("") }
    // regionRefresh is left out of the keys, so a retry keeps the expanded or collapsed state of
    // the holiday list.
    var showAll by remember(companyId, from, to, region?.id) { mutableStateOf(false) }
    var showExcluded by remember(companyId) { mutableStateOf(false) }
    var interval by remember(companyId) { mutableStateOf(false) }
    var first by remember(companyId) { mutableStateOf("") }
    var last by remember(companyId) { mutableStateOf("") }
    // Cleared when the route period changes, because a range error may no longer apply.
    var manualError by remember(companyId, from, to) { mutableStateOf("") }
    // Depends on open, so closing the panel cancels a load in flight and reopening it loads again.
    LaunchedEffect(companyId, token, open, regionRefresh) {
        if (!open) return@LaunchedEffect
        loadingRegions = true
        regionsError = ""
        try {
            val response = withContext(Dispatchers.IO) { api.schoolHolidayRegions(token, companyId) }
            // A missing "regions" key or a malformed item throws here and ends in the generic
            // error message below.
            val array = response.getJSONArray("regions")
            regions = (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                SchoolHolidayRegion(item.getString("id"), item.getString("name"))
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            regionsError =
                "No se pudo consultar el calendario oficial. Puedes añadir días manualmente o reintentar."
        } finally {
            // Runs on success, failure and cancellation alike, so the progress bar never stays on.
            loadingRegions = false
        }
    }
    LaunchedEffect(companyId, token, open, from, to, region?.id, regionRefresh) {
        val selected = region ?: return@LaunchedEffect
        // An invalid period sends no request; the preview stays null, and the UI explains why.
        if (!open || !bounds) return@LaunchedEffect
        previewLoading = true
        error = ""
        try {
            preview = withContext(Dispatchers.IO) {
                loadSchoolHolidayPreview(api, token, companyId, from, to, selected)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            error =
                "No se pudo consultar ese periodo. El calendario oficial disponible cubre 2026 y 2027. Puedes añadir las fechas manualmente."
        } finally {
            previewLoading = false
        }
    }
    // The label shows the current count even while the panel is closed.
    TextButton(onClick = { open = !open }, enabled = !busy) {
        Text(
            (if (open) "▾ " else "▸ ") + "Festivos y vacaciones · " +
                if (excluded.isEmpty()) {
                    "Sin días excluidos"
                } else {
                    "${excluded.size} días sin ruta"
                }
        )
    }
    // The effects above are declared before this return, so they still restart when open changes.
    if (!open) return
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Añade los días sin ruta. Se aplican al guardar; la ruta conserva su calendario habitual.",
            fontSize = 12.sp,
            color = textMuted
        )
        Text("Festivos oficiales", fontWeight = FontWeight.SemiBold)
        if (loadingRegions) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (regionsError.isNotBlank()) {
            Text(regionsError, color = MaterialTheme.colorScheme.error)
            // Retry also restarts the preview effect, because regionRefresh is one of its keys.
            TextButton(
                onClick = { regionRefresh += 1 },
                enabled = !busy && !loadingRegions
            ) {
                Text("Reintentar")
            }
        }
        if (regions.isNotEmpty()) {
            SimplePicker(
                "Comunidad o territorio",
                regions,
                region,
                { it.name },
                { region = it }
            )
        }
        Text(
            "Fuente: BOE. No incluye los festivos locales, las vacaciones ni los días no lectivos del colegio.",
            fontSize = 12.sp,
            color = textMuted
        )
        if (!bounds) {
            Text(
                "Selecciona primero el inicio y el final de la ruta.",
                color = MaterialTheme.colorScheme.error
            )
        }
        if (previewLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        // A partial preview shows its notice in the error colour.
        preview?.let { current ->
            Text(
                current.notice,
                fontSize = 12.sp,
                color = if (current.partial) MaterialTheme.colorScheme.error else textMuted
            )
            if (current.missingYears.isNotEmpty()) {
                Text(
                    "Sin calendario oficial cargado para: ${current.missingYears.joinToString(", ")}. Revisa esos años manualmente.",
                    color = MaterialTheme.colorScheme.error
                )
            }
            // Only the first five holidays are listed unless the user expands the list.
            val visible = if (showAll) current.holidays else current.holidays.take(5)
            visible.forEach { holiday ->
                Text(
                    "${
                        runCatching { LocalDate.parse(holiday.date).format(display) }
                            .getOrDefault(holiday.date)
                    } · ${holiday.name}",
                    fontSize = 13.sp
                )
            }
            if (current.holidays.size > 5) {
                TextButton(onClick = { showAll = !showAll }) {
                    Text(if (showAll) "Ver menos" else "Ver los ${current.holidays.size} festivos")
                }
            }
            // Holiday dates not yet excluded, deduplicated by the set. Example: 8 holidays with 3
            // already excluded gives 5 addable dates.
            val addable = current.holidays.map { it.date }.filter { it !in excluded }.toSet()
            if (current.holidays.isEmpty()) {
                Text("No hay festivos publicados en este periodo para el territorio elegido.", color = textMuted)
            } else {
                // Merges the new dates into the caller's set and opens the review list so the
                // additions are visible.
                Button(
                    onClick = {
                        onChange(excluded + addable)
                        showExcluded = true
                    },
                    enabled = !busy && !previewLoading && addable.isNotEmpty()
                ) {
                    Text(
                        if (addable.isEmpty()) {
                            "Estos festivos ya están añadidos"
                        } else {
                            "Añadir ${addable.size} festivos a los días sin ruta"
                        }
                    )
                }
            }
        }
        HorizontalDivider()
        Text("Vacaciones y otros días sin ruta", fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Choosing a mode keeps both date fields. The second field is only read in range mode.
            FilterChip(selected = !interval, onClick = { interval = false }, label = { Text(if (!interval) "✓ Un día" else "Un día") })
            FilterChip(selected = interval, onClick = { interval = true }, label = { Text(if (interval) "✓ Varios días" else "Varios días") })
        }
        // Editing either field clears the previous manual error.
        ServiceDateField(first, { first = it; manualError = "" }, if (interval) "Primer día sin ruta" else "Día sin ruta")
        if (interval) ServiceDateField(last, { last = it; manualError = "" }, "Último día sin ruta")
        OutlinedButton(
            onClick = {
                try {
                    // In single-day mode first is passed as both ends, so one code path handles
                    // both cases.
                    val dates = SchoolDaysOff.interval(first, if (interval) last else first, from, to)
                    onChange(excluded + dates)
                    // The inputs are cleared only after a successful add; on failure they stay for
                    // correction.
                    first = ""
                    last = ""
                    manualError = ""
                    showExcluded = true
                } catch (problem: IllegalArgumentException) {
                    // The message of an IllegalArgumentException is shown as is; any other failure
                    // gets generic text.
                    manualError = problem.message ?: "Revisa las fechas seleccionadas."
                } catch (e: Exception) {
                    manualError = "Revisa las fechas seleccionadas."
                }
            },
            enabled = !busy && bounds && first.isNotBlank() && (!interval || last.isNotBlank())
        ) {
            Text("Añadir")
        }
        if (manualError.isNotBlank()) Text(manualError, color = MaterialTheme.colorScheme.error)
        if (excluded.isNotEmpty()) {
            TextButton(onClick = { showExcluded = !showExcluded }) {
                Text((if (showExcluded) "▾ " else "▸ ") + "Revisar ${excluded.size} días sin ruta")
            }
            // Uses string comparison against from and to. Example: with 2026-09-01 to 2027-06-30,
            // "2027-07-01" is outside. While the period is invalid, every date is flagged.
            val outside = excluded.filterNot { bounds && it in from..to }
            if (outside.isNotEmpty()) {
                Text(
                    "Hay fechas fuera del periodo de la ruta. Revísalas antes de guardar.",
                    color = MaterialTheme.colorScheme.error
                )
            }
            if (showExcluded) {
                // Sorting the strings gives chronological order for the yyyy-MM-dd form.
                excluded.sorted().forEach { date ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            runCatching { LocalDate.parse(date).format(display) }.getOrDefault(date),
                            color = if (date in outside) MaterialTheme.colorScheme.error else brandNavy,
                            modifier = Modifier.weight(1f)
                        )
                        // Removes just this date by handing the caller a new set without it.
                        TextButton(onClick = { onChange(excluded - date) }, enabled = !busy) {
                            Text("Quitar")
                        }
                    }
                }
            }
        }
    }
}
