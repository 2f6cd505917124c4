package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.tachograph.TachoComplianceInput
import es.rentatec.decatransportes.tachograph.TachoCompliancePolicy
import es.rentatec.decatransportes.tachograph.TachoComplianceReport

/**
 * Memoized tachograph compliance review: the parsed inputs, the resulting report and
 * any decoding errors, together with the key (raw rows and policy) they were derived from.
 */
class TachographReviewCache {
    var parsed: Map<String, TachoComplianceInput> = emptyMap()
    var report: TachoComplianceReport? = null
    /**
     * Null until a review is computed; parsed, report and errors hold only for the rows and policy
     * in this key.
     */
    var key: Pair<List<String>, TachoCompliancePolicy>? = null
    var errors: List<String> = emptyList()
}
