/*
 * Sorts documents by descending id by swapping the arguments to compareValues, so ids 3 and 7
 * order as 7, 3.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.DecaDocument

class DocumentIdDescComparator : Comparator<DecaDocument> {
    override fun compare(a: DecaDocument, b: DecaDocument): Int =
        compareValues(b.id, a.id)
}
