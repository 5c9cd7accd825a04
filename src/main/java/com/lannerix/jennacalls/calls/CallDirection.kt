/*
 * Reduces a call log type to incoming or outgoing for display.
 */
package com.lannerix.jennacalls.calls

enum class CallDirection {
    INCOMING,
    OUTGOING,
}
