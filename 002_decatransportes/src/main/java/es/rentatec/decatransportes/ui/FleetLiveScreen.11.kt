package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Dibuja el icono del autobús: azul de marca si la posición es reciente, gris si no. */
private fun DrawScope.drawBusBadge(fresh: Boolean) {
    val color = if (fresh) BrandBlue else TextMuted
    // Every shape is placed as a fraction of the canvas, so the badge scales with whatever size it
    // is drawn at.
    val w = size.width
    val h = size.height
    drawRoundRect(
        color = color,
        topLeft = Offset(w * 0.13f, h * 0.05f),
        size = Size(w * 0.74f, h * 0.77f),
        cornerRadius = CornerRadius(3f)
    )
    drawRoundRect( // ventanilla frontal
        color = Color.White,
        topLeft = Offset(w * 0.23f, h * 0.18f),
        size = Size(w * 0.54f, h * 0.30f),
        cornerRadius = CornerRadius(2f)
    )
    drawCircle(Color.White, radius = w * 0.06f, center = Offset(w * 0.29f, h * 0.66f))
    drawCircle(Color.White, radius = w * 0.06f, center = Offset(w * 0.71f, h * 0.66f))
    // The strokes start at 0.79 h, inside the body that ends at 0.82 h, so they join it without a
    // gap.
    drawLine(color, Offset(w * 0.27f, h * 0.79f), Offset(w * 0.27f, h * 0.94f), 3f)
    drawLine(color, Offset(w * 0.73f, h * 0.79f), Offset(w * 0.73f, h * 0.94f), 3f)
}

/** Texto de una propiedad de Photon, sin caracteres de control y con 160 caracteres como máximo. */
private fun fleetAddressText(properties: JSONObject, key: String): String =
    (properties.opt(key) as? String).orEmpty().filterNot { it.isISOControl() }.trim().take(160)

@Composable
private fun RowScope.ZoomButtonLabel(text: String) {
    Text(text, fontSize = 18.sp)
}

private fun SemanticsPropertyReceiver.describeZoomStep(step: Int) {
    // Only a positive step reads as zoom in. A zero step is described as zoom out.
    contentDescription = if (step > 0) "Acercar mapa" else "Alejar mapa"
}

private fun applyZoomStep(
    step: Int,
    overview: MutableState<Boolean>,
    mapScale: MutableState<Double>,
    zoom: MutableIntState
) {
    // A manual step leaves overview and resets the scale, so the new level is shown at scale 1.0.
    overview.value = false
    mapScale.value = 1.0
    // Clamped to 0..17, so from 16 a step of +2 gives 17 and from 0 a step of -1 stays at 0.
    zoom.intValue = (zoom.intValue + step).coerceIn(0, 17)
}
