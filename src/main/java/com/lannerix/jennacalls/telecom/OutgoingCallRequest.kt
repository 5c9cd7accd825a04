/*
 * Carries a number to dial, plus an optional normalized form and contact id.
 */
package com.lannerix.jennacalls.telecom

data class OutgoingCallRequest(
    val number: String,
    val normalizedNumber: String? = null,
    val contactId: Long? = null
)
