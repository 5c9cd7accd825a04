/*
 * Holds an immutable copy of cached contact records and looks one up by phone number through an
 * index of digit-only aliases. Construction copies the records and builds the index once, mapping
 * each alias to the single contact that owns it or marking the alias ambiguous when contacts share
 * it. A lookup derives the same aliases from the queried number and its normalized form, and it
 * returns a record only when every usable alias agrees on one contact.
 */
package com.lannerix.jennacalls.contacts

import java.util.Collections

class ContactMetadataSnapshot(
    val refreshedEpochDay: Long,
    records: List<ContactMetadataRecord>
) {
    val records: List<ContactMetadataRecord> = Collections.unmodifiableList(ArrayList(records))
    /**
     * The index is built from the copied list, so its record indexes stay valid for records.
     */
    private val matchesByAlias: Map<String, AliasMatch> = buildAliasIndex(this.records)

    /**
     * Ambiguous aliases are skipped, but two aliases naming different contacts yield null, and
     * among aliases of one contact the lowest record index wins. For example, records A (id 1,
     * "555-1234") and B (id 2, "+1 555 1234") index "5551234" to A and "15551234" to B, so a query
     * of "555-1234" with normalized form "+15551234" finds both and returns null.
     */
    fun find(number: String, cachedNormalizedNumber: String?): ContactMetadataRecord? {
        val aliases = collectAliases(number, cachedNormalizedNumber)
        var firstMatch: AliasMatch? = null

        for (alias in aliases) {
            val aliasMatch = matchesByAlias[alias] ?: continue
            if (aliasMatch.ambiguous) {
                continue
            }
            if (firstMatch == null) {
                firstMatch = aliasMatch
                continue
            }
            if (firstMatch.contactId != aliasMatch.contactId) {
                return null
            }
            if (aliasMatch.recordIndex < firstMatch.recordIndex) {
                firstMatch = aliasMatch
            }
        }

        return firstMatch?.let { matchedAlias -> records[matchedAlias.recordIndex] }
    }

    private fun buildAliasIndex(records: List<ContactMetadataRecord>): Map<String, AliasMatch> {
        val matches = HashMap<String, AliasMatch>()
        records.forEachIndexed { index, record ->
            collectAliases(record.number, record.normalizedNumber).forEach { alias ->
                addAlias(matches, alias, record, index)
            }
        }
        return Collections.unmodifiableMap(matches)
    }

    private fun addAlias(
        matches: MutableMap<String, AliasMatch>,
        alias: String,
        record: ContactMetadataRecord,
        recordIndex: Int
    ) {
        val current = matches[alias]
        if (current == null) {
            matches[alias] = AliasMatch(record.contactId, recordIndex, ambiguous = false)
            return
        }
        // An alias shared by different contacts can no longer identify a single one.
        if (!current.ambiguous && current.contactId != record.contactId) {
            // Once ambiguous, an alias stays ambiguous, and its id and index are never read
            // because find skips it.
            matches[alias] = AliasMatch(contactId = 0L, recordIndex = -1, ambiguous = true)
        }
    }

    private fun collectAliases(number: String, normalizedNumber: String?): List<String> {
        val aliases = ArrayList<String>(2)
        addAliasIfPresent(aliases, number)
        normalizedNumber?.let { addAliasIfPresent(aliases, it) }
        return aliases
    }

    private fun addAliasIfPresent(aliases: MutableList<String>, value: String) {
        val normalizedValue = digitsOnly(value)
        if (normalizedValue.isNotEmpty() && !aliases.contains(normalizedValue)) {
            aliases.add(normalizedValue)
        }
    }

    // Returns an empty string when the value contains anything besides digits and separators.
    private fun digitsOnly(value: String): String {
        // For example, "+1 (555) 123-4567" gives "15551234567", while "555-CALL" gives an empty
        // string and so adds no alias.
        val output = StringBuilder(value.length)
        value.forEach { character ->
            when {
                character in '0'..'9' -> output.append(character)
                isVisualSeparator(character) -> Unit
                else -> return ""
            }
        }
        return output.toString()
    }

    private fun isVisualSeparator(character: Char): Boolean {
        return character == '+' ||
            character == '-' ||
            character == '(' ||
            character == ')' ||
            character == '.' ||
            character == '/' ||
            character.isWhitespace()
    }

    private data class AliasMatch(
        val contactId: Long,
        val recordIndex: Int,
        val ambiguous: Boolean
    )
}
