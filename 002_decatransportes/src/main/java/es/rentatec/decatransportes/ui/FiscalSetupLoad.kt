/*
 * Suspending helper that gets the current fiscal setup state by delegating to access.load().
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.FiscalSetupAccess
import es.rentatec.decatransportes.api.FiscalSetupState

internal suspend fun loadFiscalSetup(access: FiscalSetupAccess): FiscalSetupState =
    access.load()
