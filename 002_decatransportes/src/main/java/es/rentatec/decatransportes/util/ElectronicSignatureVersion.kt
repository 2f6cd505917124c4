package es.rentatec.decatransportes.util

import java.io.File

/** Una versión firmada del fichero y sus datos de verificación. */
data class ElectronicSignatureVersion(
    val file: File,
    val sha256: String,
    val signedAt: String,
    val recordedAt: String,
    val reason: String,
    val certificateFingerprint: String,
    val legacy: Boolean = false
)
