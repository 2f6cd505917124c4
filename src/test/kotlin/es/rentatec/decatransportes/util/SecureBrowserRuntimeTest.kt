package es.rentatec.decatransportes.util

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SecureBrowserRuntimeTest {
    // The payment browser's runtime can't be downloaded here; the failure keeps its own message
    // and «Reintentar» instead of claiming an installed component that needs a restart.
    @Test
    fun failedDownloadKeepsItsErrorAndRetry() {
        val home = System.getProperty("user.home")
        System.setProperty("user.home", Files.createTempDirectory("secure-browser").toString())
        try {
            SecureBrowserRuntime.retry()
            val deadline = System.nanoTime() + 120_000_000_000L
            while (SecureBrowserRuntime.initializing && System.nanoTime() < deadline) Thread.sleep(50)
            // KCEF's restart request follows the download error within milliseconds.
            val settled = System.nanoTime() + 3_000_000_000L
            while (!SecureBrowserRuntime.restartRequired && System.nanoTime() < settled) Thread.sleep(50)
            assertFalse(SecureBrowserRuntime.initialized || SecureBrowserRuntime.restartRequired)
            assertTrue(SecureBrowserRuntime.error!!.startsWith("No se pudo iniciar el componente de navegación integrado."))
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
