/*
 * Hashes a domain string and then each value in order with SHA-256, returning the digest as 64
 * lowercase hex characters, so changing the domain gives an unrelated result.
 */
package com.lannerix.jennacalls.telecom

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

object PrivacySafeFingerprint {
    private const val HEX_DIGITS = "0123456789abcdef"

    fun sha256(domain: String, values: List<String>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        update(digest, domain)
        values.forEach { update(digest, it) }
        // Masking with 0xFF maps a negative byte to 0..255, and the high and low nibbles then
        // index HEX_DIGITS; for example, 0xA7 becomes "a7".
        return digest.digest().joinToString(separator = "") { byte ->
            val value = byte.toInt() and 0xFF
            "${HEX_DIGITS[value ushr 4]}${HEX_DIGITS[value and 0x0F]}"
        }
    }

    // Each value is length-prefixed (4 bytes, big-endian) so concatenations stay unambiguous
    private fun update(digest: MessageDigest, value: String) {
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        digest.update((bytes.size ushr 24).toByte())
        digest.update((bytes.size ushr 16).toByte())
        digest.update((bytes.size ushr 8).toByte())
        digest.update(bytes.size.toByte())
        digest.update(bytes)
    }
}
