package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Content of the allowances panel: the header row with the enable or disable action, the
// guide toggle, and the list of concepts with their own edit and divider rows.
// Members used here but declared elsewhere in the file:
//   private fun allowanceMoney(cents: Long): String
//   fun allowancesCompanyScreenUpdate(...)
private val DietasInk = Color(0xFF14283F)
private val DietasMuted = Color(0xFF5D6F82)
private val DietasBorder = Color(0xFFDFE7EF)

/**
 * Every state holder is owned by the caller. This panel only reads them, sets flags, or passes
 * them on to allowancesCompanyScreenUpdate, which receives the full set.
 */
@Composable
private fun ColumnScope.AllowancesSettingsPanelContent(
    data: AllowanceSnapshot,
    scope: CoroutineScope,
    pendingStore: Preferences?,
    pendingConcept: MutableState<String>,
    pendingKey: String,
    api: DecaApiClient,
    token: String?,
    companyId: Long,
    disabling: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    month: MutableState<String>,
    selectedDriverId: MutableState<String?>,
    serviceOffset: MutableIntState,
    snapshot: MutableState<AllowanceSnapshot?>,
    loadedMonth: MutableState<String?>,
    loadedDriverId: MutableState<String?>,
    loadedOffset: MutableIntState,
    showGuide: MutableState<Boolean>,
    creating: MutableState<Boolean>,
    editing: MutableState<AllowanceConcept?>
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                "Configuración de dietas",
                color = DietasInk,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                if (data.enabled) "Activada para esta empresa" else "Desactivada para esta empresa",
                color = DietasMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (data.enabled) {
            // Disabling only raises the flag here and sends no request, so whatever reads
            // disabling has to act on it. Enabling, below, sends its request at once.
            OutlinedButton(onClick = { disabling.value = true }, enabled = !busy.value) { Text("Desactivar") }
        } else {
            // The success notice is passed with the body, so the text shown after enabling is
            // chosen here and not by the update call.
            Button(
                onClick = {
                    val body = JSONObject().put("action", "set_enabled").put("enabled", true)
                    allowancesCompanyScreenUpdate(
                        scope, busy, pendingStore, pendingKey, error, notice, pendingConcept, api, token, companyId,
                        month, selectedDriverId, serviceOffset, snapshot, loadedMonth, loadedDriverId, loadedOffset,
                        body, "Función activada. Configura los conceptos que utiliza tu empresa."
                    )
                },
                enabled = !busy.value
            ) { Text("Activar") }
        }
    }
    Text(
        "Activa solo lo que usa tu empresa. Los conductores no verán los conceptos desactivados. Cambiar una tarifa no modifica solicitudes anteriores.",
        color = DietasMuted,
        style = MaterialTheme.typography.bodySmall
    )
    TextButton(onClick = { showGuide.value = !showGuide.value }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description because the text beside it already labels the
            // button.
            Icon(Icons.Filled.Info, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(if (showGuide.value) "Ocultar guía" else "Ver guía completa")
        }
    }
    if (showGuide.value) {
        Text(
            "Desayuno, almuerzo y cena se configuran por separado: activa solo los que utiliza tu empresa. Pernocta corresponde al concepto de noche fuera; nocturnidad, al complemento por trabajo nocturno. Cada concepto tiene su propia tarifa según las condiciones de la empresa. Los conductores solo pueden solicitar los activos, vinculados a su servicio.",
            color = DietasMuted,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // The concept list and the add button appear only while the feature is enabled. When it is
    // disabled, only the header, hint and guide show.
    if (data.enabled) {
        HorizontalDivider(color = DietasBorder)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Conceptos e importes", color = DietasInk, fontWeight = FontWeight.SemiBold)
            // New concepts wait until no other concept is pending and local storage is available.
            Button(
                onClick = { creating.value = true },
                enabled = !busy.value && pendingConcept.value.isEmpty() && pendingStore != null
            ) { Text("Añadir concepto") }
        }
        // With no concepts, the placeholder replaces the list, but the add button above stays
        // available.
        if (data.concepts.isEmpty()) {
            Text("Todavía no has añadido conceptos para tus conductores.", color = DietasMuted)
        }
        data.concepts.forEach { concept ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(concept.name, color = DietasInk, fontWeight = FontWeight.SemiBold)
                    // Any unit other than "hour" is labelled as a fixed amount. For example, an
                    // inactive hourly concept reads as the formatted amount followed by " por hora
                    // · Oculto al conductor".
                    Text(
                        allowanceMoney(concept.cents) +
                            (if (concept.unit == "hour") " por hora" else " · importe fijo por cada «${concept.name}»") +
                            (if (!concept.active) " · Oculto al conductor" else " · Activo"),
                        color = DietasMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Editing is blocked only while busy. Unlike adding, it stays enabled while a
                // concept is pending or when pendingStore is null.
                TextButton(onClick = { editing.value = concept }, enabled = !busy.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Filled.Edit, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("Editar") }
                }
            }
            // A divider follows every concept, including the last one.
            HorizontalDivider(color = DietasBorder)
        }
    }
}
