/*
 * Builds recents rows from call entries, placing a day header before each run of calls sharing a
 * local date in the clock's zone.
 */
package com.lannerix.jennacalls.calls

import java.time.Clock
import java.time.Instant
import java.time.LocalDate

class RecentListBuilder(private val clock: Clock = Clock.systemDefaultZone()) {
    fun build(calls: List<CallLogEntry>): List<RecentListItem> {
        val items = mutableListOf<RecentListItem>()
        var previousDate: LocalDate? = null
        // Read once, so every header gets the same reference date even if the build runs past
        // midnight.
        val today = LocalDate.now(clock)

        calls.forEach { call ->
            val callDate = Instant.ofEpochMilli(call.timestampMillis)
                .atZone(clock.zone)
                .toLocalDate()

            // Only a change from the previous call's date adds a header: calls on Mon, Tue, Mon
            // yield three headers, and an empty list yields no rows.
            if (callDate != previousDate) {
                items.add(RecentListItem.DayHeader(callDate, today))
                previousDate = callDate
            }

            items.add(RecentListItem.CallRow(call))
        }

        return items
    }
}
