package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckDocument

/**
 * Pide la siguiente página de documentos de la empresa (100 a partir de los ya cargados en la lista).
 */
internal class DocumentsPageFetch(
    private val api: TruckApiClient,
    private val token: String,
    private val company: TruckCompanyAccess,
    private val documents: MutableState<List<TruckDocument>>
) {
    /**
     * The offset is the current list size, so with 200 documents loaded this asks for items 200 to
     * 299. An empty list starts at 0.
     */
    suspend fun run(): List<TruckDocument> = api.documentsPage(token, company.companyId, documents.value.size, 100)
}
