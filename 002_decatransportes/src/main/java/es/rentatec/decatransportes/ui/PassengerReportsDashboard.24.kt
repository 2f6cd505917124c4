/*
 * Shows a report detail in a Material 3 alert dialog: a fixed uppercase label, the caller's title
 * and subtitle, then a scrollable body. The body opens with a notice that filters and actions are
 * applied from the main reports screen, followed by the caller's content. The scroll area's height
 * comes from the viewport given by rememberDialogViewport. The close button and the dialog's own
 * dismiss request both call onDismiss, so the caller decides when the dialog leaves.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ReportDetailDialog(
    title: String,
    subtitle: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // The viewport height sets the scroll height below. A 700 dp viewport leaves 455 dp. A 300 dp
    // viewport leaves 55 dp, which is raised to the 130 dp floor. A 900 dp viewport leaves 655 dp,
    // which is capped at 540 dp.
    val viewport = rememberDialogViewport()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                Text(
                    text = "DETALLE DE EXPLOTACIÓN",
                    color = brandBlue,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
                Text(
                    modifier = Modifier.padding(top = 7.dp),
                    text = title,
                    color = brandNavy,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    modifier = Modifier.padding(top = 4.dp),
                    text = subtitle,
                    color = textMuted,
                    fontSize = 12.sp
                )
            }
        },
        text = {
            // Scroll area height follows the viewport, clamped between 130 and 540 dp.
            val maxHeight = (viewport.height - 245.dp)
                .coerceIn(130.dp, 540.dp)

            DialogScrollArea(maxHeight = maxHeight) {
                // Spacing is 12 dp between the notice and each item emitted directly by content.
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Surface(
                        color = softBlue,
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Text(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                            text = "Los filtros y las acciones se aplican desde la pantalla principal de informes.",
                            color = brandNavy,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 17.sp
                        )
                    }
                    // Content runs in this Column's scope, after the notice, so its direct
                    // children share the 12 dp spacing and scroll together with the notice.
                    content()
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onDismiss
            ) {
                // The button has no state of its own; closing happens only if the caller's
                // onDismiss hides the dialog.
                Text(
                    modifier = Modifier.padding(vertical = 5.dp),
                    text = "Cerrar",
                    fontWeight = FontWeight.Bold
                )
            }
        }
    )
}
