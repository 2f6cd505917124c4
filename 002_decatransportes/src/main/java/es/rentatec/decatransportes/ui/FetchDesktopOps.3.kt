/*
 * Fetches passenger operations data, passing the identity triple's third element and then its
 * first; the second is ignored.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData

import kotlin.Triple

internal suspend fun fetchDesktopOps(api: DecaApiClient, identity: Triple<Long, Long, String>): PassengerOpsData =
  api.desktopOps(identity.third, identity.first)
