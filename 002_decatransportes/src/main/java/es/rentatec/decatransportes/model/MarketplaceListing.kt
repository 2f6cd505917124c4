package es.rentatec.decatransportes.model

/**
 * Un anuncio del mercado: datos del vehículo, info del vendedor con flags de
 * contacto, fotos y propiedad (userId para particulares,
 * ownerCompanyId/ownerProduct para empresas).
 */
data class MarketplaceListing(
    val id: Long = 0,
    val userId: Long = 0,
    val type: String = "bus",
    val title: String = "",
    val price: String = "",
    // Info genérica
    val brand: String = "",
    val model: String = "",
    val year: String = "",
    val kilometres: String = "",
    val fuel: String = "",
    val transmission: String = "",
    val province: String = "",
    val town: String = "",
    val description: String = "",
    // Info del vendedor
    val sellerName: String = "",
    val phone: String = "",
    val whatsapp: String = "",
    val email: String = "",
    val allowCalls: Boolean = true,
    val allowWhatsapp: Boolean = true,
    val allowEmail: Boolean = false,
    val photos: List<String> = emptyList(),
    val createdAt: String = "",
    // Propietario
    val ownerCompanyId: Long = 0,
    val ownerProduct: String = "",
) {
    /** ¿Pertenece a la sesión? (particular por userId, empresa por
     *  ownerCompanyId+ownerProduct). */
    fun ownedBy(session: MarketplaceSession?): Boolean {
        if (session == null) return false
        // A company listing matches only if both companyId and product agree and userId is 0, so a
        // listing carrying both a user and a company owner belongs to neither kind of session.
        return if (session.isCompany) {
            ownerCompanyId == session.companyId && ownerProduct == session.product && userId == 0L
        } else {
            // The userId > 0 check stops a session with userId 0 from owning every listing left at
            // the default 0; ownerCompanyId == 0 excludes company-owned listings.
            session.userId > 0 && userId == session.userId && ownerCompanyId == 0L
        }
    }

    /** Borrador editable con los datos actuales. */
    fun toDraft() = MarketplaceDraft(
        type = type, title = title, price = price,
        brand = brand, model = model, year = year, kilometres = kilometres,
        fuel = fuel, transmission = transmission, province = province, town = town,
        description = description, sellerName = sellerName, phone = phone,
        whatsapp = whatsapp, email = email, allowCalls = allowCalls,
        allowWhatsapp = allowWhatsapp, allowEmail = allowEmail,
    )
}
