package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.DecaDocument

class DocumentIdDescendingComparator<T> : Comparator<DecaDocument> {
    /**
     * Arguments are swapped so higher ids sort first.
     */
    override fun compare(a: DecaDocument, b: DecaDocument): Int = compareValues(b.id, a.id)
}
