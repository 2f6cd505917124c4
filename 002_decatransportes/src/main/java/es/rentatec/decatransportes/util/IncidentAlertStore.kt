package es.rentatec.decatransportes.util

import java.util.prefs.Preferences

/**
 * The newest server incident the desktop alarm has sounded for, per company, so an incident rings
 * once on this computer and not again after a restart.
 */
object IncidentAlertStore {
    private val prefs = Preferences.userRoot().node("${FiscalTestRuntime.preferenceNode}/incident_alerts")

    fun lastNotifiedId(companyId: Long): Long = prefs.getLong("company_$companyId", 0L)

    // Never moves back: an older id leaves the stored one in place.
    fun markNotified(companyId: Long, incidentId: Long) {
        if (incidentId > lastNotifiedId(companyId)) prefs.putLong("company_$companyId", incidentId)
    }
}
