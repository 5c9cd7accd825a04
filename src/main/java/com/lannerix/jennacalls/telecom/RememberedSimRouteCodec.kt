/*
 * Converts remembered routes to and from versioned strings for storage; the recipient key is not
 * part of the encoded value, so decode takes it as a separate argument.
 */
package com.lannerix.jennacalls.telecom

object RememberedSimRouteCodec {
    private const val ASK_EVERY_TIME_VALUE = "v1.ask_every_time"
    private const val ACCOUNT_PREFIX = "v1.account."

    fun encode(route: RememberedSimRoute): String =
        when (route) {
            is RememberedSimRoute.AskEveryTime -> ASK_EVERY_TIME_VALUE
            is RememberedSimRoute.Account ->
                ACCOUNT_PREFIX + route.accountFingerprint
        }

    fun decode(recipientKey: CallRecipientKey, encoded: String): RememberedSimRoute? =
        when {
            encoded == ASK_EVERY_TIME_VALUE -> RememberedSimRoute.AskEveryTime(recipientKey)
            // Unknown or unprefixed values decode to null rather than throwing, so callers can
            // discard them.
            !encoded.startsWith(ACCOUNT_PREFIX) -> null
            else -> {
                val fingerprint = encoded.substring(ACCOUNT_PREFIX.length)
                // Checked before construction because Account's init would otherwise throw on a
                // malformed stored suffix.
                if (!PhoneAccountIdentity.isFingerprint(fingerprint)) {
                    null
                } else {
                    RememberedSimRoute.Account(recipientKey, fingerprint)
                }
            }
        }
}
