package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient

/**
 * The arguments 0 and 100 are fixed, so every call requests the same page window.
 */
private suspend fun fetchDocuments(
    api: DecaApiClient,
    sessionToken: String,
    targetCompanyId: Long
) = api.documentsPage(sessionToken, targetCompanyId, 0, 100)
