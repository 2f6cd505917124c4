/*
 * Holds Compose-observable state for a vehicle marketplace screen: listing paging, search filters,
 * the selected listing and a listing editor. Both editor entry points first call discardDraft,
 * then seed draft and copy it into originalDraft, so hasUnsaved starts false. hasUnsaved compares
 * the open editor's draft with that snapshot and also counts pending photos or an uncertain
 * mutation.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import es.rentatec.decatransportes.api.VehicleMarketplaceClient
import es.rentatec.decatransportes.api.VehicleMarketplaceGateway
import es.rentatec.decatransportes.model.MarketplaceDraft
import es.rentatec.decatransportes.model.MarketplaceFilters
import es.rentatec.decatransportes.model.MarketplaceListing
import es.rentatec.decatransportes.model.MarketplacePhoto
import es.rentatec.decatransportes.model.MarketplaceSession

/**
 * When no gateway is passed, a new VehicleMarketplaceClient is used.
 */
class VehicleMarketplaceState(val scopeKey: String, val gateway: VehicleMarketplaceGateway = VehicleMarketplaceClient()) {
    var listings by mutableStateOf<List<MarketplaceListing>>(emptyList())
    var session by mutableStateOf<MarketplaceSession?>(null)
    var loaded by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var mine by mutableStateOf(false)
    var page by mutableStateOf(1)
    var hasMore by mutableStateOf(false)
    var query by mutableStateOf("")
    var type by mutableStateOf("")
    var province by mutableStateOf("")
    var fuel by mutableStateOf("")
    var appliedFilters by mutableStateOf(MarketplaceFilters())
    var error by mutableStateOf("")
    var notice by mutableStateOf("")
    var noticeWarning by mutableStateOf(false)
    var selected by mutableStateOf<MarketplaceListing?>(null)
    var editor by mutableStateOf(false)
    var editingId by mutableStateOf(0L)
    var draft by mutableStateOf(MarketplaceDraft())
    var originalDraft by mutableStateOf(MarketplaceDraft())
    var photos by mutableStateOf(emptyList<MarketplacePhoto>())
    /**
     * Any entry in photos makes hasUnsaved true, while originalPhotos holds the edited listing's
     * existing photo strings and is not checked by hasUnsaved.
     */
    var originalPhotos by mutableStateOf<List<String>>(emptyList())
    var step by mutableStateOf(0)
    var mutationUncertain by mutableStateOf(false)

    /**
     * mutationUncertain counts even with the editor closed; otherwise an editor that is closed,
     * with a changed draft, reports false.
     */
    val hasUnsaved get() = mutationUncertain || (editor && (draft != originalDraft || photos.isNotEmpty()))

    fun discardDraft() {
        // The draft and its snapshot are reset to the same value, so a later compare finds no
        // change.
        editor = false; editingId = 0L; draft = MarketplaceDraft(); originalDraft = draft
        photos = emptyList(); originalPhotos = emptyList(); step = 0; mutationUncertain = false
    }

    fun startDraft(companyName: String) {
        discardDraft()
        selected = null
        // Company sessions prefer their own name; otherwise the given company name wins.
        val name = when {
            session?.isCompany == true -> session!!.name.ifBlank { companyName }
            companyName.isNotBlank() -> companyName
            else -> session?.name.orEmpty()
        }
        val contactEmail = session?.email.orEmpty()
        val contactPhone = session?.phone.orEmpty()
        draft = MarketplaceDraft(
            sellerName = name,
            phone = contactPhone,
            whatsapp = contactPhone,
            email = contactEmail
        )
        originalDraft = draft
        editor = true
    }

    fun edit(listing: MarketplaceListing) {
        discardDraft()
        selected = null
        // A nonzero editingId separates an edit from a new draft, which keeps the 0L set by
        // discardDraft.
        editingId = listing.id
        draft = listing.toDraft()
        originalDraft = draft
        // Photos stays empty here, so hasUnsaved is false right after opening an edit.
        originalPhotos = listing.photos
        editor = true
    }
}
