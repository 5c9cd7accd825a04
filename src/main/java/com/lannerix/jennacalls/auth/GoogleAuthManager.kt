/*
 * Runs Google sign-in through Credential Manager, exchanges the returned Google ID token for a
 * Firebase credential, and signs into Firebase. signOut clears both. signIn updates stage before
 * each risky step so a failure log names where it stopped. It tags every diagnostics event with
 * one correlation ID. Any exception is classified, logged with elapsed milliseconds, and rethrown.
 */
package com.lannerix.jennacalls.auth

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.diagnostics.AppDiagnostics
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class GoogleAuthManager(
    context: Context,
    private val diagnostics: AppDiagnostics
) {
    private val applicationContext = context.applicationContext
    private val credentialManager = CredentialManager.create(applicationContext)
    /**
     * The default FirebaseAuth instance is shared across the process, so currentUser reflects
     * sign-ins made through any code.
     */
    private val firebaseAuth = FirebaseAuth.getInstance()

    val currentUser: FirebaseUser?
        get() = firebaseAuth.currentUser

    suspend fun signIn(activity: Activity): FirebaseUser {
        val correlationId = UUID.randomUUID().toString()
        // elapsedRealtime is monotonic, so wall-clock changes do not skew elapsed_ms.
        val startedAt = SystemClock.elapsedRealtime()
        diagnostics.event("auth", "started", correlationId)
        var stage = "request_configuration"

        try {
            val googleIdOption = GetSignInWithGoogleOption.Builder(
                applicationContext.getString(R.string.default_web_client_id)
            ).build()

            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()

            stage = "credential_request"
            diagnostics.event("auth", "credential_request", correlationId)
            // The Activity is passed because the credential picker UI is shown from it.
            val response = credentialManager.getCredential(
                context = activity,
                request = request
            )

            stage = "credential_received"
            diagnostics.event("auth", "credential_received", correlationId)
            val credential = response.credential
            // Only a CustomCredential of the Google ID token type is accepted. Anything else
            // throws IllegalStateException while stage is credential_received.
            if (credential !is CustomCredential ||
                credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                error("Google returned an unsupported credential")
            }

            stage = "token_parse"
            val googleIdToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
            val firebaseCredential = GoogleAuthProvider.getCredential(googleIdToken, null)
            stage = "firebase_authentication"
            diagnostics.event("auth", "firebase_authentication", correlationId)
            val result = firebaseAuth.signInWithCredential(firebaseCredential).await()
            val user = requireNotNull(result.user) { "Firebase did not return a signed-in user" }
            val elapsedMillis = SystemClock.elapsedRealtime() - startedAt
            diagnostics.event("auth", "succeeded elapsed_ms=$elapsedMillis", correlationId)
            return user
        } catch (error: Exception) {
            // Picker dismissal and coroutine cancellation are logged apart from real failures. For
            // example, dismissing after 1500 ms logs "provider_cancelled stage=credential_request
            // elapsed_ms=1500".
            val outcome = when (error) {
                is CancellationException -> "coroutine_cancelled"
                is GetCredentialCancellationException -> "provider_cancelled"
                else -> "failed"
            }
            val elapsedMillis = SystemClock.elapsedRealtime() - startedAt
            diagnostics.event(
                "auth",
                "$outcome stage=$stage elapsed_ms=$elapsedMillis",
                correlationId,
                error
            )
            throw error
        }
    }

    suspend fun signOut() {
        // Credential state is cleared first, so if clearing throws, Firebase stays signed in.
        credentialManager.clearCredentialState(ClearCredentialStateRequest())
        firebaseAuth.signOut()
    }
}
