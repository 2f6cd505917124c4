package es.rentatec.decatransportes.util

/** Permite interceptar el cierre de la ventana de escritorio. */
object DesktopCloseCoordinator {
    var handler: (((() -> Unit), (String) -> Unit) -> Unit)? = null

    /** Installs the handler (null removes it); the JVM name keeps clear of the property's setter. */
    @JvmName("installHandler")
    fun setHandler(value: (((() -> Unit), (String) -> Unit) -> Unit)?) {
        handler = value
    }

    fun requestClose(exit: () -> Unit, onBlocked: (String) -> Unit = {}) {
        // With no handler, the window closes at once; a handler chooses exit or onBlocked.
        handler?.invoke(exit, onBlocked) ?: exit()
    }
}
