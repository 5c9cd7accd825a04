/*
 * Derives opaque preference keys that identify a call recipient from an OutgoingCallRequest. A
 * request is keyed only when its raw number canonicalizes. A positive contact id then yields one
 * contact fingerprint key. Otherwise the normalized and raw numbers yield up to two number
 * fingerprint keys, with duplicates dropped. Canonicalization keeps decimal digits and one leading
 * plus, drops visual separators and rejects any other character.
 */
package com.lannerix.jennacalls.telecom

/**
 * Recipient key.
 *
 * Contact ids use a namespaced, domain-separated SHA-256 fingerprint. Numbers without a contact id
 * are reduced to their digits (with an optional leading '+') and use a distinct fingerprint
 * namespace. Ordinary visual separators are ignored; any other character makes the number
 * unrememberable.
 */
@JvmInline
value class CallRecipientKey private constructor(val value: String) {
    /**
     * Storage form of the key: the route prefix followed by the namespaced fingerprint.
     */
    internal val preferenceKey: String
        get() = ROUTE_KEY_PREFIX + value

    companion object {
        private const val ROUTE_KEY_PREFIX = "route."
        private const val CONTACT_PREFIX = "contact-v1."
        private const val NUMBER_PREFIX = "number-v1."
        private const val CONTACT_DOMAIN = "jenna-calls-recipient-contact-v1"
        private const val NUMBER_DOMAIN = "jenna-calls-recipient-number-v1"

        fun isRememberable(request: OutgoingCallRequest): Boolean = canonicalNumber(request.number) != null

        fun aliases(request: OutgoingCallRequest): List<CallRecipientKey> {
            // Rememberability is judged on the raw number even when a contact id is present, so a
            // contact whose number contains a letter gets no keys.
            if (!isRememberable(request)) return emptyList()
            val contactId = request.contactId
            // Zero or negative ids count as no contact and fall through to number keys.
            if (contactId != null && contactId > 0L) {
                return listOf(CallRecipientKey(contactKey(contactId)))
            }

            val aliases = ArrayList<CallRecipientKey>(2)
            // The normalized number comes first, so its key leads the list; "555-0100" and
            // "5550100" canonicalize alike and give one key.
            canonicalNumber(request.normalizedNumber)?.let { aliases.addIfAbsent(numberKey(it)) }
            canonicalNumber(request.number)?.let { aliases.addIfAbsent(numberKey(it)) }
            return aliases.toList()
        }

        private fun contactKey(contactId: Long): String {
            return CONTACT_PREFIX + PrivacySafeFingerprint.sha256(CONTACT_DOMAIN, listOf(contactId.toString()))
        }

        private fun numberKey(number: String): String {
            return NUMBER_PREFIX + PrivacySafeFingerprint.sha256(NUMBER_DOMAIN, listOf(number))
        }

        /**
         * Duplicates are found by value-class equality on the full key string.
         */
        private fun MutableList<CallRecipientKey>.addIfAbsent(key: String) {
            val recipient = CallRecipientKey(key)
            if (!contains(recipient)) add(recipient)
        }

        private fun canonicalNumber(value: String?): String? {
            if (value.isNullOrBlank()) return null
            val out = StringBuilder(value.length)
            // Trace: " +1 (555) 010-0100 " becomes "+15550100100", while "1+2" returns null
            // because a plus after any digit is not accepted. Character.digit also accepts
            // non-ASCII decimal digits, and appending the Int writes them as ASCII.
            value.trim().forEach { ch ->
                val digit = Character.digit(ch, 10)
                when {
                    digit >= 0 -> out.append(digit)
                    ch == '+' && out.isEmpty() -> out.append(ch)
                    isVisualSeparator(ch) -> Unit
                    else -> return null
                }
            }
            // Input made only of separators, or a lone "+", yields null.
            return out.toString().takeIf { it.isNotEmpty() && it != "+" }
        }

        private fun isVisualSeparator(character: Char): Boolean {
            return character == '-' ||
                character == '(' ||
                character == ')' ||
                character == '.' ||
                character == '/' ||
                character.isWhitespace()
        }
    }
}
