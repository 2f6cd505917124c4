/*
 * Thin private accessors that read and write the dashboard's Compose state holders (filters,
 * query, sort, view, paging, selection, help and export status), plus two actions. `month` fills
 * the date range from a `YearMonth`, and `export` writes a report snapshot in the background.
 * `export` reports progress through the shared busy, error and file holders, so the UI can react
 * to each step.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.util.PassengerReportLine
import es.rentatec.decatransportes.util.PassengerReportSnapshot
import es.rentatec.decatransportes.util.PassengerReportView
import java.io.File
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun MutableState<String>.setVehicle(s: String) { value = s }

private fun MutableState<String>.getDriver(): String = value

private fun MutableState<String>.setDriver(s: String) { value = s }

private fun MutableState<String>.getQuery(): String = value

private fun MutableState<String>.setQuery(s: String) { value = s }

private fun MutableState<Boolean>.isExpandedFilters(): Boolean = value

private fun MutableState<Boolean>.setExpandedFilters(expanded: Boolean) { value = expanded }

private fun MutableState<Boolean>.isHelp(): Boolean = value

private fun MutableState<Boolean>.setHelp(visible: Boolean) { value = visible }

private var MutableState<PassengerReportView>.view: PassengerReportView
    get() = value
    set(next) { value = next }

private fun MutableState<String>.getSort(): String = value

private fun MutableState<String>.setSort(s: String) { value = s }

private var MutableState<PassengerReportLine?>.selectedLine: PassengerReportLine?
    get() = value
    set(next) { value = next }

private var MutableState<File?>.exportFile: File?
    get() = value
    set(next) { value = next }

private fun MutableState<Boolean>.isExportBusy(): Boolean = value

private fun MutableState<Boolean>.setExportBusy(busy: Boolean) { value = busy }

private fun MutableState<String>.getExportError(): String = value

private fun MutableState<String>.setExportError(message: String) { value = message }

private fun MutableIntState.getPage(): Int = intValue

private fun MutableIntState.setPage(next: Int) { intValue = next }

/**
 * Sets the range to the first and last calendar day of the month as ISO text, so a 30-day month
 * yields day 1 and day 30, and a leap-year February ends on the 29th.
 */
private fun month(from: MutableState<String>, until: MutableState<String>, value: YearMonth) {
    from.setFrom(value.atDay(1).toString())
    until.setUntil(value.atEndOfMonth().toString())
}

/**
 * Does nothing when `report` is null, leaving the busy, error and file holders untouched.
 */
private fun export(
    report: PassengerReportSnapshot?,
    coroutine: CoroutineScope,
    serviceRows: List<PassengerReportLine>,
    view: MutableState<PassengerReportView>,
    exportBusy: MutableState<Boolean>,
    exportError: MutableState<String>,
    exportFile: MutableState<File?>,
) {
    // In the services view the exported snapshot carries the visible service rows instead.
    report?.let { if (view.value == PassengerReportView.SERVICES) it.copy(services = serviceRows) else it }?.also { snapshot ->
        val exportedView = view.value
        // The view is read before launching, so switching views while saving does not change what
        // `saveReport` receives.
        coroutine.launch {
            exportBusy.setExportBusy(true)
            // A previous failure message is cleared before each new attempt.
            exportError.setExportError("")
            try {
                // The file write runs on the IO dispatcher, and the resulting file is stored only
                // when saving succeeds.
                exportFile.exportFile = withContext(Dispatchers.IO) { saveReport(snapshot, exportedView) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the coroutine stops instead of showing the
                // cancellation as an export error.
                throw e
            } catch (e: Exception) {
                // If the exception has no message, a fixed Spanish retry text is shown.
                exportError.setExportError(e.message ?: "No se pudo guardar el informe. Vuelve a intentarlo.")
            } finally {
                // The busy flag is cleared on success, failure and cancellation alike.
                exportBusy.setExportBusy(false)
            }
        }
    }
}
