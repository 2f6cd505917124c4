package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

private val DietasInk = Color(0xFF14283F)

@Composable
private fun allowancesCompanyScreenLambda88_2_1(
    serviceOffsetDelegate: MutableIntState,
    entryLimitDelegate: MutableIntState,
    monthDelegate: MutableState<YearMonth>,
    busyDelegate: MutableState<Boolean>
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Going back a month first resets the service offset to 0 and the entry
                        // limit to 40, so the new month's list starts from its first page. Both
                        // buttons are disabled while a load is busy.
                        OutlinedButton(onClick = {
                            allowancesCompanyScreenLambda62(serviceOffsetDelegate,0)
                            allowancesCompanyScreenLambda38(entryLimitDelegate,40)
                            allowancesCompanyScreenLambda2(monthDelegate, allowancesCompanyScreenLambda1(monthDelegate).minusMonths(1))
                        }, enabled = !allowancesCompanyScreenLambda40(busyDelegate)) { Text("◀") }
                        // The full month name is always formatted in Spanish, regardless of the
                        // device locale.
                        Text(allowancesCompanyScreenLambda1(monthDelegate).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale("es","ES"))), color = DietasInk, fontWeight = FontWeight.SemiBold)
                        // Going forward a month applies the same offset and limit reset as the
                        // back button.
                        OutlinedButton(onClick = {
                            allowancesCompanyScreenLambda62(serviceOffsetDelegate,0)
                            allowancesCompanyScreenLambda38(entryLimitDelegate,40)
                            allowancesCompanyScreenLambda2(monthDelegate, allowancesCompanyScreenLambda1(monthDelegate).plusMonths(1))
                        }, enabled = !allowancesCompanyScreenLambda40(busyDelegate)) { Text("▶") }
                    }
}

private fun allowancesCompanyScreenLambda88_21_4_0_1_0(
    concept: AllowanceConcept,
    editingDelegate: MutableState<AllowanceConcept?>
) {
    allowancesCompanyScreenLambda65(editingDelegate,concept)
}

@Composable
private fun allowancesCompanyScreenLambda88_21_2(
    showGuideDelegate: MutableState<Boolean>,
    textButtonScope: RowScope
) {
    // The label flips between hide and show according to the guide's current visibility.
    Text(if (allowancesCompanyScreenLambda31(showGuideDelegate)) "Ocultar explicación de conceptos" else "¿Qué es cada concepto?")
}

private fun allowancesCompanyScreenLambda88_24_0_1_0(
    driverFilterDelegate: MutableState<String>,
    value: String
) {
    allowancesCompanyScreenLambda53(driverFilterDelegate,value)
}

private fun allowancesCompanyScreenLambda88_24_0_2_0(
    selectedDriverIdDelegate: MutableState<Long?>,
    it: SemanticsPropertyReceiver
) {
    // This entry reports itself as selected only while no driver id is chosen (null).
    it.selected = allowancesCompanyScreenLambda55(selectedDriverIdDelegate) == null
}

private fun allowancesCompanyScreenLambda88_24_0_6_0_0(item: AllowanceDriverItem): Long = item.id

private fun allowancesCompanyScreenLambda88_24_0_6_0(
    displayedDrivers: List<AllowanceDriverItem>,
    selectedDriverIdDelegate: MutableState<Long?>,
    busyDelegate: MutableState<Boolean>,
    serviceOffsetDelegate: MutableIntState,
    detailTabDelegate: MutableState<DietasDetailTab>,
    entryLimitDelegate: MutableIntState,
    lazyListScope: LazyListScope
) {
    // Rows are keyed by driver id so each row keeps its state when the list is filtered. Compose
    // rejects duplicate keys, so ids must be unique within displayedDrivers.
    lazyListScope.items(displayedDrivers, key = { item -> allowancesCompanyScreenLambda88_24_0_6_0_0(item) }, itemContent = allowancesCompanyScreenLambda88_24_0_6_0_itemContent(displayedDrivers, selectedDriverIdDelegate, busyDelegate, serviceOffsetDelegate, detailTabDelegate, entryLimitDelegate))
}
