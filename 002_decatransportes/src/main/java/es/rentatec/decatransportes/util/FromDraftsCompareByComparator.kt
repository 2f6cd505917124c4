/*
 * Orders circuit leg plans by their date field alone, through compareValues.
 */
package es.rentatec.decatransportes.util

class FromDraftsCompareByComparator: Comparator<CircuitLegPlan> {
    override fun compare(a: CircuitLegPlan, b: CircuitLegPlan): Int {
        return compareValues(a.date, b.date)
    }
}
