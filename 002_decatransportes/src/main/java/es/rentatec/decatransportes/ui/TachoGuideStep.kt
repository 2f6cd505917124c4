/*
 * One titled step with detail text, held in order by TachoGuideTopic.
 */
package es.rentatec.decatransportes.ui

data class TachoGuideStep(val title: String, val detail: String)
