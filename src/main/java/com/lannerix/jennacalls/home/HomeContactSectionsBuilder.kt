/*
 * Splits a contact list and a call history into favorites and recommendations. build first keeps
 * one entry per contact id, in input order. The favorites are the flagged entries, sorted by name.
 * Calls with no contact id, or with an id that matches no kept contact, are dropped before the
 * scorer ranks them, and the favorite ids go to the scorer as well. Each ranked recommendation
 * becomes its contact entry again, carrying the recommendation's number.
 */
package com.lannerix.jennacalls.home

import com.lannerix.jennacalls.calls.CallLogEntry
import com.lannerix.jennacalls.contacts.ContactEntry

class HomeContactSectionsBuilder(
    private val recommendationScorer: ContactRecommendationScorer,
) {
    fun build(contacts: List<ContactEntry>, calls: List<CallLogEntry>): HomeContactSections {
        val contactsById = contacts.firstContactForEachId()
        val favoriteContacts = contactsById.values.favoriteContacts()
        val favoriteContactIds = favoriteContacts.favoriteContactIds()
        val recommendationCalls = calls.knownContactCalls(contactsById)
        val recommendations = recommendationScorer.rank(recommendationCalls, favoriteContactIds)

        return HomeContactSections(
            favorites = favoriteContacts,
            recommended = recommendations.recommendedContacts(contactsById),
        )
    }

    /**
     * The first entry wins: for [id 1 with number x, id 1 with number y], only the x entry is
     * kept. LinkedHashMap keeps first-seen order.
     */
    private fun List<ContactEntry>.firstContactForEachId(): LinkedHashMap<Long, ContactEntry> {
        val contactsById = LinkedHashMap<Long, ContactEntry>()
        for (contact in this) {
            if (!contactsById.containsKey(contact.contactId)) {
                contactsById[contact.contactId] = contact
            }
        }
        return contactsById
    }

    private fun Collection<ContactEntry>.favoriteContacts(): List<ContactEntry> {
        // filterTo fills a fresh list, and sortedWith returns another sorted list, so the map's
        // values are never changed.
        return filterTo(mutableListOf()) { contact -> contact.isFavorite }
            .sortedWith(CONTACT_NAME_COMPARATOR)
    }

    private fun List<ContactEntry>.favoriteContactIds(): Set<Long> {
        return mapTo(HashSet()) { contact -> contact.contactId }
    }

    private fun List<CallLogEntry>.knownContactCalls(
        contactsById: Map<Long, ContactEntry>,
    ): List<CallLogEntry> {
        return filter { call ->
            val contactId = call.contactId
            // Both null ids and unknown ids are dropped, so every call the scorer sees maps back
            // to a kept contact.
            contactId != null && contactsById.containsKey(contactId)
        }
    }

    private fun List<ContactRecommendation>.recommendedContacts(
        contactsById: Map<Long, ContactEntry>,
    ): List<ContactEntry> {
        // mapNotNull skips any recommendation whose id is not in the map. copy swaps in the
        // recommended number in place of the number of the first-seen entry.
        return mapNotNull { recommendation ->
            contactsById[recommendation.contactId]?.copy(number = recommendation.number)
        }
    }

    /**
     * Example: "bob" (id 5) sorts before "Carol" (id 2), and two "Ann" entries with ids 9 and 3
     * come out as 3, then 9.
     */
    private companion object {
        // Case-insensitive by display name, then by contact id.
        private val CONTACT_NAME_COMPARATOR = Comparator<ContactEntry> { first, second ->
            first.displayName.compareTo(second.displayName, ignoreCase = true)
                .takeIf { it != 0 }
                ?: first.contactId.compareTo(second.contactId)
        }
    }
}
