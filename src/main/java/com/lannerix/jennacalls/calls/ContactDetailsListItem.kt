/*
 * Defines every row kind a contact details list can show: a profile header, detail fields, section
 * and day headers, call history rows, a default SIM summary and an empty-history message.
 */
package com.lannerix.jennacalls.calls

import androidx.annotation.StringRes
import com.lannerix.jennacalls.contacts.ContactDetailField

sealed interface ContactDetailsListItem {
    /**
     * Number, photo URI and avatar seed may each be null, and isCallable is stored as its own
     * flag.
     */
    data class Profile(
        val name: String,
        val number: String?,
        val photoUri: String?,
        val avatarSeed: String?,
        val isCallable: Boolean,
    ) : ContactDetailsListItem

    data class DetailField(
        val field: ContactDetailField,
    ) : ContactDetailsListItem

    data class SectionHeader(
        val key: String,
        @StringRes val titleResource: Int,
    ) : ContactDetailsListItem

    data class HistoryCall(
        val call: CallLogEntry,
    ) : ContactDetailsListItem

    /**
     * Reuses the recents day header, so history rows group by date the same way as the recents
     * list.
     */
    data class DayHeader(
        val header: RecentListItem.DayHeader,
    ) : ContactDetailsListItem

    data class DefaultSim(
        @StringRes val sectionTitleResource: Int,
        val summary: String,
    ) : ContactDetailsListItem

    data class EmptyHistory(
        @StringRes val messageResource: Int,
    ) : ContactDetailsListItem
}
