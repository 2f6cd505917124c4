/*
 * Renders the text bodies of report notices, status pills and tooltips as private composables.
 * Each takes a string plus flags that choose its text color. Only the tooltip draws its own
 * rounded BrandNavy surface; notice and pill text rely on the caller for any container. None of
 * them holds state or needs a call order.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The error flag switches between the theme's error color and a fixed amber-brown tone shared with
 * warning pills.
 */
@Composable
private fun ReportNoticeContent(text: String, error: Boolean) {
    Text(
        text = text,
        modifier = Modifier.padding(12.dp),
        color = if (error) MaterialTheme.colorScheme.error else Color(0xFF8A5B12),
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

@Composable
private fun ReportPillContent(text: String, dark: Boolean, warning: Boolean) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp),
        color = when {
            dark -> Color(0xFFE6F5F6)
            warning -> Color(0xFF8A5B12)
            else -> TextMuted
        },
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun ReportTooltipContent(text: String) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = BrandNavy,
    ) {
        // The 310 dp cap applies before the padding, so wrapped text gets at most 310 − 2×12 = 286
        // dp of line width.
        Text(
            text = text,
            modifier = Modifier
                .widthIn(max = 310.dp)
                .padding(12.dp),
            color = Color(0xFFFFFFFF),
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}
