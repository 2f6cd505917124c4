/*
 * Draws the tachograph rest and working-time review panel for one driver card over a chosen date
 * range, in Jetpack Compose. With no drivers loaded it shows only a prompt to pick .ddd files and
 * stops there. Otherwise step 1 offers driver and policy selectors, date fields, quick-range
 * buttons and recalculate or add-file actions, and step 2 shows the period result only once
 * loading has finished and both range and window are non-null. The panel keeps only the
 * help-dialog flag itself. Dates and the selected card are written into caller-owned MutableState
 * objects, and policy, retry and archive actions go out through callbacks, so the caller must
 * recompute range, window and analysis from them.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.tachograph.TachoActivity
import es.rentatec.decatransportes.tachograph.TachoCompliancePolicy
import es.rentatec.decatransportes.tachograph.TachoDriverComplianceReport
import java.time.LocalDate
import java.time.ZoneId

/**
 * Takes its data already computed: range and window arrive null when the caller could not build
 * them from the current dates, bounds is the first and last archived date pair, or null if there
 * is none, and loading switches the panel into a read-only progress state.
 */
@Composable
private fun TachographCompliancePanel(
    profile: TachoWorkProfile?,
    driver: TachoDriverComplianceReport?,
    analysis: TachoReviewAnalysis,
    range: TachoReviewRange?,
    window: TachoReviewWindow?,
    zone: ZoneId,
    drivers: List<TachoDriverComplianceReport>,
    policy: TachoCompliancePolicy,
    onPolicy: (TachoCompliancePolicy) -> Unit,
    first: MutableState<LocalDate?>,
    last: MutableState<LocalDate?>,
    bounds: Pair<LocalDate, LocalDate>?,
    loading: Boolean,
    selectedCard: MutableState<String?>,
    onRetry: () -> Unit,
    onOpenArchive: () -> Unit,
) {
    // rememberSaveable keeps the help dialog open across configuration changes such as rotation;
    // every help button in the panel sets this one flag.
    val showHelp = rememberSaveable { mutableStateOf(false) }

    // The dialog is emitted outside the Surface, and its close callback clears the same flag that
    // opened it.
    if (showHelp.value) {
        TachographPanelHelpDialog(onClose = { showHelp.value = false })
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = cardWhite,
        border = BorderStroke(1.dp, borderSoft),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    "Descansos y jornada",
                    color = brandNavy,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // This header button is disabled while drivers is empty, so in that state help is
                // reached through the "Ayuda paso a paso" button below, which sets the same flag.
                TextButton(
                    onClick = { showHelp.value = true },
                    enabled = drivers.isNotEmpty(),
                    modifier = Modifier
                        .defaultMinSize(minHeight = 54.dp)
                        .semantics {
                            contentDescription =
                                "Abrir ayuda guiada del panel de jornada y descansos"
                        },
                ) {
                    Text("Ayuda")
                }
            }

            // An empty driver list shows the onboarding prompt instead of the review and then
            // returns, so none of the steps below are composed.
            if (drivers.isEmpty()) {
                Text(
                    "Descarga uno o varios archivos .ddd para calcular descansos y control de jornada en este dispositivo.",
                    color = textMuted,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    OutlinedButton(onClick = onOpenArchive) {
                        Text("Elegir archivos")
                    }
                    OutlinedButton(
                        onClick = { showHelp.value = true },
                        modifier = Modifier.semantics {
                            contentDescription =
                                "Abrir ayuda para descargar archivos de la tarjeta de jornada"
                        },
                    ) {
                        Text("Ayuda paso a paso")
                    }
                }
                Text(
                    "No hace falta subir la tarjeta ni copiar sus datos.",
                    color = textMuted,
                    fontSize = 12.sp,
                )
                // return@Column leaves only the Column lambda, so the Surface and the header row
                // above are still drawn.
                return@Column
            }

            TachographReviewCard {
                Text(
                    "1. Elige conductor y periodo",
                    color = brandNavy,
                    fontWeight = FontWeight.SemiBold,
                )
                // At widths under 560dp the two selectors are stacked at full width; from 560dp up
                // they share one row, and weight(1f) on each gives them equal halves.
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    if (maxWidth < 560.dp) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // selectedCard is passed as MutableState, so picking a card writes
                            // straight into the caller's state rather than through a callback.
                            DriverCardSelector(
                                drivers,
                                driver,
                                loading,
                                selectedCard,
                                Modifier.fillMaxWidth(),
                            )
                            PolicySelector(
                                policy,
                                onPolicy,
                                Modifier.fillMaxWidth(),
                            )
                        }
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            DriverCardSelector(
                                drivers,
                                driver,
                                loading,
                                selectedCard,
                                Modifier.weight(1f),
                            )
                            PolicySelector(
                                policy,
                                onPolicy,
                                Modifier.weight(1f),
                            )
                        }
                    }
                }
                // zone.id is shown because the calendar zone decides where each day of the review
                // starts and ends.
                Text(
                    "Zona de calendario: ${zone.id}. El régimen requiere comprobar el servicio realmente realizado.",
                    color = textMuted,
                    fontSize = 12.sp,
                )
                Text(
                    "Si un conductor ha renovado su tarjeta, revisa las descargas de ambos números: esta pantalla no une automáticamente sus semanas y descansos.",
                    color = textMuted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )

                // Date fields and quick ranges are only offered once a driver report is available;
                // without one, only the actions row below appears.
                if (driver != null) {
                    BoxWithConstraints(Modifier.fillMaxWidth()) {
                        if (maxWidth < 560.dp) {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // DateField writes into first and last directly; the caller turns
                                // them into range, and a null range makes the warning below
                                // appear.
                                DateField(
                                    "Inicio",
                                    first,
                                )
                                DateField(
                                    "Fin",
                                    last,
                                )
                            }
                        } else {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                DateField(
                                    "Inicio",
                                    first,
                                    modifier = Modifier.weight(1f),
                                )
                                DateField(
                                    "Fin",
                                    last,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Each quick-range button ends the range on bounds.second, falling back to
                        // serviceToday, and starts it d − 1 days earlier so the inclusive range
                        // covers exactly d days; for d = 7 and a last archived day D, first
                        // becomes D minus 6 days and last is D.
                        listOf(7, 14, 28, 90).forEach { d ->
                            OutlinedButton(
                                onClick = {
                                    val e = (bounds?.second ?: serviceToday)
                                    last.value = e;
                                    first.value = e.minusDays((d - 1).toLong())
                                },
                                enabled = bounds != null && !loading,
                                modifier = Modifier
                                    .defaultMinSize(minWidth = 48.dp, minHeight = 56.dp)
                                    .semantics {
                                        contentDescription =
                                            "Usar los últimos $d días archivados"
                                        // disabled() is added under the same condition as enabled,
                                        // so the semantics node reports the button as unavailable
                                        // whenever it cannot be clicked.
                                        if (bounds == null || loading) disabled()
                                    },
                            ) {
                                Text("$d d")
                            }
                        }
                    }
                    // Only the null range is checked here; the text tells the user the rules the
                    // dates must meet: start not after end and a span of at most 366 days.
                    if (range == null)
                        Text(
                            "Introduce fechas válidas en orden, con un máximo de 366 días.",
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 12.sp,
                        )
                    Text(
                        "Los accesos de días terminan en el último dato archivado, no en hoy. Las fechas filtran la vista; el análisis conserva el contexto del archivo completo.",
                        color = textMuted,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }

                // Recalcular and Añadir archivos are disabled while loading, so neither can be
                // pressed during a run that is still computing.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    OutlinedButton(
                        onClick = onRetry,
                        enabled = !loading,
                        modifier = Modifier.semantics {
                            contentDescription =
                                "Volver a calcular descansos y jornada con los archivos guardados"
                            if (loading) disabled()
                        },
                    ) {
                        Text("Recalcular")
                    }
                    OutlinedButton(
                        onClick = onOpenArchive,
                        enabled = !loading,
                        modifier = Modifier.semantics {
                            contentDescription =
                                "Añadir más archivos de la tarjeta de conductor"
                            if (loading) disabled()
                        },
                    ) {
                        Text("Añadir archivos")
                    }
                    // This help button has no enabled condition, so it stays usable during
                    // loading.
                    TextButton(onClick = { showHelp.value = true }) {
                        Text("Ayuda")
                    }
                }
                // While loading, the progress bar sits inside the step 1 card, and the early
                // return that follows hides step 2 entirely.
                if (loading) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text("Leyendo originales y calculando la revisión…", color = textMuted)
                }
            }
            // The result section needs a finished analysis with a valid range and window.
            if (loading || range == null || window == null) return@Column

            // Step 2 is only reached when loading is false and both range and window are non-null.
            Text(
                "2. Revisa el resultado del periodo",
                color = brandNavy,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 4.dp),
            )
            // Counts the analysed days whose resolved flag is set; toLong matches the Long type of
            // outOfScopeDays used in the same message.
            val controllableDays = analysis.days.count { it.resolved }.toLong()
            // An incomplete analysis gets a tinted error box whose text says that the unreviewed
            // periods need other records and are not confirmed infractions.
            if (!analysis.complete) {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.error.copy(alpha = 0.1f),
                    border = BorderStroke(
                        1.dp,
                        MaterialTheme.colorScheme.error.copy(alpha = 0.45f),
                    ),
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            "No todos sus datos están dentro de la revisión del régimen propio todavía.",
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            "Es normal en repartos locales o regionales cortos: esos periodos necesitan su registro horario o documentación equivalente, y no deben interpretarse como una infracción confirmada.",
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }
            // The summary is read from analysis.policy, the policy the analysis carries, and not
            // from the policy parameter bound to the selector.
            Text(
                "Usando: ${analysis.policy.operationSummary()}",
                color = textMuted,
                fontSize = 12.sp,
            )
            // The wording depends on out-of-scope days: with 30 days, 22 resolved and 5 out of
            // scope it reads "22 de 30 días quedan bajo la revisión del régimen propio · 5 fuera";
            // with none out of scope and 25 of 28 resolved it reads "25 de 28 días con datos
            // suficientes".
            val controllableMessage =
                if (analysis.outOfScopeDays > 0L)
                    "$controllableDays de ${analysis.days.size} días quedan bajo la revisión del régimen propio · ${analysis.outOfScopeDays} fuera"
                else
                    "$controllableDays de ${analysis.days.size} días con datos suficientes"
            Text(controllableMessage, color = textMuted, fontSize = 12.sp)
            // policyNotice is optional and is shown in the error colour only when the analysis
            // supplies one.
            analysis.policyNotice?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }
            Text(
                "El rosco resume el tiempo resuelto en el periodo. Usa el día seleccionado para ver el reparto exacto de su jornada.",
                color = textMuted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )

            // At widths under 620dp the donut is centred above a full-width grid of tiles; from
            // 620dp up the donut sits at the left and the tiles fill the remaining width through
            // weight(1f).
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                if (maxWidth < 620.dp) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        TachoDonut(window)
                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Tiles follow this fixed activity order; the wide branch repeats the
                            // same tile code, so a change to one must be copied to the other.
                            listOf(TachoActivity.DRIVE, TachoActivity.WORK, TachoActivity.REST, TachoActivity.AVAILABLE, TachoActivity.UNKNOWN).forEach { activity ->
                                Surface(
                                    modifier = Modifier.widthIn(min = 140.dp).weight(1f),
                                    shape = RoundedCornerShape(12.dp),
                                    color = tachoActivityColor(activity).copy(alpha = .09f),
                                ) {
                                    Column(
                                        modifier = Modifier.padding(14.dp),
                                        verticalArrangement = Arrangement.spacedBy(5.dp),
                                    ) {
                                        Text(tachoReviewLabel(activity), color = brandInk, fontSize = 12.sp)
                                        // An activity missing from window.minutes is shown as a
                                        // zero duration, so all five tiles appear whatever the map
                                        // contains.
                                        val m = window.minutes.getOrElse(activity) { 0L }
                                        Text(tachoDuration(m), color = brandNavy, fontWeight = FontWeight.Bold, fontSize = 24.sp)
                                        // The tile background uses the activity colour at 9%
                                        // alpha, and this 3dp strip shows the same colour at full
                                        // strength.
                                        Box(Modifier.fillMaxWidth().height(3.dp).background(tachoActivityColor(activity), RoundedCornerShape(2.dp)))
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TachoDonut(window)
                        FlowRow(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Same activity order and tile layout as the narrow branch, placed
                            // next to the donut.
                            listOf(TachoActivity.DRIVE, TachoActivity.WORK, TachoActivity.REST, TachoActivity.AVAILABLE, TachoActivity.UNKNOWN).forEach { activity ->
                                Surface(
                                    modifier = Modifier.widthIn(min = 140.dp).weight(1f),
                                    shape = RoundedCornerShape(12.dp),
                                    color = tachoActivityColor(activity).copy(alpha = .09f),
                                ) {
                                    Column(
                                        modifier = Modifier.padding(14.dp),
                                        verticalArrangement = Arrangement.spacedBy(5.dp),
                                    ) {
                                        Text(tachoReviewLabel(activity), color = brandInk, fontSize = 12.sp)
                                        // The default of 0 again keeps every tile present even
                                        // when the window has no minutes for that activity.
                                        val m = window.minutes.getOrElse(activity) { 0L }
                                        Text(tachoDuration(m), color = brandNavy, fontWeight = FontWeight.Bold, fontSize = 24.sp)
                                        Box(Modifier.fillMaxWidth().height(3.dp).background(tachoActivityColor(activity), RoundedCornerShape(2.dp)))
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The closing help button opens the same dialog as the others; it is only reached when
            // the result section is shown.
            TextButton(
                onClick = { showHelp.value = true },
                modifier = Modifier
                    .defaultMinSize(minHeight = 54.dp)
                    .semantics {
                        contentDescription = "Ver explicación del resumen y sus límites"
                    },
            ) {
                Text("Cómo interpretar el resumen")
            }
        }
    }
}
