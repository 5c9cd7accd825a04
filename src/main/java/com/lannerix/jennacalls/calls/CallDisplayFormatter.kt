/*
 * Turns CallLogEntry values into localized strings for the call list: titles, number labels, type
 * names, times, durations, day section headers and phone account labels. Formatters, locale and
 * the phone account repository are built once from the application context, so an existing
 * instance keeps the settings it was created with. Direction comes in two forms: direction
 * recognizes only plain incoming and outgoing calls, and recentSubtitle relies on that to decide
 * whether the type name must be spelled out.
 */
package com.lannerix.jennacalls.calls

import android.content.Context
import android.provider.CallLog
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.telecom.PhoneAccountRepository
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date

class CallDisplayFormatter(context: Context) {
    private val applicationContext = context.applicationContext
    private val dateFormatter = android.text.format.DateFormat.getMediumDateFormat(applicationContext)
    private val timeFormatter = android.text.format.DateFormat.getTimeFormat(applicationContext)
    private val locale = applicationContext.resources.configuration.locales[0]
    private val monthFormatter = DateTimeFormatter.ofPattern("MMM", locale)
    private val phoneAccountRepository = PhoneAccountRepository(applicationContext)

    /**
     * Falls back to the number label when the contact name is null or only whitespace.
     */
    fun title(entry: CallLogEntry): String =
        entry.contactName?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: number(entry)

    fun number(entry: CallLogEntry): String = when (entry.numberPresentation) {
        CallLog.Calls.PRESENTATION_RESTRICTED -> applicationContext.getString(R.string.private_number)
        // An allowed presentation with a blank number shows as unknown, as do all presentation
        // values other than restricted and allowed.
        CallLog.Calls.PRESENTATION_ALLOWED -> entry.number.ifBlank { applicationContext.getString(R.string.unknown_number) }
        else -> applicationContext.getString(R.string.unknown_number)
    }

    fun recentSubtitle(entry: CallLogEntry): String {
        val timeLabel = time(entry)
        // Plain incoming and outgoing calls show only the time; missed, rejected and other types
        // get the type name, a middle dot, then the time.
        return if (direction(entry) != null) timeLabel
        else "${type(entry)} · $timeLabel"
    }

    fun direction(entry: CallLogEntry): CallDirection? = when (entry.callType) {
        CallLog.Calls.INCOMING_TYPE -> CallDirection.INCOMING
        CallLog.Calls.OUTGOING_TYPE -> CallDirection.OUTGOING
        else -> null
    }

    /**
     * Unlike direction, missed, voicemail, rejected and blocked calls also count as INCOMING, so
     * only unrecognized types yield null.
     */
    fun historyDirection(entry: CallLogEntry): CallDirection? = when (entry.callType) {
        CallLog.Calls.OUTGOING_TYPE -> CallDirection.OUTGOING
        CallLog.Calls.INCOMING_TYPE,
        CallLog.Calls.MISSED_TYPE,
        CallLog.Calls.VOICEMAIL_TYPE,
        CallLog.Calls.REJECTED_TYPE,
        CallLog.Calls.BLOCKED_TYPE -> CallDirection.INCOMING

        else -> null
    }

    fun type(entry: CallLogEntry): String = applicationContext.getString(
        when (entry.callType) {
            CallLog.Calls.INCOMING_TYPE -> R.string.incoming_call
            CallLog.Calls.OUTGOING_TYPE -> R.string.outgoing_call
            CallLog.Calls.MISSED_TYPE -> R.string.missed_call
            CallLog.Calls.VOICEMAIL_TYPE -> R.string.voicemail
            CallLog.Calls.REJECTED_TYPE -> R.string.rejected_call
            CallLog.Calls.BLOCKED_TYPE -> R.string.blocked_call
            else -> R.string.unknown_call_type
        },
    )

    fun dateAndTime(entry: CallLogEntry): String {
        val timestamp = Date(entry.timestampMillis)
        return "${dateFormatter.format(timestamp)}, ${timeFormatter.format(timestamp)}"
    }

    fun time(entry: CallLogEntry): String =
        timeFormatter.format(Date(entry.timestampMillis))

    fun dateHeader(date: LocalDate, referenceDate: LocalDate): String {
        if (date == referenceDate) {
            return applicationContext.getString(R.string.date_section_today)
        }

        val monthLabel = date.format(monthFormatter)
        val daySuffix = ordinalSuffix(date.dayOfMonth)
        // Dates in the reference date's year leave the year out; any other year adds it to the
        // label.
        return if (date.year == referenceDate.year) {
            applicationContext.getString(
                R.string.date_section_label,
                date.dayOfMonth,
                daySuffix,
                monthLabel,
            )
        } else {
            applicationContext.getString(
                R.string.date_section_label_with_year,
                date.dayOfMonth,
                daySuffix,
                monthLabel,
                date.year,
            )
        }
    }

    /**
     * For example, 3725 seconds gives hours 1, minutes (3725 % 3600) / 60 = 2 and seconds 5, shown
     * as hours and minutes with seconds dropped; 65 seconds gives 1 minute 5 seconds; anything
     * under a minute, including 0, uses the seconds form.
     */
    fun duration(entry: CallLogEntry): String {
        val hours = entry.durationSeconds / SECONDS_PER_HOUR
        val minutes = (entry.durationSeconds % SECONDS_PER_HOUR) / SECONDS_PER_MINUTE
        val seconds = entry.durationSeconds % SECONDS_PER_MINUTE
        return when {
            hours > 0L -> applicationContext.getString(R.string.hours_minutes_short, hours, minutes)
            minutes > 0L -> applicationContext.getString(R.string.minutes_seconds_short, minutes, seconds)
            else -> applicationContext.getString(R.string.seconds_short, seconds)
        }
    }

    /**
     * A null or blank label from the repository becomes an em dash.
     */
    fun phoneAccount(entry: CallLogEntry): String =
        phoneAccountRepository.callLogAccountLabel(
            entry.phoneAccountComponentName,
            entry.phoneAccountId,
        )?.takeIf(String::isNotBlank)
            ?: "—"

    private fun ordinalSuffix(day: Int): String = applicationContext.getString(
        when {
            // 11, 12 and 13 are checked first so they take the th suffix rather than the one their
            // last digit would pick; 21, 22 and 23 still get st, nd and rd.
            day in 11..13 -> R.string.ordinal_suffix_th
            day % 10 == 1 -> R.string.ordinal_suffix_st
            day % 10 == 2 -> R.string.ordinal_suffix_nd
            day % 10 == 3 -> R.string.ordinal_suffix_rd
            else -> R.string.ordinal_suffix_th
        },
    )

    private companion object {
        const val SECONDS_PER_MINUTE = 60L
        const val SECONDS_PER_HOUR = 3_600L
    }
}
