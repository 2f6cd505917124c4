package es.rentatec.decatransportes.model

/** Página de anuncios. */
data class MarketplacePage(
    val items: List<MarketplaceListing>,
    val page: Int,
    val hasMore: Boolean,
)
