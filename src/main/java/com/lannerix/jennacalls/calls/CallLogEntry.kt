/*
 * Holds one call log row, with optional contact fields that CallContactResolver fills in through
 * copy.
 */
package com.lannerix.jennacalls.calls

import android.provider.CallLog

data class CallLogEntry(
    val id: Long,
    val number: String,
    val contactName: String?,
    val callType: Int,
    val timestampMillis: Long,
    val durationSeconds: Long,
    val phoneAccountId: String?,
    val numberPresentation: Int,
    val phoneAccountComponentName: String? = null,
    val contactPhotoUri: String? = null,
    val contactId: Long? = null,
    val cachedNormalizedNumber: String? = null,
) {
    /**
     * Requires a non-blank number and allowed presentation, so restricted or unknown callers are
     * never callable.
     */
    val isCallable: Boolean
        get() = number.isNotBlank() && numberPresentation == CallLog.Calls.PRESENTATION_ALLOWED
}
