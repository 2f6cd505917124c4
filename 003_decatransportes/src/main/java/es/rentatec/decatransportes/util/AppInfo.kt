package es.rentatec.decatransportes.util

/** Datos de versión y producto de la app. */
object AppInfo {
    const val PRODUCT = "Vultor"
    const val VERSION = "1.9.35"
    const val BUILD = 222
    /**
     * Digits only, with no plus sign, spaces or separators.
     */
    const val SUPPORT_PHONE = "34600000000"
    const val SUPPORT_WEB = "https://support.example/chat/support_chat.php"
}
