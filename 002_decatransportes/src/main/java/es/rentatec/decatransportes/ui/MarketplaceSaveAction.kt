/*
 * Saves or deletes a listing through the gateway on the IO dispatcher, then reloads listings with
 * load and writes a notice into the shared state. A missing session or selection throws via error
 * with a user-facing message.
 */
package es.rentatec.decatransportes.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MarketplaceSaveAction(
  private val state: VehicleMarketplaceState,
  private val action: String,
) {
  suspend fun run() {
    val account = state.session
      ?: error("Vuelve a iniciar sesión para continuar.")
    // Any action other than exactly "delete" falls through to the save path.
    if (action == "delete") {
      val listing = state.selected ?: error("Abre el anuncio que quieres retirar.")
      withContext(Dispatchers.IO) { state.gateway.delete(account, listing.id) }
      state.selected = null
      state.mine = true
      load(state)
      state.notice = "Anuncio retirado."
      return
    }

    val listingId = state.editingId
    val expectedPhotoCount = state.photos.size
    val savedListingId = withContext(Dispatchers.IO) {
      // A positive editingId updates that listing without sending photos; zero or negative creates
      // a new listing and keeps the id that create returns.
      if (listingId > 0) {
        state.gateway.update(account, listingId, state.draft, null)
        listingId
      } else {
        state.gateway.create(account, state.draft, state.photos)
      }
    }
    state.discardDraft()
    state.mine = true
    state.listings = emptyList()
    state.loaded = false
    state.notice = "El servidor ha confirmado el guardado. Comprobando el anuncio…"
    load(state)
    val saved = state.listings.firstOrNull { it.id == savedListingId }
    // Only new listings get a photo check: sending 3 photos and finding 2 after reload flags a
    // warning, as does a saved id missing from the reloaded listings.
    val photoMismatch = listingId <= 0 && saved?.photos?.size != expectedPhotoCount
    state.noticeWarning = saved == null || photoMismatch
    state.notice = if (saved == null) {
      "El servidor ha confirmado el guardado, pero no aparece todavía en Mis anuncios. Pulsa Actualizar antes de intentar otra publicación."
    } else if (photoMismatch) {
      "Anuncio publicado, pero no se guardaron todas las fotos. Revisa Mis anuncios. No vuelvas a publicar el mismo vehículo."
    } else if (listingId > 0) {
      "Cambios guardados."
    } else {
      "Vehículo publicado con sus fotografías. Ya está disponible en MercaRuta."
    }
  }
}
