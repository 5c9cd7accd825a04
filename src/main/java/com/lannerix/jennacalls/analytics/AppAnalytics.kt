/*
 * Thin wrapper over Firebase Analytics that turns sign-in, user sync, logout and navigation
 * occurrences into named events. Only the navigation event carries a parameter bundle, and every
 * other event is sent with null parameters. Event and parameter names are private constants, so
 * callers cannot send arbitrary names.
 */
package com.lannerix.jennacalls.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class AppAnalytics(context: Context) {
    /**
     * The application context is passed instead of whatever context the caller supplied.
     */
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context.applicationContext)

    fun logGoogleSignInStarted() {
        firebaseAnalytics.logEvent(EVENT_GOOGLE_SIGN_IN_STARTED, null)
    }

    fun logGoogleSignInSucceeded() {
        firebaseAnalytics.logEvent(EVENT_GOOGLE_SIGN_IN_SUCCEEDED, null)
    }

    fun logGoogleSignInFailed() {
        firebaseAnalytics.logEvent(EVENT_GOOGLE_SIGN_IN_FAILED, null)
    }

    fun logUserUpsertSucceeded() {
        firebaseAnalytics.logEvent(EVENT_USER_UPSERT_SUCCEEDED, null)
    }

    fun logUserUpsertFailed() {
        firebaseAnalytics.logEvent(EVENT_USER_UPSERT_FAILED, null)
    }

    fun logLogout() {
        firebaseAnalytics.logEvent(EVENT_LOGOUT, null)
    }

    /**
     * For example, logNavigation("settings") sends navigation_destination_viewed with
     * destination=settings.
     */
    fun logNavigation(destination: String) {
        firebaseAnalytics.logEvent(
            EVENT_NAVIGATION,
            Bundle().apply { putString(PARAMETER_DESTINATION, destination) }
        )
    }

    private companion object {
        const val EVENT_GOOGLE_SIGN_IN_STARTED = "google_sign_in_started"
        const val EVENT_GOOGLE_SIGN_IN_SUCCEEDED = "google_sign_in_succeeded"
        const val EVENT_GOOGLE_SIGN_IN_FAILED = "google_sign_in_failed"
        const val EVENT_USER_UPSERT_SUCCEEDED = "user_upsert_succeeded"
        const val EVENT_USER_UPSERT_FAILED = "user_upsert_failed"
        const val EVENT_LOGOUT = "logout"
        const val EVENT_NAVIGATION = "navigation_destination_viewed"
        const val PARAMETER_DESTINATION = "destination"
    }
}
