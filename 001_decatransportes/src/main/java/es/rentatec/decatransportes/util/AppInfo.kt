/*
 * Holds compile-time constants for the product name, version, build number and support contacts.
 */
package es.rentatec.decatransportes.util

/**
 * Información central de la app.
 */
object AppInfo {
    const val PRODUCT = "Vultor"
    const val VERSION = "1.9.38"
    const val BUILD = 225
    const val SUPPORT_PHONE = "34600000000"
    const val SUPPORT_WEB = "https://support.example/support_chat.php"
}
