/*
 * Holds a tip's title and its ordered list of step texts.
 */
package es.rentatec.decatransportes.ui

data class WorkspaceTip(
    val title: String,
    val steps: List<String>
)
