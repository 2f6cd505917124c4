/*
 * Pairs the chosen icon with the document's revision, compared by value.
 */
package es.rentatec.decatransportes.util

data class SeasonalSelection(val icon: SeasonalIcon, val revision: Long)
