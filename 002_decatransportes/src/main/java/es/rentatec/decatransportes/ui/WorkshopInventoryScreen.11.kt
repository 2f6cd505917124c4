/*
 * Renders the add/edit dialog for a workshop part. Each field is held as saveable text state
 * seeded from the given WorkshopPart, and the text is checked again on every recomposition. SKU
 * and name must be non-blank after trimming, minimum stock must be a non-negative whole number,
 * and unit cost must be a non-negative amount with at most two decimals. On confirm, the trimmed
 * and parsed values are copied onto the seed and passed to onSave. While saving or when a reload
 * is required, every input is disabled and dismissal is ignored.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.WorkshopPart
import java.math.BigDecimal

@Composable
private fun WorkshopPartDialog(
    seed: WorkshopPart,
    saving: Boolean,
    error: String?,
    requiresReload: Boolean,
    onReload: () -> Unit,
    onDismiss: () -> Unit,
    onSave: (WorkshopPart) -> Unit,
) {
    // Every field state is keyed on id, createdAt and isNew, so a different seed discards the
    // edits and starts again from its values, while the same seed keeps them across recomposition
    // and saved-state restoration.
    val skuState = rememberSaveable(seed.id, seed.createdAt, seed.isNew) {
        mutableStateOf(seed.sku)
    }
    val nameState = rememberSaveable(seed.id, seed.createdAt, seed.isNew) {
        mutableStateOf(seed.name)
    }
    val locationState = rememberSaveable(seed.id, seed.createdAt, seed.isNew) {
        mutableStateOf(seed.location)
    }
    val minimumState = rememberSaveable(seed.id, seed.createdAt, seed.isNew) {
        mutableStateOf(seed.minimumStock.toString())
    }
    val costState = rememberSaveable(seed.id, seed.createdAt, seed.isNew) {
        // stripTrailingZeros with toPlainString turns 12.50 into "12.5" and 100 into "100" rather
        // than "1E+2", so a stored cost with up to two decimals passes the scale check unchanged.
        mutableStateOf(seed.unitCost.stripTrailingZeros().toPlainString())
    }
    val activeState = rememberSaveable(seed.id, seed.createdAt, seed.isNew) {
        mutableStateOf(seed.active)
    }
    // Blank or fractional input such as "2.5" gives null, which fails validation below.
    val minimumStock = minimumState.value.toIntOrNull()
    // Accepts a decimal comma and at most two decimals.
    val cost = costState.value.trim().replace(',', '.')
        .toBigDecimalOrNull()
        ?.takeIf { it.scale() <= 2 }
    val reviewedSku = skuState.value.trim()
    val reviewedName = nameState.value.trim()
    // Locked covers both a save in progress and a record that must be reloaded first.
    val locked = saving || requiresReload
    // For example "12,5" becomes 12.5 with scale 1 and passes, while "3,125" has scale 3, so cost
    // is null and confirm stays disabled.
    val valid = reviewedSku.isNotBlank() &&
        reviewedName.isNotBlank() &&
        minimumStock != null &&
        minimumStock >= 0 &&
        cost != null &&
        cost >= BigDecimal.ZERO

    // Confirm is enabled only when the form is valid and unlocked, so the ?: fallbacks inside
    // onConfirm only matter if it runs with unparsed values.
    PremiumFormDialog(
        title = if (seed.isNew) "Nuevo repuesto" else "Editar repuesto",
        saving = saving,
        confirmEnabled = valid && !locked,
        onDismiss = { if (!locked) onDismiss() },
        onConfirm = {
            onSave(seed.copy(
                sku = reviewedSku,
                name = reviewedName,
                location = locationState.value.trim(),
                minimumStock = minimumStock ?: 0,
                unitCost = cost ?: BigDecimal.ZERO,
                active = activeState.value,
            ))
        },
    ) {
        WorkshopFormMessage(error, requiresReload, onReload, saving)
        // For a seed with a positive id, the seed's own values are shown read-only so the edits
        // can be compared against them.
        if (seed.id > 0) {
            Text(
                "Servidor · ${seed.sku} · ${seed.name} · mínimo ${seed.minimumStock} · ${seed.unitCost} € · " +
                    if (seed.active) "Activo" else "Inactivo",
                color = textMuted,
                fontSize = 11.sp,
            )
        }
        // Each setter lambda is remembered per state object, so the same callback instance is
        // passed on every recomposition.
        PremiumTextField(
            skuState.value,
            remember(skuState) { { value: String -> skuState.value = value } },
            "Código *",
            enabled = !locked,
        )
        Spacer(Modifier.height(8.dp))
        PremiumTextField(
            nameState.value,
            remember(nameState) { { value: String -> nameState.value = value } },
            "Nombre *",
            enabled = !locked,
        )
        Spacer(Modifier.height(8.dp))
        PremiumTextField(
            locationState.value,
            remember(locationState) { { value: String -> locationState.value = value } },
            "Ubicación",
            enabled = !locked,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PremiumTextField(
                minimumState.value,
                remember(minimumState) { { value: String -> minimumState.value = value } },
                "Stock mínimo (unidades)",
                Modifier.weight(1f),
                enabled = !locked,
            )
            PremiumTextField(
                costState.value,
                remember(costState) { { value: String -> costState.value = value } },
                "Coste por unidad (€)",
                Modifier.weight(1f),
                enabled = !locked,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                activeState.value,
                remember(activeState) { { value: Boolean -> activeState.value = value } },
                enabled = !locked,
            )
            Text("Repuesto activo")
        }
        // The hint appears whenever any rule fails, including on first display if the seed's
        // values do not pass.
        if (!valid) {
            Text(
                "Revisa los campos obligatorios, unidades enteras y coste con un máximo de dos decimales.",
                color = Color(0xFFB42318),
                fontSize = 12.sp,
            )
        }
    }
}
