/*
 * Pairs a holiday's date text with its name, both kept as given.
 */
package es.rentatec.decatransportes.model

data class SchoolHoliday(val date: String, val name: String)
