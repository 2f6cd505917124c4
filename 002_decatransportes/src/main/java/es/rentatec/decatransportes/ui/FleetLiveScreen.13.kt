package es.rentatec.decatransportes.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun inkArrowCanvas(ink: Long) {
    // The 7dp padding shrinks the DrawScope size, insetting the drawing from the box edges.
    Canvas(modifier = Modifier.fillMaxSize().padding(7.dp)) { drawInkArrow(ink, this) }
}

// Upward arrow with a notched base, filling the whole canvas.
private fun drawArrow(canvas: DrawScope) {
    val w = canvas.size.width
    val h = canvas.size.height
    val path = Path().apply {
        moveTo(w / 2f, 0f)
        lineTo(w, h)
        // The notch sits on the centre line at 70% height, so a 100×100 canvas traces (50,0),
        // (100,100), (50,70), (0,100).
        lineTo(w / 2f, h * 0.7f)
        lineTo(0f, h)
        close()
    }
    canvas.drawPath(path, color = Color(0xFFFFDA70))
}

@Composable
private fun memberCountBadge(marker: FleetMarkerPlacement) {
    Box(contentAlignment = Alignment.Center) {
        Text(
            text = "${marker.members.size}",
            color = BrandNavy,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun driverLabelBox(marker: FleetMarkerPlacement, point: FleetMapPosition, chosen: Boolean) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier.fillMaxSize().padding(horizontal = 6.dp),
    ) {
        // One member shows its driver label, or "Conductor" when blank; a chosen cluster appends "
        // · " and the member count; any other cluster shows only the count, e.g. "3 autobuses".
        val name =
            if (marker.members.size == 1)
                point.driverLabel.ifBlank { "Conductor" }
            else if (chosen)
                "${point.driverLabel.ifBlank { "Conductor" }} · ${marker.members.size}"
            else "${marker.members.size} autobuses"
        Text(
            text = name,
            color = BrandNavy,
            fontSize = 10.sp,
            fontWeight = if (chosen) FontWeight.Bold else FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
