/*
 * A click action that makes its captured listing the selected one in the shared marketplace state.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.MarketplaceListing

internal class SelectListingAction(private val state: VehicleMarketplaceState, private val listing: MarketplaceListing) : Function0<Unit> { override operator fun invoke() { state.selected = listing } }
