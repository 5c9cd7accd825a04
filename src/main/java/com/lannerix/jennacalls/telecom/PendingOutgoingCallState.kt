/*
 * Holds at most one pending outgoing call and tags each request with an increasing generation
 * number. The generation continues from the restored value, so a state restored at 5 hands out 6
 * on the next replace. consume and cancel clear the call only when the caller presents the current
 * generation.
 */
package com.lannerix.jennacalls.telecom

class PendingOutgoingCallState(
        restoredRequest: OutgoingCallRequest? = null,
        restoredGeneration: Long = 0L
) {
    private var latestGeneration = restoredGeneration
    var current: PendingOutgoingCall? = restoredRequest?.let {
        PendingOutgoingCall(it, restoredGeneration)
    }
        private set

    fun replace(request: OutgoingCallRequest): PendingOutgoingCall {
        latestGeneration += 1L
        return PendingOutgoingCall(request, latestGeneration).also { current = it }
    }

    fun consume(generation: Long): PendingOutgoingCall? {
        val pendingCall = current ?: return null
        // A mismatch means a newer request replaced this one, so the newer call is left in place.
        if (pendingCall.generation != generation) {
            return null
        }
        current = null
        return pendingCall
    }

    fun cancel(generation: Long) {
        consume(generation)
    }

    fun clear() {
        current = null
    }
}
