/*
 * Tests ContactRecommendationScorer against a fixed UTC clock, so "hours ago" has an exact
 * meaning. The `call` helper builds one call-log entry per call, and `rank` turns a list of them
 * into ordered recommendations. The tests check which calls count toward a contact and which of
 * its numbers is recommended.
 */
package com.lannerix.jennacalls.home

import android.provider.CallLog.Calls
import com.lannerix.jennacalls.calls.CallLogEntry
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

class ContactRecommendationScorerTest {
    private val now = Instant.parse("2026-12-17T12:00:00Z")
    private val scorer = ContactRecommendationScorer(Clock.fixed(now, ZoneOffset.UTC))
    /**
     * Incremented for each built entry, so every entry gets its own id.
     */
    private var id = 0L

    /**
     * `hoursAgo` is converted to seconds before being subtracted from the clock. A negative value
     * puts the call in the future. Each contact gets its own default number.
     */
    private fun call(contactId: Long, hoursAgo: Long, type: Int = Calls.OUTGOING_TYPE, number: String = "+1555$contactId") =
        CallLogEntry(++id, number, null, type, now.minusSeconds(hoursAgo * 3600).toEpochMilli(), 60, null, Calls.PRESENTATION_ALLOWED, contactId = contactId)

    @Test
    fun moreRecentOutgoingCallsRankFirstAndOnlyThoseCount() {
        // Only contacts 1 and 2 survive. Contact 3 called 744 hours (31 days) ago, contact 4's
        // call is five hours in the future, contact 5's only call is incoming, and contact 6 is
        // excluded by id. Contact 2 has three calls, its latest two hours ago, so it ranks first.
        val calls = listOf(
            call(1, 30), call(2, 2), call(2, 50), call(2, 100),
            call(3, 24 * 31), call(4, -5), call(5, 3, type = Calls.INCOMING_TYPE), call(6, 4),
        )
        assertEquals(listOf(2L, 1L), scorer.rank(calls, excludedContactIds = setOf(6)).map { it.contactId })
    }

    @Test
    fun theMostUsedNumberOfAContactIsRecommended() {
        // One number was used twice and the other once, though more recently. The more-used number
        // wins.
        val calls = listOf(call(7, 1, number = "+1555700"), call(7, 5, number = "+1555701"), call(7, 9, number = "+1555701"))
        assertEquals("+1555701", scorer.rank(calls, emptySet()).single().number)
    }
}
