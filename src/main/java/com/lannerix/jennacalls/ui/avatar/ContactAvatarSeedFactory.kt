package com.lannerix.jennacalls.ui.avatar

import com.lannerix.jennacalls.calls.CallLogEntry
import com.lannerix.jennacalls.contacts.ContactEntry

/** Builds avatar seeds from contact IDs or, failing that, phone-number digits. */
internal object ContactAvatarSeedFactory {
    fun forContact(contact: ContactEntry): String? {
        return forContactId(contact.contactId)
            ?: forPhoneNumber(contact.number, contact.normalizedNumber)
    }

    fun forCall(call: CallLogEntry): String? {
        // A call that is not callable gets no seed, even if it has a contact ID.
        if (!call.isCallable) return null
        return forContactId(call.contactId)
            ?: forPhoneNumber(call.number, call.cachedNormalizedNumber)
    }

    fun forContactId(contactId: Long?): String? {
        // IDs of zero or below count as absent, so the phone-number fallback is used.
        if (contactId == null || contactId <= 0L) return null
        // The prefixes keep contact 5 and phone number "5" from sharing a seed.
        return "contact-id:$contactId"
    }

    fun forPhoneNumber(number: String?, normalizedNumber: String? = null): String? {
        // Service codes and post-dial pauses/waits get no seed.
        if (containsServiceOrPostDialSyntax(number) ||
            containsServiceOrPostDialSyntax(normalizedNumber)) {
            return null
        }

        // Prefer the normalized number and fall back to the dialed one. A number with any
        // character other than digits and visual separators, such as letters, gives no digits.
        val seed = safeDigits(normalizedNumber).ifEmpty { safeDigits(number) }
        if (seed.isEmpty()) return null
        return "phone-number:$seed"
    }

    /**
     * The return "" leaves digitsOnly itself at the first disallowed character, not only the loop.
     */
    private fun digitsOnly(number: String): String = buildString(number.length) {
        for (character in number) {
            when {
                character in '0'..'9' -> append(character)
                else -> if (!isVisualSeparator(character)) return ""
            }
        }
    }

    private fun safeDigits(number: String?): String {
        if (!hasOnlyPhoneNumberCharacters(number)) return ""
        return digitsOnly(number.orEmpty())
    }

    private fun hasOnlyPhoneNumberCharacters(number: String?): Boolean =
        number.orEmpty().all { character ->
            character in '0'..'9' || isVisualSeparator(character)
        }

    private fun containsServiceOrPostDialSyntax(number: String?): Boolean =
        number.orEmpty().any { character ->
            character == '*' || character == '#' || character == ',' || character == ';'
        }

    private fun isVisualSeparator(character: Char): Boolean =
        character == '+' || character == '-' || character == '(' || character == ')' ||
            character == '.' || character == '/' || character.isWhitespace()
}
