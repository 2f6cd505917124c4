/*
 * Decodes a marketplace photo into an ImageBitmap, taking bytes from the local photo or else
 * fetching them from the gateway by URL.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.loadImageBitmap
import es.rentatec.decatransportes.api.VehicleMarketplaceGateway
import es.rentatec.decatransportes.model.MarketplacePhoto
import java.io.ByteArrayInputStream

internal class MarketplacePhotoBitmapLoader(
  private val local: MarketplacePhoto?,
  private val url: String?,
  private val gateway: VehicleMarketplaceGateway,
) {
  fun load(): ImageBitmap? {
    // Local bytes win even when url is set; with neither source, load returns null without
    // decoding.
    val bytes = local?.bytes ?: url?.let { gateway.photo(it) } ?: return null
    return ByteArrayInputStream(bytes).use(::loadImageBitmap)
  }
}
