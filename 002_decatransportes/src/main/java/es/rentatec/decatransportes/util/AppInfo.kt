/*
 * Compile-time constants for the product name, version, build number and support contact details.
 */
package es.rentatec.decatransportes.util

object AppInfo {
    const val PRODUCT = "ShuttleDesk"
    const val VERSION = "1.9.29"
    const val BUILD = 216
    const val SUPPORT_PHONE = "34600000000"
    const val SUPPORT_WEB = "https://support.example/chat/support_chat.php"
}
