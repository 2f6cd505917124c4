/*
 * Immutable desktop release description; every field has a default, so a no-argument instance is
 * unpublished with empty strings and zero builds.
 */
package es.rentatec.decatransportes.model

data class DesktopReleaseInfo(
    val published: Boolean = false,
    val version: String = "",
    val build: Int = 0,
    val minBuild: Int = 0,
    val downloadUrl: String = "",
    val sha256: String = "",
    val notes: String = "",
    val forceUpdate: Boolean = false,
    val updateAvailable: Boolean = false,
    val updateRequired: Boolean = false,
)
