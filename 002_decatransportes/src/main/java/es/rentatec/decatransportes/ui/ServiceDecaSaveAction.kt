/*
 * Three plain constants that carry only their names and declaration order, with no properties or
 * methods.
 */
package es.rentatec.decatransportes.ui

enum class ServiceDecaSaveAction { EXISTING_FLOW, ASK, KEEP_PENDING }
