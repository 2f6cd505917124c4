/*
 * Pairs a display label with the URL of a source cited by a guide topic.
 */
package es.rentatec.decatransportes.ui

data class TachoGuideSource(val label: String, val url: String)
