/*
 * Pairs an outgoing call request with the generation that issued it.
 */
package com.lannerix.jennacalls.telecom

data class PendingOutgoingCall(
    val request: OutgoingCallRequest,
    val generation: Long
)
