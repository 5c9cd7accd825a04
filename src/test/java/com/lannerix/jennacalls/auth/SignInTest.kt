/*
 * Robolectric tests of Google sign-in, from the home card and from the account page, against a
 * local SyncBackend that is created before each test and closed after it. Each test starts signed
 * out of FirebaseAuth, with the framework credential service unavailable. Tests that expect
 * sign-in to succeed add a Google account to the shadow AccountManager. The checks cover the users
 * the backend records, the signed-in uid, card and error visibility, and the order of analytics
 * event names.
 */
package com.lannerix.jennacalls.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.home.AccountActivity
import com.lannerix.jennacalls.testing.TestHost
import com.lannerix.jennacalls.testing.TestHost.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowServiceManager
import stubs.backend.SyncBackend

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var backend: SyncBackend
    /**
     * The uid the backend is expected to record; it is used in the assertions and passed to
     * revoke.
     */
    private val uid = "uid-ann@example.org"

    @Before
    fun setUp() {
        // The host's part: no framework credential service, so the provider named in the manifest answers.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // FirebaseAuth.getInstance() is shared, so signing out keeps a user from an earlier test
        // out of this one.
        FirebaseAuth.getInstance().signOut()
        // The backend listens on port 443 with a keystore file from target. It is closed in
        // tearDown, so the next test can bind the port again.
        backend = SyncBackend(443, "target/sync-example-server.p12", "changeit".toCharArray())
    }

    @After
    fun tearDown() = backend.close()

    /**
     * The account has type com.google. Tests that skip this call exercise the path with no
     * account.
     */
    private fun addGoogleAccount() = shadowOf(AccountManager.get(app)).addAccount(Account("ann@example.org", "com.google"))

    private fun events() = FirebaseAnalytics.getInstance(app).loggedEvents.map { it.name }

    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun signInFromHome(): Activity {
        val activity = TestHost.startMain().get()
        activity.findViewById<View>(R.id.google_sign_in_button).performClick()
        return activity
    }

    @Test
    fun theHomeCardSignsInAndTheBackendRecordsTheUser() {
        addGoogleAccount()
        // Counting the events first lets the later check see only the events from this sign-in.
        val before = events().size
        val activity = signInFromHome()

        // The wait covers both the backend record and the upsert event, since each arrives some
        // time after the click.
        TestHost.waitUntil("sync") { backend.users.isNotEmpty() && events().contains("user_upsert_succeeded") }
        assertEquals(mapOf(uid to "ann@example.org"), backend.users)
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.authentication_card).visibility)
        // Navigation events are dropped from the comparison because starting the main activity
        // logs them as well.
        assertEquals(
            listOf("google_sign_in_started", "google_sign_in_succeeded", "user_upsert_succeeded"),
            events().drop(before).filterNot { it == "navigation_destination_viewed" },
        )
    }

    @Test
    fun theAccountPageSignsInThenLogsOutAfterConfirming() {
        addGoogleAccount()
        val activity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.sign_in_setting).performClick()
        // Sign-in from the account page counts as done once the logout setting shows and the
        // backend holds the uid.
        TestHost.waitUntil("signed in") { activity.visible(R.id.logout_setting) && backend.users.containsKey(uid) }

        activity.findViewById<View>(R.id.logout_setting).performClick()
        // The logout tap opens a confirmation dialog, and only its positive button signs out.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.logout_confirmation), confirm.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.waitUntil("signed out") { activity.visible(R.id.sign_in_setting) }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals("logout", events().last())
    }

    @Test
    fun withoutAGoogleAccountNothingIsSignedInAndNoErrorShows() {
        val activity = signInFromHome()

        // The button being enabled again marks the end of the attempt. After it there is no user,
        // no error and no backend record.
        TestHost.waitUntil("sign-in ended") { activity.findViewById<View>(R.id.google_sign_in_button).isEnabled }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sign_in_error).visibility)
        assertTrue(backend.users.isEmpty())
    }

    @Test
    fun aRefusedTokenShowsTheSyncErrorWhileTheUserStaysSignedIn() {
        addGoogleAccount()
        // Revoking the uid before sign-in makes the backend refuse the token. Sign-in itself
        // succeeds, but the upsert fails.
        backend.revoke(uid)
        val activity = signInFromHome()

        TestHost.waitUntil("sync error") { activity.visible(R.id.user_sync_error) }
        assertEquals(app.getString(R.string.user_sync_failed), activity.findViewById<android.widget.TextView>(R.id.user_sync_error).text.toString())
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
        assertTrue(backend.users.isEmpty())
        assertEquals("user_upsert_failed", events().last())
    }
}
