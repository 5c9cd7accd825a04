/*
 * Identifies a Telecom phone account by its component package, class and account id, and derives a
 * SHA-256 hex fingerprint from those three parts under a fixed domain string. from reads the parts
 * off a PhoneAccountHandle, and isFingerprint recognises strings shaped like that fingerprint.
 */
package com.lannerix.jennacalls.telecom

import android.telecom.PhoneAccountHandle

data class PhoneAccountIdentity(
    val componentPackageName: String,
    val componentClassName: String,
    val accountId: String
) {
    val fingerprint: String = PrivacySafeFingerprint.sha256(
        FINGERPRINT_DOMAIN,
        listOf(componentPackageName, componentClassName, accountId)
    )

    init {
        require(componentPackageName.isNotBlank()) { "Phone account component package name must not be blank" }
        require(componentClassName.isNotBlank()) { "Phone account component class name must not be blank" }
    }

    companion object {
        private const val FINGERPRINT_DOMAIN = "jenna-calls-phone-account-v2"
        private const val SHA_256_HEX_LENGTH = 64

        fun from(handle: PhoneAccountHandle): PhoneAccountIdentity {
            val component = handle.componentName
            return PhoneAccountIdentity(
                componentPackageName = component.packageName,
                componentClassName = component.className,
                accountId = handle.id
            )
        }

        /**
         * Accepts only 64 characters of lowercase digits and a-f, the alphabet
         * PrivacySafeFingerprint emits, so uppercase hex is rejected.
         */
        internal fun isFingerprint(value: String): Boolean =
            value.length == SHA_256_HEX_LENGTH && value.all { character ->
                character in '0'..'9' || character in 'a'..'f'
            }
    }
}
