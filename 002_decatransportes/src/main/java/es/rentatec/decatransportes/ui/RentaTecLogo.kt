package es.rentatec.decatransportes.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import es.rentatec.decatransportes.util.SeasonalBranding
import es.rentatec.decatransportes.util.SeasonalIcon

import kotlinx.coroutines.delay

@Composable
fun rememberRentaTecLogoPainter(): Painter {
    // Temporada: cada 5 minutos se comprueba si toca cambiar el icono. Al cambiar de icono,
    // el `remember(selected)` de abajo vuelve a cargar el recurso del nuevo icono elegido.
    LaunchedEffect(Unit) {
        // Checked once right away so a due change shows without waiting five minutes; the loop
        // ends when the logo leaves composition.
        SeasonalBranding.refreshIfDue()
        // Vigila el cambio cada 5 minutos mientras el logo esté en pantalla.
        while (true) {
            delay(300_000L)
            SeasonalBranding.refreshIfDue()
        }
    }
    val selected = SeasonalBranding.selection.icon
    // Keyed on the icon, so the resource is read again only when the seasonal selection changes;
    // `use` closes the stream after decoding.
    val bitmap = remember(selected) {
        (RentaTecLogoResource::class.java.getResourceAsStream(selected.resource)
            // Salvaguarda: si por cualquier razón el recurso elegido no cargara, caemos al icono
            // original antes que dejar el logo en blanco.
            ?: RentaTecLogoResource::class.java.getResourceAsStream(
                SeasonalIcon.ORIGINAL.resource
            )
            ?: error("Falta el recurso local rentatec_icon.png"))
            .use(::loadImageBitmap)
    }
    // Only the original icon at exactly 192x192 is cropped 18 px per side, drawing its central
    // 156x156 area; other icons or sizes are drawn whole.
    return remember(bitmap, selected) {
        val legacyMargin = if (
            selected == SeasonalIcon.ORIGINAL &&
            bitmap.width == 192 && bitmap.height == 192
        ) 18 else 0
        BitmapPainter(
            image = bitmap,
            srcOffset = IntOffset(legacyMargin, legacyMargin),
            srcSize = IntSize(
                width = bitmap.width - legacyMargin * 2,
                height = bitmap.height - legacyMargin * 2
            ),
            filterQuality = FilterQuality.High
        )
    }
}

@Composable
fun RentaTecLogo(
    modifier: Modifier = Modifier,
    contentDescription: String = "RentaTec"
) {
    Image(
        painter = rememberRentaTecLogoPainter(),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Fit
    )
}
