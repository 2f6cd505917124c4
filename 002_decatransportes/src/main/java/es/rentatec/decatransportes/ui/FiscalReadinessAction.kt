/*
 * Suspending wrapper that runs the given action and returns its Boolean result.
 */
package es.rentatec.decatransportes.ui

internal suspend fun runFiscalReadinessAction(action: () -> Boolean): Boolean =
    action()
