/*
 * Adds user-picked photos to the marketplace state. Picking and conversion run on the IO
 * dispatcher, and the count and total-size limits are checked before the photo list is replaced.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.prepareMarketplacePhoto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AddPickedPhotos(private val state: VehicleMarketplaceState) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val picked = withContext(Dispatchers.IO) { chooseMarketplacePhotos() }
        if (picked.isEmpty()) return
        // The count check runs before conversion: 6 held plus 3 picked is 9, which is over 8, so
        // it throws and state stays unchanged.
        if (state.photos.size + picked.size > 8) throw IllegalArgumentException("Puedes incluir un máximo de 8 fotos. Quita alguna antes de añadir más.")
        val converted = withContext(Dispatchers.IO) { picked.map { prepareMarketplacePhoto(it) } }
        val total = (state.photos + converted).sumOf { it.bytes.size.toLong() }
        if (total > 16777216L) throw IllegalArgumentException("El conjunto de fotografías supera 16 MB. Selecciona imágenes más pequeñas.")
        state.photos = state.photos + converted
    }
}
