/*
 * Gathers a title, introduction, ordered steps and cited sources into one guide entry.
 */
package es.rentatec.decatransportes.ui

data class TachoGuideTopic(
    val title: String,
    val introduction: String,
    val steps: List<TachoGuideStep>,
    val sources: List<TachoGuideSource>,
)
