/*
 * Sends a signed-in Firebase user's ID token to the backend upsert client and logs each step under
 * one random correlation ID. The stage variable shows whether fetching the token or the backend
 * call failed. Errors are logged and then rethrown.
 */
package com.lannerix.jennacalls.auth

import com.lannerix.jennacalls.diagnostics.AppDiagnostics
import com.lannerix.jennacalls.network.UserUpsertClient
import com.google.firebase.auth.FirebaseUser
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class AuthenticatedUserSynchronizer(
    private val userUpsertClient: UserUpsertClient,
    private val diagnostics: AppDiagnostics
) {
    suspend fun upsert(user: FirebaseUser) {
        val correlationId = UUID.randomUUID().toString()
        diagnostics.event("user_sync", "started", correlationId)
        var stage = "firebase_token"

        try {
            // Passing false allows a cached token instead of forcing a refresh. A null token
            // throws IllegalArgumentException while stage is still firebase_token.
            val idToken = requireNotNull(user.getIdToken(false).await().token) {
                "Firebase did not return an ID token"
            }
            stage = "backend_upsert"
            diagnostics.event("user_sync", "backend_upsert", correlationId)
            userUpsertClient.upsertUser(idToken)
            diagnostics.event("user_sync", "succeeded", correlationId)
        } catch (error: Exception) {
            // Cancellation is logged separately but still rethrown, so coroutine cancellation
            // keeps propagating.
            val outcome = if (error is CancellationException) "cancelled" else "failed"
            diagnostics.event("user_sync", "$outcome stage=$stage", correlationId, error)
            throw error
        }
    }
}
