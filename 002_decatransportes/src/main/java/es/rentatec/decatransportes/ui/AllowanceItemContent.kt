/*
 * Renders one driver row of a lazy list from caller-owned Compose state. The row is told whether
 * its driver is the selected one and whether the screen is idle. Its click callback writes back
 * the selection and the detail paging state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AllowanceItemContent(
    private val items: List<AllowanceDriverItem>,
    private val selectedDriverId: MutableState<Long?>,
    private val busy: MutableState<Boolean>,
    private val serviceOffset: MutableIntState,
    private val detailTab: MutableState<String>,
    private val entryLimit: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val driver = items[index]
        // True only when the stored selection equals this driver's id, so a null selection marks
        // no row.
        val ascending = selectedDriverId.value == driver.id
        AllowanceDriverRow(
            driver,
            ascending,
            !busy.value,
            remember(driver) {
                {
                    // Selecting another driver resets the detail view to its defaults.
                    if (selectedDriverId.value != driver.id) {
                        selectedDriverId.value = driver.id
                        serviceOffset.intValue = 0
                        detailTab.value = "dietas"
                        entryLimit.intValue = 40
                    }
                }
            },
        )
    }
}
