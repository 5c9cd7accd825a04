/*
 * Turns a throwable and its cause chain into text. For each level it records the class name, then
 * a type, code or status when the exception kind carries one, then up to eight stack frames, and
 * it stops after five levels.
 */
package com.lannerix.jennacalls.diagnostics

import androidx.credentials.exceptions.GetCredentialException
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuthException

/** Renders an exception chain with stable non-user-content failure details. */
object DiagnosticErrors {
    fun describe(error: Throwable): String = buildString {
        var current: Throwable? = error
        var depth = 0
        // The depth cap of five also ends cause cycles longer than one step, which the
        // self-reference check below cannot detect.
        while (current != null && depth < 5) {
            append(current::class.java.name)
            when (current) {
                is GetCredentialException -> append(" type=").append(current.type)
                is FirebaseAuthException -> append(" code=").append(current.errorCode)
                is ApiException -> append(" status=").append(current.statusCode)
            }
            current.stackTrace.take(8).forEach { frame -> append("\n  at ").append(frame) }
            append('\n')
            current = current.cause?.takeIf { it !== current }
            depth += 1
        }
    }
}
