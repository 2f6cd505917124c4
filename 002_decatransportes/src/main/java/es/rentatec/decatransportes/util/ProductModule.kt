/*
 * Lists the two product modules; declaration order fixes their ordinals.
 */
package es.rentatec.decatransportes.util

enum class ProductModule { VIAJEROS, MERCANCIAS }
