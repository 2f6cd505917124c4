package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.tachograph.CardIdentity
import es.rentatec.decatransportes.tachograph.TachoActivity
import es.rentatec.decatransportes.tachograph.TachoCompliancePolicy
import es.rentatec.decatransportes.tachograph.TachoComplianceRuleStatus
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
private fun TachographActivityDay(day: TachoReviewDay, zone: ZoneId, issueCount: Int, onIssues: () -> Unit) {
    // Keyed on day, so moving to another day collapses the card and resets the segment count to
    // 24.
    val expanded = remember(day) { mutableStateOf(false) }
    val baseSegments = 24
    val shownSegments = remember(day) { mutableIntStateOf(baseSegments) }
    // Total recorded minutes per activity for this day.
    val totals = remember(day) {
        // Every activity gets an entry, even at 0 minutes, so the description always lists all
        // five in enum order.
        TachoActivity.entries.associateWith { activity ->
            day.intervals.filter { it.activity == activity }.sumOf { it.minutes }
        }
    }
    // Recomputed only when totals changes, which in turn follows day.
    val description = remember(totals) {
        totals.entries.joinToString { (activity, minutes) ->
            "${tachoReviewLabel(activity)} ${tachoDuration(minutes)}"
        }
    }
    TachographReviewCard {
        TachographActivityDayContent(day, zone, description, totals, expanded, shownSegments, issueCount, onIssues, this)
    }
}

/**
 * Example: 135 minutes gives "2 h 15 min"; negative input yields negative hours and minutes
 * because division truncates toward zero.
 */
fun tachoDuration(minutes: Long): String = "${minutes / 60} h ${minutes % 60} min"

/**
 * Trimming and uppercasing the number makes " ab12 " and "AB12" from the same state one driver; a
 * missing state gives "unknown|AB12".
 */
fun tachoDriverKey(identity: CardIdentity): String =
    "${identity.issuingState ?: "unknown"}|${identity.number.trim().uppercase()}"

fun tachoIssuerLabel(identity: CardIdentity): String =
    identity.issuingState?.let { "país emisor: código $it" } ?: "emisor sin dato"

/**
 * Exhaustive when: a new TachoActivity entry will not compile until it has a label here and in the
 * explanation and colour mappings.
 */
fun tachoReviewLabel(a: TachoActivity): String = when (a) {
    TachoActivity.DRIVE -> "Conducción"
    TachoActivity.WORK -> "Otros trabajos"
    TachoActivity.REST -> "Pausa / descanso registrado"
    TachoActivity.AVAILABLE -> "Disponibilidad"
    TachoActivity.UNKNOWN -> "Sin dato"
}

fun tachoActivityExplanation(a: TachoActivity): String = when (a) {
    TachoActivity.DRIVE -> "Tiempo marcado como conducción. Se revisan las pausas y los cómputos diarios, semanales y de dos semanas con el contexto disponible."
    TachoActivity.WORK -> "Otros trabajos registrados: por ejemplo, carga, limpieza o gestiones. No es pausa; puede faltar trabajo realizado fuera del vehículo."
    TachoActivity.REST -> "La tarjeta usa la misma actividad para pausa y descanso. Su duración y posición en la jornada determinan qué requisito podría cubrir; el color no acredita que sea suficiente."
    TachoActivity.AVAILABLE -> "Tiempo de disponibilidad registrado. Se muestra separado y no se convierte automáticamente en descanso; requiere comprobar las condiciones del servicio."
    TachoActivity.UNKNOWN -> "Periodo sin cobertura, desconocido o con registros en conflicto. No cuenta como descanso. Completa o contrasta los originales y las entradas manuales."
}

@Composable
private fun TachographActivityHelp() {
    TachographReviewCard {
        Column {
            TachoActivity.entries.forEachIndexed { index, activity ->
                if (index > 0) HorizontalDivider()
                Column(Modifier.padding(14.dp)) {
                    Text(tachoReviewLabel(activity), fontWeight = FontWeight.Bold)
                    Text(tachoActivityExplanation(activity))
                }
            }
        }
    }
}

private fun tachoActivityColor(activity: TachoActivity): Color = when (activity) {
    TachoActivity.DRIVE -> Color(0xFF2368B5)
    TachoActivity.WORK -> Color(0xFF9B5A35)
    TachoActivity.REST -> Color(0xFF6F59A4)
    TachoActivity.AVAILABLE -> Color(0xFFC49426)
    TachoActivity.UNKNOWN -> Color(0xFF88929E)
}

private fun tachoPolicyLabel(policy: TachoCompliancePolicy): String = when (policy) {
    TachoCompliancePolicy.UNKNOWN -> "Sin confirmar"
    TachoCompliancePolicy.GENERAL -> "Régimen general"
    TachoCompliancePolicy.PASSENGER_OCCASIONAL -> "Viajeros ocasional · requiere contexto"
}

fun tachoRuleLabel(s: TachoComplianceRuleStatus): String = when (s) {
    TachoComplianceRuleStatus.POSSIBLE_INFRINGEMENT -> "Posible incumplimiento · contrastar"
    TachoComplianceRuleStatus.REVIEW_REQUIRED -> "Información o contexto pendiente"
    TachoComplianceRuleStatus.NO_THRESHOLD_EXCEEDED -> "Umbral no superado en los datos disponibles"
    TachoComplianceRuleStatus.NOT_APPLICABLE -> "No aplicable a esta revisión"
}

/**
 * An Instant has no zone, so withZone is required for the date fields; "xxx" prints the offset
 * such as "+02:00", which keeps times unambiguous across DST changes.
 */
private fun tachoReviewInstant(instant: Instant, zone: ZoneId): String =
    DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm xxx").withZone(zone).format(instant)

private fun tachoReviewTime(instant: Instant, zone: ZoneId): String =
    DateTimeFormatter.ofPattern("HH:mm xxx").withZone(zone).format(instant)
