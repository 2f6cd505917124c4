package es.rentatec.decatransportes.util

import java.nio.file.Path

/** Señala que el servidor rechazó el circuito y que el borrador se conserva en [draftPath]. */
class StandaloneCircuitRejectedException(
    val draftPath: Path,
) : Exception("El servidor rechazó el circuito; el borrador se ha conservado.")
