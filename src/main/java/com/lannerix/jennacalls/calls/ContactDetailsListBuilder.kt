/*
 * Builds the flat row list that ContactDetailsAdapter renders, always in the same order: profile,
 * contact detail sections, an optional default-SIM section, the call-history header, then either
 * one empty-history row or day-grouped calls. Day grouping is delegated to RecentListBuilder, and
 * its output is rewrapped as ContactDetailsListItems. Section headers get prefixed string keys
 * that the adapter's diff uses as row identities.
 */
package com.lannerix.jennacalls.calls

import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.contacts.ContactDetailSection
import com.lannerix.jennacalls.contacts.ContactDetails

/** Creates the profile, optional contact section, and date-separated history rows. */
class ContactDetailsListBuilder {
    /**
     * One RecentListBuilder is reused across every build call.
     */
    private val recentListBuilder = RecentListBuilder()

    /**
     * A null contact skips all detail sections, and defaultSim defaults to null, so callers that
     * do not pass it get no SIM section.
     */
    fun build(
        profile: ContactDetailsListItem.Profile,
        contact: ContactDetails?,
        calls: List<CallLogEntry>,
        emptyHistoryMessageResource: Int,
        defaultSim: ContactDetailsListItem.DefaultSim? = null,
    ): List<ContactDetailsListItem> =
        buildList {
            add(profile)
            contact?.let { addContactFields(it) }
            // The SIM section's header title is taken from the SIM item itself.
            defaultSim?.let {
                add(
                    ContactDetailsListItem.SectionHeader(
                        key = DEFAULT_SIM_SECTION_KEY,
                        titleResource = it.sectionTitleResource,
                    ),
                )
                add(it)
            }
            // The history header is added even when there are no calls, above the empty-history
            // row.
            add(
                ContactDetailsListItem.SectionHeader(
                    key = HISTORY_SECTION_KEY,
                    titleResource = R.string.call_history,
                ),
            )
            addHistory(calls, emptyHistoryMessageResource)
        }

    private fun MutableList<ContactDetailsListItem>.addContactFields(contact: ContactDetails) {
        // Sections follow the enum's declaration order whatever order contact.fields uses, while
        // fields within a section keep their list order; NAME is never listed.
        ContactDetailSection.entries
            .filterNot { it == ContactDetailSection.NAME }
            .forEach { section ->
                val fields = contact.fields.filter { it.section == section }
                // A section with no fields gets no header.
                if (fields.isEmpty()) return@forEach
                add(
                    ContactDetailsListItem.SectionHeader(
                        key = "$CONTACT_SECTION_KEY_PREFIX${section.name}",
                        titleResource = section.titleResource(),
                    ),
                )
                fields.forEach { add(ContactDetailsListItem.DetailField(it)) }
            }
    }

    private fun MutableList<ContactDetailsListItem>.addHistory(
        calls: List<CallLogEntry>,
        emptyHistoryMessageResource: Int,
    ) {
        // An empty call list yields exactly one EmptyHistory row and no day headers.
        if (calls.isEmpty()) {
            add(ContactDetailsListItem.EmptyHistory(emptyHistoryMessageResource))
            return
        }

        // Day headers and call rows keep the order RecentListBuilder produced and are only
        // rewrapped for this list.
        recentListBuilder.build(calls).forEach { item ->
            when (item) {
                is RecentListItem.DayHeader -> add(ContactDetailsListItem.DayHeader(item))
                is RecentListItem.CallRow -> add(ContactDetailsListItem.HistoryCall(item.call))
            }
        }
    }

    private fun ContactDetailSection.titleResource(): Int =
        when (this) {
            // NAME needs a title even though addContactFields filters it out, because this when
            // expression must cover every entry.
            ContactDetailSection.NAME -> R.string.name_details
            ContactDetailSection.PHONE -> R.string.phone_numbers
            ContactDetailSection.EMAIL -> R.string.email_addresses
            ContactDetailSection.ADDRESS -> R.string.addresses
            ContactDetailSection.ORGANIZATION -> R.string.organization
            ContactDetailSection.WEBSITE -> R.string.websites
            ContactDetailSection.DATE -> R.string.important_dates
            ContactDetailSection.RELATIONSHIP -> R.string.relationships
            ContactDetailSection.MESSAGING -> R.string.messaging
            ContactDetailSection.NOTE -> R.string.notes
        }

    private companion object {
        /**
         * These keys feed SectionHeader.key, which the adapter's diff turns into section:<key>
         * identities.
         */
        const val CONTACT_SECTION_KEY_PREFIX = "contact_"
        const val DEFAULT_SIM_SECTION_KEY = "default_sim"
        const val HISTORY_SECTION_KEY = "history"
    }
}
