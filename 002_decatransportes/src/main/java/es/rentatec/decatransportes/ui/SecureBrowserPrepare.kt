/*
 * Private suspending wrapper that awaits SecureBrowserRuntime.prepare() and does nothing else.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.SecureBrowserRuntime

private suspend fun prepareSecureBrowser() {
    SecureBrowserRuntime.prepare()
}
