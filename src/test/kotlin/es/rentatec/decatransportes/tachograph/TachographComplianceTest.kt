/*
 * Builds one test card for each case from minute-indexed activity days, evaluates it with
 * TachographCompliance under a chosen policy in UTC, and checks which rules are flagged, with what
 * severity and how many observed minutes. In each day, an activity runs from its start minute
 * until the next start or the end of the day.
 */
package es.rentatec.decatransportes.tachograph

import org.junit.Test
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TachographComplianceTest {
    private val monday = LocalDate.of(2026, 3, 2)
    private val rest = TachoActivity.REST
    private val drive = TachoActivity.DRIVE

    /**
     * Each card is paired with its SHA-256 and its parsed overview.
     */
    private fun review(days: Map<LocalDate, List<Pair<Int, TachoActivity>>>, policy: TachoCompliancePolicy) =
        TachographCompliance.evaluate(
            listOf(TachoTestCards.card(days)).map { TachoComplianceInput(TachographData.sha256(it), TachographData.read(it)) },
            TachoComplianceOptions(policy, ZoneOffset.UTC),
        )

    /**
     * The all-rest days on either side surround Monday with complete rest days.
     */
    private val longDay = mapOf(
        monday.minusDays(2) to listOf(0 to rest),
        monday.minusDays(1) to listOf(0 to rest),
        // 5 h driving without a break, 45 min break, then 5 h 15 min more: 10 h 15 min in the day.
        monday to listOf(0 to rest, 360 to drive, 660 to rest, 705 to drive, 1020 to rest),
        monday.plusDays(1) to listOf(0 to rest),
    )

    @Test
    fun drivingBreakAndDailyDrivingAreFlaggedUnderTheGeneralRegime() {
        val driver = review(longDay, TachoCompliancePolicy.GENERAL).drivers.single()
        val flagged = driver.issues.filter { it.severity == TachoComplianceSeverity.POSSIBLE_INFRINGEMENT }
        assertEquals(setOf("DRIVING_BREAK", "DAILY_DRIVING"), flagged.map { it.ruleId }.toSet())
        // Driving from minute 360 to 660 is 300 minutes without a stop, and the 45-minute break
        // comes only after that.
        assertEquals(300L, flagged.first { it.ruleId == "DRIVING_BREAK" }.observedMinutes)
        // 300 minutes plus 705 to 1020, which is 315, gives 615.
        assertEquals(615L, flagged.first { it.ruleId == "DAILY_DRIVING" }.observedMinutes)
        assertEquals(TachoComplianceRuleStatus.NO_THRESHOLD_EXCEEDED, driver.rules.first { it.ruleId == "WEEKLY_DRIVING" }.status)
    }

    @Test
    fun anUnconfirmedRegimeOnlyAsksForReview() {
        val report = review(longDay, TachoCompliancePolicy.UNKNOWN)
        assertTrue(report.drivers.single().issues.isNotEmpty())
        assertTrue(report.drivers.single().issues.all { it.severity == TachoComplianceSeverity.REVIEW_REQUIRED })
    }

    @Test
    fun restThatNeedsTimeWithoutDataIsAReviewAndTheMissingDayIsReported() {
        val report = review(
            mapOf(
                monday.minusDays(1) to listOf(0 to rest),
                monday to listOf(0 to rest, 420 to drive, 660 to rest, 705 to drive, 900 to TachoActivity.WORK, 1200 to rest),
                // No download for Tuesday.
                monday.plusDays(2) to listOf(0 to rest, 600 to drive, 700 to rest),
            ),
            TachoCompliancePolicy.GENERAL,
        )
        // Rest begins at minute 1200, and with Tuesday absent only 1200 to 1440, which is 240
        // minutes, can be seen. So the rule asks for review rather than flagging an infringement.
        val daily = report.drivers.single().issues.filter { it.ruleId == "DAILY_REST" }
        assertEquals(listOf(TachoComplianceSeverity.REVIEW_REQUIRED), daily.map { it.severity })
        assertEquals(240L, daily.single().observedMinutes)
        // The absent Tuesday yields the single continuity warning.
        assertEquals(1, report.cardContinuityWarnings.size)
    }

    @Test
    fun breaksTakenOnlyWithTheCardOutAreAReview() {
        val issues = review(
            mapOf(
                monday.minusDays(1) to listOf(0 to rest),
                // 4 h driving, 1 h with the card out and no manual entry, then 3 h more.
                monday to listOf(0 to rest, 420 to drive, 660 to TachoActivity.UNKNOWN, 720 to drive, 900 to rest),
                monday.plusDays(1) to listOf(0 to rest),
            ),
            TachoCompliancePolicy.GENERAL,
        ).drivers.single().issues.filter { it.ruleId == "DRIVING_BREAK" || it.ruleId == "WORK_BREAK" }
        // After 240 minutes of driving, the 60 minutes of UNKNOWN activity meet neither break rule
        // outright, so both rules ask for review.
        assertEquals(listOf("DRIVING_BREAK", "WORK_BREAK"), issues.map { it.ruleId }.sorted())
        assertTrue(issues.all { it.severity == TachoComplianceSeverity.REVIEW_REQUIRED })
    }
}
