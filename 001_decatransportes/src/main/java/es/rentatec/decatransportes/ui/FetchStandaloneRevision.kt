package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.StandaloneRestoredRejectedCircuit
import es.rentatec.decatransportes.util.StandaloneRevisionSnapshot
import es.rentatec.decatransportes.util.parseStandaloneRevisionDetail

// Fetches the detail of the prior document and parses it into a revision snapshot.
internal fun fetchStandaloneRevision(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    value: StandaloneRestoredRejectedCircuit,
): StandaloneRevisionSnapshot =
    parseStandaloneRevisionDetail(
        api.standaloneCircuitDetail(
            token,
            company.companyId,
            value.priorDocumentId!!,
        ),
        company.companyId,
        value.priorDocumentId,
    )
