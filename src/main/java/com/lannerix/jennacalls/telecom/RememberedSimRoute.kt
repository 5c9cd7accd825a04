/*
 * Represents the SIM choice remembered for one recipient key: a specific phone account identified
 * by fingerprint, or asking on every call.
 */
package com.lannerix.jennacalls.telecom

sealed interface RememberedSimRoute {
    val recipientKey: CallRecipientKey

    data class Account(
        override val recipientKey: CallRecipientKey,
        val accountFingerprint: String,
    ) : RememberedSimRoute {
        /**
         * Rejects a malformed fingerprint at construction, so any Account instance holds one that
         * passes the check.
         */
        init {
            require(PhoneAccountIdentity.isFingerprint(accountFingerprint)) {
                "Remembered phone account fingerprint is invalid"
            }
        }
    }

    data class AskEveryTime(
        override val recipientKey: CallRecipientKey,
    ) : RememberedSimRoute
}
