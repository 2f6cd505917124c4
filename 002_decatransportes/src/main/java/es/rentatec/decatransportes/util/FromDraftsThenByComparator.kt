/*
 * Wraps another leg plan comparator and breaks its ties by startTime, so the wrapped order wins
 * whenever it differs.
 */
package es.rentatec.decatransportes.util

class FromDraftsThenByComparator(private val thisThenBy: Comparator<CircuitLegPlan>): Comparator<CircuitLegPlan> {
    override fun compare(a: CircuitLegPlan, b: CircuitLegPlan): Int {
        val previousCompare = thisThenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.startTime, b.startTime)
    }
}
