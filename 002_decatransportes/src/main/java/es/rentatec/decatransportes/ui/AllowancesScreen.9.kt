package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val DietasTeal = Color(0xFF087F8C)

private val DietasInk = Color(0xFF14283F)

private val DietasMuted = Color(0xFF5D6F82)

private val DietasBorder = Color(0xFFDFE7EF)

// Driver panel of the company view: header with the driver count, name filter,
// the "all drivers" card and the scrollable list of drivers.
@Composable
private fun ColumnScope.AllowancesDriverDirectory(
    displayedDrivers: List<AllowanceDirectoryDriver>,
    allDrivers: LinkedHashMap<String, AllowanceDirectoryDriver>,
    driverFilter: MutableState<String>,
    selectedDriverId: MutableState<String?>,
    busy: MutableState<Boolean>,
    serviceOffset: MutableIntState,
    detailTab: MutableState<String>,
    entryLimit: MutableIntState,
    data: AllowanceSnapshot,
    directoryError: MutableState<String>,
    directoryRevision: MutableIntState,
    directoryLoading: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Conductores",
                color = DietasInk,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "Selecciona uno para ver sus dietas y servicios",
                color = DietasMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Counts allDrivers rather than the filtered list, so the total stays the same while
        // filtering.
        Text(allDrivers.size.toString(), color = DietasTeal, fontWeight = FontWeight.Bold)
    }

    OutlinedTextField(
        value = driverFilter.value,
        onValueChange = { driverFilter.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Buscar conductor") },
        singleLine = true,
    )

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { selected = selectedDriverId.value == null }
            .clickable(enabled = !busy.value, role = Role.Button) {
                selectedDriverId.value = null
                // Back to the first page, the "dietas" tab and a limit of 40 entries, so the new
                // selection never reuses the previous one's paging.
                serviceOffset.intValue = 0
                detailTab.value = "dietas"
                entryLimit.intValue = 40
                driverFilter.value = ""
            },
        shape = RoundedCornerShape(12.dp),
        color = if (selectedDriverId.value == null) Color(0xFFE9F6F5) else Color.White,
        border = BorderStroke(1.dp, if (selectedDriverId.value == null) DietasTeal else DietasBorder),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("Todos los conductores", color = DietasInk, fontWeight = FontWeight.SemiBold)
        }
    }

    if (directoryError.value.isNotBlank()) {
        Text(
            directoryError.value,
            color = Color(0xFF9A5B09),
            style = MaterialTheme.typography.bodySmall,
        )
        // Retrying only increments directoryRevision; nothing here reloads directly.
        TextButton(onClick = { directoryRevision.intValue = directoryRevision.intValue + 1 }) {
            Text("Reintentar")
        }
    }

    // While loading, the empty-list message is suppressed. An error can still show above it.
    if (directoryLoading.value) {
        Text(
            "Cargando conductores\u2026",
            color = DietasMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    } else if (displayedDrivers.isEmpty()) {
        Text(
            if (driverFilter.value.isBlank()) "No hay conductores disponibles."
            else "Ning\u00fan conductor coincide con la b\u00fasqueda.",
            color = DietasMuted,
        )
    }

    // The hint appears exactly when the list holds more rows than the six-row height cap shows.
    if (displayedDrivers.size > 6) {
        Text(
            "Despl\u00e1zate para ver m\u00e1s conductores.",
            color = DietasMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    if (displayedDrivers.isNotEmpty()) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .height((displayedDrivers.size.coerceAtMost(6) * 78).coerceAtLeast(90).dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keying by userId keeps each row tied to its driver as the filter changes the list.
            // LazyColumn throws if two drivers share a userId.
            items(displayedDrivers, key = { it.userId }) { driver ->
                val selected = selectedDriverId.value == driver.userId
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !busy.value, role = Role.Button) {
                            selectedDriverId.value = driver.userId
                            serviceOffset.intValue = 0
                            detailTab.value = "dietas"
                            entryLimit.intValue = 40
                        },
                    shape = RoundedCornerShape(12.dp),
                    color = if (selected) Color(0xFFE9F6F5) else Color.White,
                    border = BorderStroke(1.dp, if (selected) DietasTeal else DietasBorder),
                ) {
                    Text(driver.name, modifier = Modifier.padding(12.dp), color = DietasInk)
                }
            }
        }
    }
}
