/*
 * Maps each seasonal icon to the classpath path of its image.
 */
package es.rentatec.decatransportes.util

enum class SeasonalIcon(val resource: String) {
    ORIGINAL("/rentatec_icon.png"),
    HALLOWEEN("/rentatec_halloween.png"),
    CHRISTMAS("/rentatec_christmas.png");
}
