package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.RemoteIncident
import es.rentatec.decatransportes.util.DesktopIncidentAlarm
import es.rentatec.decatransportes.util.IncidentAlertStore

internal fun notifyDesktopIncident(hasCritical: Boolean, company: CompanyAccess, newest: RemoteIncident) {
    // Alarma de escritorio: más repeticiones del tono si hay incidencias críticas.
    DesktopIncidentAlarm.sound(if (hasCritical) 5 else 3)
    // Stored only after the alarm sounds, so if sound throws, nothing is recorded.
    IncidentAlertStore.markNotified(company.companyId, newest.id)
}
