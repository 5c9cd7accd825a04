/*
 * Matches a typed dialer query against contacts and recent calls. The query and each number are
 * reduced to digit-only keys, and a number matches when its key contains the query key.
 * findMatches builds candidates, splits contacts and recent calls into exact and partial groups,
 * then merges the four groups through addUnique. A shared set of seen keys in addUnique drops
 * later candidates for a number that is already listed. The finder keeps no state between calls.
 */
package com.lannerix.jennacalls.dialer

import com.lannerix.jennacalls.calls.CallLogEntry
import com.lannerix.jennacalls.contacts.ContactEntry

class DialerMatchFinder {

    fun findMatches(
        query: String,
        contacts: List<ContactEntry>,
        recentCalls: List<CallLogEntry>
    ): List<DialerMatch> {
        if (query.isBlank()) return emptyList()
        // Any '*' or '#' in the query ends the search with no matches.
        if (containsServiceCodeCharacter(query)) return emptyList()
        val queryKey = numberKey(query)
        // A query with no digits, such as "-()", reduces to an empty key and matches nothing.
        if (queryKey.isEmpty()) return emptyList()

        val exactContactMatches = mutableListOf<Candidate>()
        val partialContactMatches = mutableListOf<Candidate>()
        contacts.forEach { contact ->
            createContactCandidate(contact, queryKey)?.let { candidate ->
                if (candidate.isExact) {
                    exactContactMatches += candidate
                } else {
                    partialContactMatches += candidate
                }
            }
        }

        val exactRecentMatches = mutableListOf<Candidate>()
        val partialRecentMatches = mutableListOf<Candidate>()
        recentCalls.forEach { call ->
            createRecentCandidate(call, queryKey)?.let { candidate ->
                if (candidate.isExact) {
                    exactRecentMatches += candidate
                } else {
                    partialRecentMatches += candidate
                }
            }
        }

        // Exact matches come first, contacts before recent calls; a number already listed
        // hides later candidates that share one of its aliases.
        val matches = mutableListOf<DialerMatch>()
        val seenNumberAliases = mutableSetOf<String>()
        addUnique(matches, seenNumberAliases, exactContactMatches)
        addUnique(matches, seenNumberAliases, exactRecentMatches)
        addUnique(matches, seenNumberAliases, partialContactMatches)
        addUnique(matches, seenNumberAliases, partialRecentMatches)
        return matches
    }

    private fun createContactCandidate(contact: ContactEntry, queryKey: String): Candidate? {
        if (!contact.isCallable) return null
        // The shown number and the stored normalized form both become aliases, so a query can
        // match either; e.g. "(555) 0100" gives "5550100" and "+15550100" gives "15550100".
        val displayNumberKey = numberKey(contact.number)
        val storedNumberKey = numberKey(contact.normalizedNumber.orEmpty())
        val numberKeys = buildList {
            addAlias(displayNumberKey)
            addAlias(storedNumberKey)
        }
        var isMatch = false
        var isExact = false
        // The match counts as exact if any alias equals the query, even when another alias only
        // contains it.
        for (key in numberKeys) {
            if (key.contains(queryKey)) {
                isMatch = true
                if (key == queryKey) isExact = true
            }
        }
        if (!isMatch) return null
        // The key prefers the stored form. It is never empty here, because a match needs a
        // non-empty alias, and it is always one of the aliases, so the listed matches end up with
        // distinct keys.
        return Candidate(
            match = DialerMatch(
                numberKey = storedNumberKey.ifEmpty { displayNumberKey },
                displayName = contact.displayName,
                number = contact.number,
                origin = DialerMatch.Origin.Contact(contact)
            ),
            numberAliases = numberKeys,
            isExact = isExact
        )
    }

    private fun createRecentCandidate(call: CallLogEntry, queryKey: String): Candidate? {
        if (!call.isCallable) return null
        val callKey = numberKey(call.number)
        // A number with no digits can never contain the non-empty query key, so it is dropped
        // early.
        if (callKey.isEmpty()) return null
        if (!callKey.contains(queryKey)) return null
        return Candidate(
            match = DialerMatch(
                numberKey = callKey,
                displayName = call.contactName?.trim()?.ifEmpty { null } ?: call.number,
                number = call.number,
                origin = DialerMatch.Origin.RecentCall(call)
            ),
            numberAliases = listOf(callKey),
            isExact = callKey == queryKey
        )
    }

    private fun addUnique(
        target: MutableList<DialerMatch>,
        seenNumberAliases: MutableSet<String>,
        candidates: List<Candidate>
    ) {
        // Candidates keep their input order. One is skipped if any of its aliases is already
        // claimed; otherwise it claims all of them. E.g. a contact with aliases 5550100 and
        // 15550100 hides a later recent call keyed 15550100.
        candidates.forEach { candidate ->
            if (!containsSeenAlias(seenNumberAliases, candidate.numberAliases)) {
                seenNumberAliases += candidate.numberAliases
                target += candidate.match
            }
        }
    }

    private fun MutableList<String>.addAlias(alias: String) {
        // Skips empty keys and duplicates, so a contact whose two numbers reduce to the same
        // digits gets a single alias.
        if (alias.isNotEmpty() && !contains(alias)) add(alias)
    }

    private fun containsSeenAlias(
        seenNumberAliases: Set<String>,
        candidateAliases: List<String>
    ): Boolean = candidateAliases.any { it in seenNumberAliases }

    private fun containsServiceCodeCharacter(number: String): Boolean =
        number.indexOf('*') >= 0 || number.indexOf('#') >= 0

    /**
     * Keeps only the digits 0 to 9 and drops '+', spaces and punctuation, so "+1 (555) 0100"
     * becomes "15550100".
     */
    private fun numberKey(number: String): String {
        val key = StringBuilder(number.length)
        for (character in number) {
            if (character in '0'..'9') key.append(character)
        }
        return key.toString()
    }

    private data class Candidate(
        val match: DialerMatch,
        val numberAliases: List<String>,
        val isExact: Boolean
    )
}
