/*
 * Turns a call log into a ranked list of contacts to suggest, each with a preferred number. rank
 * reads the clock once, keeps only outgoing, callable calls with a non-negative duration from the
 * last 30 days, skips calls without a contact or with an excluded contact, and groups what remains
 * by contact. Each contact's calls are sorted, merged into sessions and summed, with recent
 * sessions counting triple. The sum is then raised if the contact was often called near the
 * current time of day. Contacts are ordered by score, then latest call, then contact id, and cut
 * to the limit.
 */
package com.lannerix.jennacalls.home

import android.provider.CallLog
import com.lannerix.jennacalls.calls.CallLogEntry
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import kotlin.math.abs

/**
 * Converts call-log entries into deterministic contact relevance scores.
 */
class ContactRecommendationScorer(
    private val clock: Clock = Clock.systemDefaultZone(),
) {
    fun rank(
        calls: List<CallLogEntry>,
        excludedContactIds: Set<Long>,
        limit: Int = DEFAULT_LIMIT,
    ): List<ContactRecommendation> {
        // A zero or negative limit returns an empty list before the clock is read or any call is
        // examined.
        if (limit <= 0) {
            return emptyList()
        }

        // Reading the instant once means the 30-day window, the 10-day window and the time-of-day
        // match all use the same moment.
        val now = clock.instant()
        val callsByContactId = collectEligibleCalls(calls, excludedContactIds, now)
        return callsByContactId
            .map { (contactId, contactCalls) ->
                scoreContact(contactId, contactCalls, now)
            }
            .sortedWith(ScoredRecommendationComparator)
            .take(limit)
            .map { scoredRecommendation ->
                scoredRecommendation.recommendation
            }
    }

    private fun collectEligibleCalls(
        calls: List<CallLogEntry>,
        excludedContactIds: Set<Long>,
        now: Instant,
    ): Map<Long, MutableList<EligibleCall>> {
        val callsByContactId = mutableMapOf<Long, MutableList<EligibleCall>>()
        // The window is open at its start: a call exactly 30 days old is dropped, while one
        // exactly at now is kept by the check below.
        val recommendationStart = now.minus(RECOMMENDATION_WINDOW)

        calls.forEach { call ->
            val contactId = call.contactId ?: return@forEach
            if (
                contactId in excludedContactIds ||
                call.callType != CallLog.Calls.OUTGOING_TYPE ||
                !call.isCallable ||
                call.durationSeconds < 0
            ) {
                return@forEach
            }

            val timestamp = Instant.ofEpochMilli(call.timestampMillis)
            if (timestamp.isAfter(recommendationStart) && !timestamp.isAfter(now)) {
                callsByContactId.getOrPut(contactId) { mutableListOf() }
                    .add(EligibleCall(entry = call, timestamp = timestamp))
            }
        }

        return callsByContactId
    }

    private fun scoreContact(
        contactId: Long,
        contactCalls: MutableList<EligibleCall>,
        now: Instant,
    ): ScoredRecommendation {
        // The in-place sort is required because buildSessions expects ascending time, last() must
        // be the latest call, and selectMostUsedNumber takes the last entry seen as lastUsed.
        contactCalls.sortWith(EligibleCallComparator)

        val sessions = buildSessions(contactCalls)
        val recentWindowStart = now.minus(RECENT_WINDOW)
        var recentWeight = 0.0
        var olderWeight = 0.0
        val calledDates = mutableSetOf<LocalDate>()
        val nearTimeDates = mutableSetOf<LocalDate>()
        val currentLocalTime = now.atZone(clock.zone).toLocalTime()

        sessions.forEach { session ->
            if (session.timestamp.isAfter(recentWindowStart)) {
                recentWeight += session.weight
            } else {
                olderWeight += session.weight
            }

            // Dates and times are taken in the clock's zone, so the same calls can score
            // differently under another zone.
            val callDateTime = session.timestamp.atZone(clock.zone)
            val callDate = callDateTime.toLocalDate()
            calledDates += callDate
            if (isNearTime(callDateTime.toLocalTime(), currentLocalTime)) {
                nearTimeDates += callDate
            }
        }

        // Example: two recent connected sessions and one older unanswered session give 3.0 * 2.0 +
        // 0.5 = 6.5.
        val baseScore = RECENT_WEIGHT_MULTIPLIER * recentWeight + olderWeight
        val timeBoostedScore = applyTimeBoost(baseScore, calledDates, nearTimeDates)

        return ScoredRecommendation(
            recommendation = ContactRecommendation(
                contactId = contactId,
                number = selectMostUsedNumber(contactCalls),
                score = timeBoostedScore,
            ),
            lastCall = contactCalls.last().timestamp,
        )
    }

    /**
     * Each call is compared with the previous call, not with the session's first call, so calls at
     * 0, 10 and 20 minutes form one session stamped at minute 20. Its weight is the largest call
     * weight, not the sum.
     */
    private fun buildSessions(calls: List<EligibleCall>): MutableList<CallSession> {
        val sessions = mutableListOf<CallSession>()
        var sessionTimestamp: Instant? = null
        var sessionWeight = 0.0
        var previousTimestamp: Instant? = null

        calls.forEach { call ->
            val weight = callWeight(call.entry)
            // This is false for the first call because there is no previous timestamp yet.
            val isWithinSession = previousTimestamp?.let { previous ->
                Duration.between(previous, call.timestamp) <= SESSION_WINDOW
            } == true

            if (isWithinSession) {
                sessionWeight = maxOf(sessionWeight, weight)
            } else {
                // This closes the previous session, and it is skipped on the first call because no
                // session exists yet.
                sessionTimestamp?.let { timestamp ->
                    sessions += CallSession(timestamp = timestamp, weight = sessionWeight)
                }
                sessionWeight = weight
            }

            sessionTimestamp = call.timestamp
            previousTimestamp = call.timestamp
        }

        // This flushes the last open session. Empty input returns an empty list, though
        // scoreContact only passes non-empty lists.
        sessionTimestamp?.let { timestamp ->
            sessions += CallSession(timestamp = timestamp, weight = sessionWeight)
        }
        return sessions
    }

    /**
     * Any positive duration counts as connected at 1.0, and zero counts as unanswered at 0.5.
     */
    private fun callWeight(call: CallLogEntry): Double =
        if (call.durationSeconds > 0) CONNECTED_CALL_WEIGHT else UNANSWERED_CALL_WEIGHT

    /**
     * With near-time matches on 3 of 6 called dates, the factor is 1 + 0.5 * 3 / 6 = 1.25, so 6.5
     * becomes 8.125. The factor is at most 1.5. The divisor is never zero, because nearTimeDates
     * is a subset of calledDates and holds at least 3 dates here.
     */
    private fun applyTimeBoost(
        baseScore: Double,
        calledDates: Set<LocalDate>,
        nearTimeDates: Set<LocalDate>,
    ): Double =
        if (nearTimeDates.size < MINIMUM_TIME_MATCH_DATES) {
            baseScore
        } else {
            baseScore * (1.0 + TIME_AFFINITY_MULTIPLIER * nearTimeDates.size / calledDates.size)
        }

    /**
     * Seconds are ignored, and the difference wraps around midnight: 23:30 against 00:30 is 1380
     * minutes directly but 60 circularly, so the two count as near.
     */
    private fun isNearTime(callTime: LocalTime, currentTime: LocalTime): Boolean {
        val callMinutes = callTime.hour * MINUTES_PER_HOUR + callTime.minute
        val currentMinutes = currentTime.hour * MINUTES_PER_HOUR + currentTime.minute
        val directDifference = abs(callMinutes - currentMinutes)
        val circularDifference = minOf(directDifference, MINUTES_PER_DAY - directDifference)
        return circularDifference <= TIME_WINDOW_MINUTES
    }

    /**
     * Numbers are counted by exact string, so one number written in two formats is tallied twice.
     * lastUsed ends at the latest use because calls arrive sorted.
     */
    private fun selectMostUsedNumber(calls: List<EligibleCall>): String {
        val numberScores = mutableMapOf<String, NumberUsage>()
        calls.forEach { call ->
            val number = call.entry.number
            val usage = numberScores[number]
            if (usage == null) {
                numberScores[number] = NumberUsage(count = 1, lastUsed = call.timestamp)
            } else {
                usage.count += 1
                usage.lastUsed = call.timestamp
            }
        }

        var selectedNumber: String? = null
        var selectedUsage: NumberUsage? = null
        for ((number, usage) in numberScores) {
            // The first entry is taken unconditionally, and later entries replace it only if
            // isPreferredNumber favours them.
            val shouldSelect = selectedUsage == null || isPreferredNumber(
                number = number,
                usage = usage,
                selectedNumber = selectedNumber,
                selectedUsage = selectedUsage,
            )
            if (shouldSelect) {
                selectedNumber = number
                selectedUsage = usage
            }
        }
        // This cannot fail for a non-empty call list, which scoreContact always has.
        return requireNotNull(selectedNumber)
    }

    private fun isPreferredNumber(
        number: String,
        usage: NumberUsage,
        selectedNumber: String?,
        selectedUsage: NumberUsage,
    ): Boolean =
        when {
            // The higher count wins, then the more recent use, and finally the lexicographically
            // smaller string, so ties resolve the same way every time.
            usage.count != selectedUsage.count -> usage.count > selectedUsage.count
            usage.lastUsed != selectedUsage.lastUsed -> usage.lastUsed.isAfter(selectedUsage.lastUsed)
            else -> selectedNumber == null || number < selectedNumber
        }

    private data class EligibleCall(val entry: CallLogEntry, val timestamp: Instant)

    private data class CallSession(val timestamp: Instant, val weight: Double)

    /**
     * The fields are mutable so counts and the last use can be updated in place without
     * reinserting into the map.
     */
    private data class NumberUsage(var count: Int, var lastUsed: Instant)

    /**
     * lastCall is kept only as the second tie-breaker for ordering.
     */
    private data class ScoredRecommendation(
        val recommendation: ContactRecommendation,
        val lastCall: Instant,
    )

    /**
     * Comparing entry id on equal timestamps makes the call order, and therefore lastUsed,
     * repeatable for identical input.
     */
    private object EligibleCallComparator : Comparator<EligibleCall> {
        override fun compare(first: EligibleCall, second: EligibleCall): Int {
            val timestampComparison = first.timestamp.compareTo(second.timestamp)
            return if (timestampComparison != 0) {
                timestampComparison
            } else {
                first.entry.id.compareTo(second.entry.id)
            }
        }
    }

    private object ScoredRecommendationComparator : Comparator<ScoredRecommendation> {
        override fun compare(
            first: ScoredRecommendation,
            second: ScoredRecommendation,
        ): Int {
            // Comparing second against first orders by descending score. Equal scores put the more
            // recent last call first, then the smaller contact id.
            val scoreComparison = second.recommendation.score.compareTo(first.recommendation.score)
            if (scoreComparison != 0) {
                return scoreComparison
            }
            val callComparison = second.lastCall.compareTo(first.lastCall)
            if (callComparison != 0) {
                return callComparison
            }
            return first.recommendation.contactId.compareTo(second.recommendation.contactId)
        }
    }

    private companion object {
        /** Default number of recommendations returned by [rank]. */
        const val DEFAULT_LIMIT = 10

        /** Examine the most recent 30 days of call history. */
        val RECOMMENDATION_WINDOW: Duration = Duration.ofDays(30)

        /** Treat the most recent 10 days as the current usage window. */
        val RECENT_WINDOW: Duration = Duration.ofDays(10)

        /** Group calls that begin within 15 minutes into one usage session. */
        val SESSION_WINDOW: Duration = Duration.ofMinutes(15)

        /** Recent sessions contribute three times as much as older sessions. */
        const val RECENT_WEIGHT_MULTIPLIER = 3.0

        /** A connected call carries more interaction weight than an unanswered call. */
        const val CONNECTED_CALL_WEIGHT = 1.0

        /** Unanswered calls count at half weight. */
        const val UNANSWERED_CALL_WEIGHT = 0.5

        /** Time-of-day affinity can add at most half again to the base score. */
        const val TIME_AFFINITY_MULTIPLIER = 0.5

        /** Two times within 90 minutes are considered the same calling period. */
        const val TIME_WINDOW_MINUTES = 90

        const val MINUTES_PER_HOUR = 60

        const val MINUTES_PER_DAY = 24 * MINUTES_PER_HOUR

        /**
         * A boost needs near-time calls on at least three distinct local dates, so one or two
         * coincidences do not change the score.
         */
        const val MINIMUM_TIME_MATCH_DATES = 3
    }
}
