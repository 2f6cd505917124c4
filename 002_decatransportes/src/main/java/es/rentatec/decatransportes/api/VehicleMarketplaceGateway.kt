/*
 * Declares the marketplace operations a client needs: logging in for a session, paging through
 * filtered listings, managing the session's own listings and fetching photo bytes by URL. Calls
 * tied to an account take the session that login returned, and implementations must supply every
 * member except context.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.MarketplaceDraft
import es.rentatec.decatransportes.model.MarketplaceFilters
import es.rentatec.decatransportes.model.MarketplaceListing
import es.rentatec.decatransportes.model.MarketplacePage
import es.rentatec.decatransportes.model.MarketplacePhoto
import es.rentatec.decatransportes.model.MarketplaceSession

interface VehicleMarketplaceGateway {
    /**
     * By default the session is returned unchanged, and implementations may override this to
     * adjust it.
     */
    fun context(session: MarketplaceSession): MarketplaceSession = session
    fun login(email: String, password: String): MarketplaceSession
    fun list(filters: MarketplaceFilters = MarketplaceFilters(), page: Int = 1): MarketplacePage
    fun mine(session: MarketplaceSession): List<MarketplaceListing>
    fun create(session: MarketplaceSession, draft: MarketplaceDraft, photos: List<MarketplacePhoto>): Long
    fun update(session: MarketplaceSession, id: Long, draft: MarketplaceDraft, replacementPhotos: List<MarketplacePhoto>? = null)
    fun delete(session: MarketplaceSession, id: Long)
    fun photo(url: String): ByteArray
}
