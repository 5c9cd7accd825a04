/*
 * Robolectric tests for the home screen, reached by starting the main activity through TestHost
 * with fake contacts and call-log providers. The tests check the permission card, the favourites
 * and recommended lists, opening details from a row, and reloading after a call-log change. The
 * last test bypasses the screen and drives ContactMetadataCacheManager directly. It shows how a
 * stored snapshot is reused by a later start and removed once contacts permission is gone.
 */
package com.lannerix.jennacalls.home

import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_CONTACTS
import android.app.Application
import android.provider.CallLog.Calls
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.calls.ContactDetailsActivity
import com.lannerix.jennacalls.contacts.ContactMetadataCache
import com.lannerix.jennacalls.contacts.ContactMetadataCacheManager
import com.lannerix.jennacalls.testing.FakeProviders
import com.lannerix.jennacalls.testing.TestHost
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private val contacts = FakeProviders.contacts()
    private val callLog = FakeProviders.callLog()
    private val now = System.currentTimeMillis()

    @Test
    fun withoutPermissionsTheCardAsksForBoth() {
        // No permissions are granted, so the card must show.
        val activity = TestHost.startMain().get()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.home_permission_card).visibility)
        activity.findViewById<View>(R.id.grant_home_permissions_button).performClick()
        // Both permissions go out in one request, contacts first and call log second.
        assertArrayEquals(
            arrayOf(READ_CONTACTS, READ_CALL_LOG),
            shadowOf(activity).lastRequestedPermission.requestedPermissions,
        )
    }

    @Test
    fun favouritesAndMostCalledContactsShowAndOpenDetails() {
        TestHost.grant(READ_CONTACTS, READ_CALL_LOG)
        // Only the starred contact is meant for favourites. The third contact has neither a star
        // nor calls, so it must appear in neither list.
        contacts.addContact("Ann", "+15550001", starred = true)
        val bob = contacts.addContact("Bob", "+15550002")
        contacts.addContact("Cy", "+15550003")
        // Three outgoing calls, one, two and three hours ago (3 600 000 ms apart), make the second
        // contact the only recommendation.
        repeat(3) { callLog.addCall("+15550002", Calls.OUTGOING_TYPE, now - (it + 1) * 3_600_000L) }
        val activity = TestHost.startMain().get()
        val favorites = activity.findViewById<RecyclerView>(R.id.favorites_list)
        val recommended = activity.findViewById<RecyclerView>(R.id.recommended_list)

        // The lists fill asynchronously, so the test waits for the recommended list before reading
        // either list.
        TestHost.waitUntil("home lists") { recommended.adapter!!.itemCount > 0 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.home_permission_card).visibility)
        assertEquals(listOf("Ann"), TestHost.rowTexts(favorites))
        assertEquals(listOf("Bob"), TestHost.rowTexts(recommended))

        recommended.getChildAt(0).performClick()
        val opened = TestHost.nextStarted(activity)!!
        assertEquals(ContactDetailsActivity::class.java.name, opened.component!!.className)
        // The started intent carries the contact id under this extra key. -1 is only the fallback
        // if the extra is absent.
        assertEquals(bob, opened.getLongExtra("com.lannerix.jennacalls.extra.CONTACT_ID", -1))
    }

    @Test
    fun aCallLogChangeReloadsTheLists() {
        TestHost.grant(READ_CONTACTS, READ_CALL_LOG)
        contacts.addContact("Dee", "+15550004")
        val activity = TestHost.startMain().get()
        val recommended = activity.findViewById<RecyclerView>(R.id.recommended_list)
        // The load counts as finished when the spinner hides. With no calls yet, the recommended
        // list must then be empty.
        TestHost.waitUntil("first load") { activity.findViewById<View>(R.id.home_progress).visibility == View.GONE }
        assertEquals(0, recommended.adapter!!.itemCount)

        // The call is added while the activity is running, so the list must refresh on the
        // provider change without a restart.
        callLog.addCall("+15550004", Calls.OUTGOING_TYPE, now - 60_000L)

        TestHost.waitUntil("reload") { recommended.adapter!!.itemCount == 1 }
        assertEquals(listOf("Dee"), TestHost.rowTexts(recommended))
    }

    /** A plain application, so the app's own manager does not refresh the stored cache meanwhile. */
    @Test
    @Config(application = Application::class)
    fun theContactCacheIsReadBackByTheNextStartAndClearedWithoutPermission() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(READ_CONTACTS)
        contacts.addContact("Eve", "+15550005")
        val firstStart = ContactMetadataCache()
        // Dispatchers.Unconfined runs the manager's work inside `start`, so the cache can be
        // checked right after the call returns.
        ContactMetadataCacheManager(app, firstStart, dispatcher = Dispatchers.Unconfined).start()
        assertEquals("Eve", firstStart.find("+15550005", null)?.displayName)

        // A contact added now is not in the stored snapshot, which the next start adopts for today.
        contacts.addContact("Fay", "+15550006")
        val nextStart = ContactMetadataCache()
        ContactMetadataCacheManager(app, nextStart, dispatcher = Dispatchers.Unconfined).start()
        // The second start takes its records from the stored snapshot rather than rereading
        // contacts, so the newly added contact stays unknown.
        assertEquals(firstStart.snapshot!!.records, nextStart.snapshot!!.records)
        assertNull(nextStart.find("+15550006", null))

        shadowOf(app).denyPermissions(READ_CONTACTS)
        val withoutPermission = ContactMetadataCache()
        // Without READ_CONTACTS, start leaves the cache empty and deletes the stored file under
        // noBackupFilesDir.
        ContactMetadataCacheManager(app, withoutPermission, dispatcher = Dispatchers.Unconfined).start()
        assertNull(withoutPermission.snapshot)
        assertFalse(File(app.noBackupFilesDir, "contact_metadata_cache").exists())
    }
}
