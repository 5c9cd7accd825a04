/*
 * Pairs a phone account handle with its display label and identity.
 */
package com.lannerix.jennacalls.telecom

import android.telecom.PhoneAccountHandle

data class CallingAccount(
    val handle: PhoneAccountHandle,
    val label: String,
    val identity: PhoneAccountIdentity
)
