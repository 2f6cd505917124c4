/*
 * Shows a status strip for loading from and saving to a shared database, driven by a plain state
 * string and a saved-at text from the caller. The state is turned once into three flags and a
 * Spanish label, and these choose the background tint, the spinner, the label colour and which
 * buttons appear. A stacked layout or a single-row layout is picked from the width and the font
 * scale. Both layouts show the same pieces and call the same two callbacks, so a change to one
 * branch usually needs the same change in the other. No state is kept here; the caller recomposes
 * with a new state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Recognised states are "loading", "saving", "pending" and "error". Any other string, including an
 * empty one, counts as settled. savedAt is read only in that settled case. compact only drops the
 * full-width fill and narrows the padding; it does not force the stacked layout.
 */
@Composable
fun DatabaseSyncBar(
    state: String,
    savedAt: String,
    onRetry: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // failed selects the tinted background, the error text colour and the extra retry button.
    val failed = state == "error"
    // "pending" counts as waiting but is not an active request. So state "pending" gets the amber
    // tint and a disabled Actualizar button, but no spinner.
    val waiting = state in setOf("pending", "saving", "loading")
    val activeRequest = state == "saving" || state == "loading"
    // In the fallback branch, a blank savedAt (empty or only whitespace) gives the generic loaded
    // text; otherwise savedAt is appended as given after the separator.
    val label = when (state) {
        "loading" -> "Conectando con la operativa…"
        "saving" -> "Guardando en la base compartida…"
        "pending" -> "Cambios pendientes de guardar"
        "error" -> "Conexión pendiente · revisa el guardado"
        else -> if (savedAt.isBlank()) "Datos cargados de la base" else "Cambios guardados · $savedAt"
    }

    // Without compact the strip fills the width; with compact its size comes only from the
    // caller's modifier and its content.
    Surface(
        modifier = if (compact) {
            modifier
        } else {
            modifier.fillMaxWidth()
        },
        shape = RoundedCornerShape(12.dp),
        color = when {
            failed -> softRed
            waiting -> softAmber
            else -> Color.White
        },
        border = BorderStroke(1.dp, borderSoft),
    ) {
        // maxWidth below is measured inside this padding, so the 420dp threshold applies to the
        // content width rather than to the outer strip.
        BoxWithConstraints(
            modifier = if (compact) {
                Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
            } else {
                Modifier.padding(horizontal = 14.dp, vertical = 4.dp)
            },
        ) {
            // Narrow screens or large font scales stack the status above the actions
            val compactLayout = maxWidth < 420.dp || LocalDensity.current.fontScale >= 1.5f
            // Worked cases: 400dp at font scale 1.0 gives the stacked layout, 600dp at 1.5 gives
            // the stacked layout, and 600dp at 1.3 gives a single row.
            if (compactLayout) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The spinner appears only while a request is running ("saving" or
                        // "loading").
                        if (activeRequest) {
                            CircularProgressIndicator(
                                strokeWidth = 2.dp,
                                modifier = Modifier.size(18.dp),
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                        }
                        // weight(1f) gives the label the width left after the spinner, so long
                        // text wraps instead of pushing the row wider.
                        Text(
                            text = label,
                            color = if (failed) MaterialTheme.colorScheme.error else brandInk,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .weight(1f)
                                .semantics(mergeDescendants = false) {
                                    // A polite live region lets screen readers announce the new
                                    // label when the state changes, without interrupting current
                                    // speech.
                                    liveRegion = LiveRegionMode.Polite
                                },
                        )
                    }
                    // In the stacked layout the buttons sit on their own line below the status.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (failed) {
                            // Retry is offered only in the error state. Its visible text is just a
                            // glyph, so the content description gives it a spoken name, and min
                            // height 44dp keeps the touch target usable.
                            TextButton(
                                onClick = onRetry,
                                modifier = Modifier
                                    .heightIn(min = 44.dp)
                                    .semantics {
                                    contentDescription =
                                        "Reintentar la conexión y el guardado"
                                },
                            ) {
                                Text("↻", fontSize = 12.sp)
                            }
                        }
                        // Refresh stays enabled in the error state and when settled, and is
                        // disabled for all three waiting states.
                        TextButton(
                            enabled = !waiting,
                            onClick = onRefresh,
                            modifier = Modifier
                                .heightIn(min = 44.dp)
                                .semantics {
                                contentDescription =
                                    "Actualizar los datos de la empresa"
                            },
                        ) {
                            Text("Actualizar", fontSize = 12.sp)
                        }
                    }
                }
            } else {
                // In the wide layout, the weighted inner row takes whatever width the spacer and
                // buttons leave, so the buttons keep their natural width at the right edge.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.weight(1f),
                    ) {
                        if (activeRequest) {
                            CircularProgressIndicator(
                                strokeWidth = 2.dp,
                                modifier = Modifier.size(18.dp),
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                        }
                        Text(
                            text = label,
                            color = if (failed) MaterialTheme.colorScheme.error else brandInk,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .weight(1f)
                                .semantics(mergeDescendants = false) {
                                    liveRegion = LiveRegionMode.Polite
                                },
                        )
                    }
                    // Keeps the label from touching the buttons when the label wraps to full
                    // width.
                    Spacer(modifier = Modifier.width(8.dp))
                    // Same buttons and callbacks as the stacked branch, with the same enable and
                    // visibility rules.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (failed) {
                            TextButton(
                                onClick = onRetry,
                                modifier = Modifier
                                    .heightIn(min = 44.dp)
                                    .semantics {
                                    contentDescription =
                                        "Reintentar la conexión y el guardado"
                                },
                            ) {
                                Text("↻", fontSize = 12.sp)
                            }
                        }
                        TextButton(
                            enabled = !waiting,
                            onClick = onRefresh,
                            modifier = Modifier
                                .heightIn(min = 44.dp)
                                .semantics {
                                contentDescription =
                                    "Actualizar los datos de la empresa"
                            },
                        ) {
                            Text("Actualizar", fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}
