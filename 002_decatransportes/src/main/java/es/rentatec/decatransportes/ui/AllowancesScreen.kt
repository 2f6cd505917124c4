package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.math.BigDecimal
import java.text.Normalizer
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/**
 * Matches exactly 64 lowercase hexadecimal characters. Uppercase letters do not match.
 */
private val allowanceRevision = Regex("^[0-9a-f]{64}$")

private val DietasTeal = Color(0xFF087F8C)
private val DietasInk = Color(0xFF14283F)
private val DietasMuted = Color(0xFF5D6F82)
private val DietasBorder = Color(0xFFDFE7EF)

private fun allowanceStatus(status: String) = when (status) {
    "approved" -> "Aprobado"
    "rejected" -> "Rechazado"
    "pending" -> "Pendiente de revisión"
    else -> "Estado no reconocido"
}

/**
 * valueOf(cents, 2) puts the decimal point two places in, so 1250 becomes 12.50 and is formatted
 * as Spanish euros.
 */
private fun allowanceMoney(cents: Long) =
    NumberFormat.getCurrencyInstance(Locale("es", "ES")).format(BigDecimal.valueOf(cents, 2))

private fun allowanceQuantityLabel(raw: String, unit: String, concept: String): String {
    val value = raw.replace(',', '.').toBigDecimalOrNull()
    // compareTo ignores scale, so "1", "1.0" and "1,00" all count as singular. An unparseable
    // quantity gives null here and falls back to the plural.
    val singular = value?.compareTo(BigDecimal.ONE) == 0
    // The raw text is shown with a comma decimal separator, keeping whatever digits were sent.
    val quantity = raw.replace('.', ',')
    return if (unit == "hour") "$quantity ${if (singular) "hora" else "horas"}" else "$quantity × $concept"
}

private fun parseAllowanceMoney(input: String): Long? = try {
    // Commas are read as decimal points, and moving the point two places gives cents ("12,5"
    // becomes 1250). longValueExact throws when more than two decimals remain, so "1,234" gives
    // null, as do blank or non-numeric input. Only 0 to 10,000,000 cents is accepted.
    val value = BigDecimal(input.trim().replace(',', '.')).movePointRight(2).longValueExact()
    value.takeIf { it in 0..10_000_000 }
} catch (_: Exception) { null }

private fun allowanceSnapshot(json: JSONObject): AllowanceSnapshot {
    // Only the "owner" and "company" roles pass. Any other role, or a missing one, throws with
    // this message.
    require(json.optString("role") == "owner" || json.optString("role") == "company") {
        "La respuesta no confirma el acceso de empresa."
    }
    // These three keys are required. Absent versions, offsets and flags default to 0 or false
    // instead.
    require(json.has("enabled") && json.has("concepts") && json.has("entries")) {
        "No se pudieron comprobar los datos de dietas."
    }
    val concepts = json.getJSONArray("concepts")
    val entries = json.getJSONArray("entries")
    return AllowanceSnapshot(
        enabled = json.getBoolean("enabled"),
        correctionsVersion = json.optInt("corrections_version", 0),
        servicesCatalogVersion = json.optInt("driver_services_version", 0),
        servicesHasMore = json.optBoolean("driver_services_has_more", false),
        servicesNextOffset = json.optInt("driver_services_next_offset", 0),
        concepts = (0 until concepts.length()).map {
            val item = concepts.getJSONObject(it)
            AllowanceConcept(item.getLong("id"), item.getString("name"), item.getString("unit"), item.getLong("price_cents"), item.getBoolean("active"))
        },
        entries = (0 until entries.length()).map {
            val item = entries.getJSONObject(it)
            AllowanceEntry(
                item.getLong("id"),
                item.getLong("driver_membership_id"),
                item.optString("driver_name"),
                item.getLong("service_id"),
                item.optString("service_reference"),
                item.optString("service_date"),
                item.optString("service_origin"),
                item.optString("service_destination"),
                item.getString("date"),
                item.getString("concept_name"),
                item.getString("unit"),
                item.get("quantity").toString(),
                item.getLong("total_cents"),
                item.getString("status"),
                item.optString("note", ""),
                item.optString("decision_reason", ""),
                item.optString("revision", ""),
                item.optInt("correction_count", 0),
                item.optString("correction_reason", ""),
            )
        },
        services = json.optJSONArray("driver_services")?.let { list ->
            (0 until list.length()).map {
                val item = list.getJSONObject(it)
                AllowanceMonthlyService(
                    item.getLong("id"),
                    item.optString("reference"),
                    item.optString("date"),
                    item.optString("start_time"),
                    item.optString("end_time"),
                    item.optString("origin"),
                    item.optString("destination"),
                    item.optString("status"),
                )
            }
        }.orEmpty(),
    )
}

// Accent-insensitive, lower-case form used for searching.
private fun allowanceSearch(value: String): String {
    // NFD splits accented letters into a base letter plus combining marks, which are then removed,
    // so "Ángel" matches "angel".
    val withoutAccents = Normalizer.normalize(value, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
    return withoutAccents.lowercase().trim()
}

private fun allowanceDate(value: String): String {
    // Only the first ten characters are parsed, so a full timestamp still shows its date.
    // Unparseable text is shown raw, and a blank value becomes "Sin fecha".
    val iso = value.take(10)
    return runCatching { LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) }.getOrElse { iso.ifBlank { "Sin fecha" } }
}

@Composable
private fun AllowancePanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, DietasBorder),
    ) { Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content) }
}

@Composable
private fun AllowanceMetric(label: String, amount: Long, detail: String, modifier: Modifier = Modifier) =
    AllowancePanel(modifier) {
        Text(label, color = DietasMuted, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        Text(allowanceMoney(amount), color = DietasInk, fontSize = 28.sp, fontWeight = FontWeight.Black)
        Text(detail, color = DietasMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

@Composable
private fun AllowanceStatusPill(status: String) {
    val (background, foreground) = when (status) {
        "approved" -> Color(0xFFE6F5EE) to Color(0xFF087553)
        "rejected" -> Color(0xFFFFEBE9) to Color(0xFFB42318)
        else -> Color(0xFFFFF3DA) to Color(0xFF8A5809)
    }
    Surface(shape = RoundedCornerShape(50), color = background) {
        Text(allowanceStatus(status), color = foreground, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp))
    }
}
