/*
 * Fetches the company's drivers, then one documents page with arguments 0 and 100, one after the
 * other, and returns both as a pair.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess

import kotlin.Pair

internal suspend fun loadDriversAndDocuments(api: DecaApiClient, token: String, targetCompanyId: Long): Pair<List<DriverAccess>, List<DecaDocument>> =
  api.drivers(token, targetCompanyId) to api.documentsPage(token, targetCompanyId, 0, 100)
