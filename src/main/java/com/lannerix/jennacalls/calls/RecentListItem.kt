/*
 * Recents rows: a day header holding its date and a reference date, or one call entry.
 */
package com.lannerix.jennacalls.calls

import java.time.LocalDate

sealed interface RecentListItem {
    data class DayHeader(
        val date: LocalDate,
        val referenceDate: LocalDate,
    ) : RecentListItem

    data class CallRow(
        val call: CallLogEntry,
    ) : RecentListItem
}
