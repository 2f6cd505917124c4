/*
 * Lazy Grouping over archive item and technical report pairs, keyed by the category string the
 * window computes from each pair's report, so eachCount or fold make one pass over source.
 */
package es.rentatec.decatransportes.tachograph

internal class ReviewGrouping(
    private val source: Iterable<Pair<TachoArchiveItem, TachoTechnicalReport>>,
    private val window: TachographArchiveWindow,
) : Grouping<Pair<TachoArchiveItem, TachoTechnicalReport>, String> {
    override fun sourceIterator(): Iterator<Pair<TachoArchiveItem, TachoTechnicalReport>> =
        source.iterator()

    override fun keyOf(
        element: Pair<TachoArchiveItem, TachoTechnicalReport>,
    ): String = window.technicalCategory(element.second)
}
