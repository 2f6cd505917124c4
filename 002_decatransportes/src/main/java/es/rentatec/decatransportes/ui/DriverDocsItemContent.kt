package es.rentatec.decatransportes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.DriverAvailability

import java.time.LocalDate

/**
 * Fila compacta de conductor.
 */
internal class DriverDocsItemContent(
    private val items: List<DriverAccess>,
    private val data: PassengerOpsData,
    private val editing: MutableState<DriverAccess?>,
    private val today: LocalDate
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items.
        val driver = items[index]
        val p = profile(data, driver)
        // Keying remember on driver keeps one click lambda per driver, and a recycled row gets a
        // new one. The row and the button both open the same record.
        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(onClick = remember(driver) { { editing.value = driver } }), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(horizontal = 7.dp, vertical = 5.dp)) {
                Text(driver.driverName.ifBlank { "Sin nombre" }, color = BrandNavy, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Blank parts are dropped so no separator is left dangling. A DNI with an empty
                // phone shows only the DNI, and if both are blank the line is empty.
                Text(listOf(driver.dni, p.phone).filter(String::isNotBlank).joinToString(" · "), color = TextMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            DriverExpiryCell(p.licenseExpiry, today)
            DriverExpiryCell(p.capExpiry, today)
            DriverExpiryCell(p.tachographCardExpiry, today)
            Text(
                when {
                    // Unavailability is checked before the active flag, so an active driver who is
                    // unavailable shows the reason label. The colour below follows the same order.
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
