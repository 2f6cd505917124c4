/*
 * Renders a searchable table of drivers with three document expiry dates and today's availability,
 * plus a dialog for editing one driver's record. ViajerosDriverDocs filters the drivers by the
 * search text, works out the summary counts and hands the filtered list to a
 * DriverDocsItemContent, which draws each lazy row. Clicking a row or its «Abrir ficha» button
 * writes that driver into the shared editing state. While that state is non-null, the dialog shows
 * the driver's profile, looked up by membership id. Dismissing clears the state, and saving clears
 * it and then passes the edited profile to onSave.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerDriverProfile
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.DriverAbsenceReason
import es.rentatec.decatransportes.util.DriverAvailability

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Fila compacta de conductor.
 */
internal class DriverDocsItemContent(
    private val items: List<DriverAccess>,
    private val data: PassengerOpsData,
    private val editing: MutableState<DriverAccess?>,
    private val today: LocalDate
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside items; the caller passes the same filtered list whose size it
        // gives to items(), so the indexes match.
        val driver = items[index]
        val p = profile(data, driver)
        // The click lambda is remembered per driver, so it stays the same instance across
        // recompositions until the row's driver changes; the row click and the «Abrir ficha»
        // button both select this driver for the dialog.
        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(onClick = remember(driver) { { editing.value = driver } }), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(horizontal = 7.dp, vertical = 5.dp)) {
                Text(driver.driverName.ifBlank { "Sin nombre" }, color = BrandNavy, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Blank parts are dropped before joining, so a driver with a DNI and no phone
                // shows only the DNI, with no trailing separator.
                Text(listOf(driver.dni, p.phone).filter(String::isNotBlank).joinToString(" · "), color = TextMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            DriverExpiryCell(p.licenseExpiry, today)
            DriverExpiryCell(p.capExpiry, today)
            DriverExpiryCell(p.tachographCardExpiry, today)
            Text(
                when {
                    // An absence covering today takes precedence over the active flag, and its
                    // label comes from the reason that DriverAvailability reads out of the notes.
                    unavailable(today, p) -> DriverAvailability.reason(p.notes).label
                    driver.active -> "Activo"
                    else -> "Inactivo"
                },
                modifier = Modifier.width(101.dp).padding(horizontal = 7.dp),
                color = if (unavailable(today, p)) Color(0xFF916600) else if (driver.active) Color(0xFF147A4B) else TextMuted,
                fontSize = 11.sp
            )
            OpsRowAction("Abrir ficha", remember(driver) { { editing.value = driver } }, modifier = Modifier.width(76.dp))
        }
        HorizontalDivider(color = BorderSoft)
    }
}

// The driver's record in the company data, or an empty one while the driver has none.
internal fun profile(data: PassengerOpsData, driver: DriverAccess): PassengerDriverProfile =
    data.driverProfiles.firstOrNull { it.membershipId == driver.membershipId } ?: PassengerDriverProfile(driver.membershipId)

/**
 * The row status, its colour and the summary count all use this same check.
 */
internal fun unavailable(today: LocalDate, profile: PassengerDriverProfile): Boolean = DriverAvailability.onDay(profile, today)

// An expiry cell: red once expired, amber within 45 days, green later; blank reads "Pendiente".
@Composable
internal fun DriverExpiryCell(value: String, today: LocalDate) {
    // The text is trimmed and parsed as an ISO date (year-month-day), and any parse failure
    // becomes null.
    val date = runCatching { LocalDate.parse(value.trim()) }.getOrNull()
    Text(
        when {
            // Blank is checked first, so an empty value shows «Pendiente» rather than itself; it
            // also fails to parse, so it is drawn muted.
            value.isBlank() -> "Pendiente"
            // Text that is present but not a valid ISO date is shown as typed, in the muted
            // colour.
            date == null -> value
            else -> date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        },
        modifier = Modifier.width(92.dp).padding(horizontal = 7.dp),
        color = when {
            date == null -> TextMuted
            date.isBefore(today) -> Color(0xFFB42318)
            // The 45-day window is inclusive at both ends: an expiry due today is amber because it
            // is not before today, one exactly 45 days ahead is amber, and one 46 days ahead is
            // green.
            !date.isAfter(today.plusDays(45)) -> Color(0xFF916600)
            else -> Color(0xFF147A4B)
        },
        fontSize = 11.sp,
        maxLines = 1,
    )
}

/**
 * Driver documents screen («driver_docs»): licence, CAP and tachograph-card expiry of every driver
 * with the absence state of today; «Abrir ficha» opens the driver's record.
 */
@Composable
fun ViajerosDriverDocs(
    drivers: List<DriverAccess>,
    data: PassengerOpsData,
    busy: Boolean,
    onSave: (PassengerDriverProfile) -> Unit,
    today: LocalDate = LocalDate.now(),
) {
    // This holder is shared with every row, and a non-null value makes the dialog below appear.
    val editing = remember { mutableStateOf<DriverAccess?>(null) }
    var search by remember { mutableStateOf("") }
    // The query is trimmed and compared case-insensitively as a substring of the name or the DNI;
    // a blank query keeps every driver.
    val filtered = drivers.filter { driver ->
        search.isBlank() || listOf(driver.driverName, driver.dni).any { it.contains(search.trim(), ignoreCase = true) }
    }
    // A driver counts once if any parseable date falls on or before today plus 45 days, and that
    // includes dates already past. Blank or unparseable dates never count. This count and the
    // unavailable count cover all drivers, not just the filtered ones.
    val expiring = drivers.count { driver ->
        profile(data, driver).let { listOf(it.licenseExpiry, it.capExpiry, it.tachographCardExpiry) }.any { value ->
            runCatching { !LocalDate.parse(value.trim()).isAfter(today.plusDays(45)) }.getOrDefault(false)
        }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PageHeader("Documentación de conductores", "Carné, CAP y tarjeta de tacógrafo de cada conductor, y sus ausencias.")
        SearchField(search, { search = it }, "Buscar nombre o DNI…", Modifier.fillMaxWidth())
        CompactSummaryStrip(listOf(
            "Mostrados" to "${filtered.size} / ${drivers.size}",
            "Con vencimientos" to expiring.toString(),
            "No disponibles hoy" to drivers.count { unavailable(today, profile(data, it)) }.toString(),
        ))
        ScrollableLazyColumn(Modifier.weight(1f).fillMaxWidth(), 0.dp) {
            // The header widths (92, 92, 92, 101, 76 dp) repeat the widths used by the row cells,
            // so changing one side without the other misaligns the columns.
            item {
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    OpsCell("Conductor", Modifier.weight(1f), bold = true)
                    OpsCell("Carné", Modifier.width(92.dp), bold = true)
                    OpsCell("CAP", Modifier.width(92.dp), bold = true)
                    OpsCell("Tacógrafo", Modifier.width(92.dp), bold = true)
                    OpsCell("Estado", Modifier.width(101.dp), bold = true)
                    OpsCell("", Modifier.width(76.dp))
                }
            }
            // With an empty list, items(0) below adds nothing, so this message is the only body
            // row.
            if (filtered.isEmpty()) item { Text("No hay conductores que mostrar.", color = TextMuted) }
            // A single row renderer serves every visible index of the filtered list.
            val row = DriverDocsItemContent(filtered, data, editing, today)
            items(filtered.size) { index -> row(this, index) }
        }
    }
    // The profile is looked up again each time this composes, so the dialog receives the current
    // data for the selected driver.
    editing.value?.let { driver ->
        DriverProfileDialog(driver, profile(data, driver), today, busy, { editing.value = null }) { saved ->
            editing.value = null
            onSave(saved)
        }
    }
}

// The driver's record: phone, expiry dates, an absence with its reason, and notes.
@Composable
private fun DriverProfileDialog(
    driver: DriverAccess,
    profile: PassengerDriverProfile,
    today: LocalDate,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (PassengerDriverProfile) -> Unit,
) {
    // These states are keyed on the profile, so a new profile object resets the draft. The draft's
    // notes keep only the user's text, while the absence reason is read separately from the full
    // notes.
    var draft by remember(profile) { mutableStateOf(profile.copy(notes = DriverAvailability.userNotes(profile.notes))) }
    // The checkbox starts ticked if either absence bound is set.
    var absent by remember(profile) { mutableStateOf(profile.unavailableFrom.isNotBlank() || profile.unavailableUntil.isNotBlank()) }
    var reason by remember(profile) { mutableStateOf(DriverAvailability.reason(profile.notes)) }
    // Blank expiry dates are allowed, but a non-blank one must parse as an ISO date or it yields a
    // labelled error.
    val dateErrors = listOf("del carné" to draft.licenseExpiry, "del CAP" to draft.capExpiry, "de la tarjeta" to draft.tachographCardExpiry)
        .filter { (_, value) -> value.isNotBlank() && runCatching { LocalDate.parse(value.trim()) }.isFailure }
        .map { (label, value) -> "La caducidad $label ($value) debe ser AAAA-MM-DD." }
    // The absence dates are validated only while the checkbox is ticked, so invalid leftover dates
    // do not block saving once it is cleared.
    val errors = dateErrors + if (absent) DriverAvailability.errors(draft.unavailableFrom, draft.unavailableUntil) else emptyList()
    PremiumFormDialog(
        title = driver.driverName.ifBlank { "Conductor" },
        subtitle = "Las fechas se escriben como AAAA-MM-DD. Una ausencia impide asignarle servicios en esos días.",
        sectionTitle = "Documentación de conductores",
        saveLabel = "Guardar ficha",
        saveEnabled = errors.isEmpty() && !busy,
        onSave = {
            onSave(
                if (absent) draft.copy(notes = DriverAvailability.encodeNotes(reason, draft.notes, true))
                else draft.copy(unavailableFrom = "", unavailableUntil = "", notes = DriverAvailability.encodeNotes(reason, draft.notes, false))
            )
        },
        onDismiss = onDismiss,
    ) {
        // Only the first error is shown, but saving stays disabled until the list is empty and no
        // save is in progress.
        errors.firstOrNull()?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        PremiumTextField(draft.phone, { draft = draft.copy(phone = it) }, "Teléfono", Modifier.fillMaxWidth())
        ServiceDateField(draft.licenseExpiry, { draft = draft.copy(licenseExpiry = it) }, "Caducidad del carné", Modifier.fillMaxWidth())
        ServiceDateField(draft.capExpiry, { draft = draft.copy(capExpiry = it) }, "Caducidad del CAP", Modifier.fillMaxWidth())
        ServiceDateField(draft.tachographCardExpiry, { draft = draft.copy(tachographCardExpiry = it) }, "Caducidad de la tarjeta de tacógrafo", Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(absent, { absent = it })
            Text("No disponible (ausencia)")
        }
        if (absent) {
            SimplePicker("Motivo", DriverAbsenceReason.entries, reason, { it.label }, { reason = it }, Modifier.fillMaxWidth())
            ServiceDateField(draft.unavailableFrom, { draft = draft.copy(unavailableFrom = it) }, "Desde", Modifier.fillMaxWidth())
            ServiceDateField(draft.unavailableUntil, { draft = draft.copy(unavailableUntil = it) }, "Hasta (incluido; en blanco, sin fecha)", Modifier.fillMaxWidth())
            // The button appears only while the draft's absence covers today. The absent flag is
            // then recomputed from the start date, so a cleared start unticks the checkbox and
            // hides these fields.
            if (DriverAvailability.onDay(draft, today)) TextButton(onClick = {
                draft = DriverAvailability.returnToday(draft, today)
                absent = draft.unavailableFrom.isNotBlank()
            }) { Text("Se reincorpora hoy") }
        }
        // This field edits only the user's part of the notes; the reason encoding is added back on
        // save.
        PremiumTextField(draft.notes, { draft = draft.copy(notes = it) }, "Notas", Modifier.fillMaxWidth(), singleLine = false)
    }
}
