package es.rentatec.decatransportes.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

@Suppress("ktlint:standard:function-naming")
@Composable
private fun ReportInlineValue(
    label: String,
    value: String,
    negative: Boolean = false
) {
    Column {
        Text(label, color = TextMuted, fontSize = 10.sp)
        Text(
            value,
            modifier = Modifier.padding(top = 3.dp),
            color = if (negative) MaterialTheme.colorScheme.error else BrandNavy,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Callers can pass their own text to replace the default message.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
internal fun ReportEmpty(
    text: String = "No hay datos que coincidan con esta selección. Cambia el periodo o limpia los filtros."
) {
    Text(
        text,
        modifier = Modifier.padding(vertical = 20.dp),
        color = TextMuted,
        fontSize = 13.sp,
        lineHeight = 20.sp
    )
}

@Suppress("ktlint:standard:function-naming")
@Composable
private fun ReportNotice(
    text: String,
    error: Boolean = false
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        shape = RoundedCornerShape(9.dp),
        color = if (error) SoftRed else SoftAmber
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (error) MaterialTheme.colorScheme.error else BrandNavy,
            fontSize = 12.sp
        )
    }
}

@Suppress("ktlint:standard:function-naming")
@Composable
private fun ReportPill(
    text: String,
    dark: Boolean = false,
    warning: Boolean = false
) {
    Surface(
        shape = RoundedCornerShape(7.dp),
        color = when {
            // A translucent white fill lets the dark background show through, which is why the
            // text turns white.
            dark -> Color.White.copy(alpha = 0.10f)
            warning -> SoftAmber
            else -> Color(0xFFF1F5F9)
        }
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
            color = if (dark) Color.White else BrandNavy,
            fontSize = 11.sp,
            fontWeight = if (warning) FontWeight.SemiBold else FontWeight.Medium
        )
    }
}

/**
 * TooltipArea is an experimental foundation API, so calling it needs this opt-in.
 */
@Suppress("ktlint:standard:function-naming", "FunctionName")
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ReportTooltip(
    text: String,
    content: @Composable () -> Unit
) {
    TooltipArea(
        tooltip = {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = BrandNavy,
                shadowElevation = 4.dp
            ) {
                Text(
                    text,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = Color.White,
                    fontSize = 12.sp
                )
            }
        },
        delayMillis = 450,
        content = content
    )
}
