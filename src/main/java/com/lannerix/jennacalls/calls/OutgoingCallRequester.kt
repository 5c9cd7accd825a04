/*
 * One-method contract taking an OutgoingCallRequest; implementations decide how to act on it.
 */
package com.lannerix.jennacalls.calls

import com.lannerix.jennacalls.telecom.OutgoingCallRequest

interface OutgoingCallRequester {
    fun requestOutgoingCall(request: OutgoingCallRequest)
}
