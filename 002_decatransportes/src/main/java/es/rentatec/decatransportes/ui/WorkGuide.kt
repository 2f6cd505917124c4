/*
 * Describes a guide as a title, the screen it belongs to, and ordered step texts.
 */
package es.rentatec.decatransportes.ui

internal data class WorkGuide(
    val title: String,
    val screen: String,
    val steps: List<String>,
)
