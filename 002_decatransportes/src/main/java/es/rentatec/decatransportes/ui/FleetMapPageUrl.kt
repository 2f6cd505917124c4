/*
 * Gives UI code the fleet map page URL by suspending on FleetMapAssets.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.FleetMapAssets

internal suspend fun fleetMapPageUrl(): String = FleetMapAssets.pageUrl()
