/*
 * Orders documents by id from largest to smallest, so ids 3, 7 and 5 sort as 7, 5, 3.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.DecaDocument

private val DocumentIdDescendingComparator =
    compareBy<DecaDocument> { it.id }.reversed()
