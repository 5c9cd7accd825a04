/*
 * Robolectric tests that open ContactDetailsActivity through its intent factories and read the
 * screen's RecyclerView rows back as text. Every test works against fake contacts and call-log
 * providers. The `open` helper blocks until loading has finished, so each test grants read
 * permissions and fills the fakes before it opens the screen. The tests then check four things:
 * the profile sections with day-grouped history, the history of an unknown caller, the star
 * toggling through a WRITE_CONTACTS request, and the edit menu. A last test checks that the
 * default-SIM dialog writes routes into RememberedSimRouteStore for every number of the contact.
 */
package com.lannerix.jennacalls.calls

import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_NUMBERS
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_CONTACTS
import android.app.Activity
import android.content.Intent
import android.provider.CallLog.Calls
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.contacts.ContactEntry
import com.lannerix.jennacalls.telecom.OutgoingCallRequest
import com.lannerix.jennacalls.telecom.PhoneAccountIdentity
import com.lannerix.jennacalls.telecom.RememberedSimRoute
import com.lannerix.jennacalls.telecom.RememberedSimRouteStore
import com.lannerix.jennacalls.testing.FakeContactsProvider
import com.lannerix.jennacalls.testing.FakeProviders
import com.lannerix.jennacalls.testing.TestHost
import com.lannerix.jennacalls.testing.TestHost.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContactDetailsActivityTest {
    private val contacts: FakeContactsProvider = FakeProviders.contacts()
    private val callLog = FakeProviders.callLog()
    /**
     * Captured once when the test instance is created, so every call timestamp a test inserts is
     * an offset from this same moment.
     */
    private val now = System.currentTimeMillis()

    /**
     * Sets up the activity through its full lifecycle, then polls two conditions. The hidden
     * spinner says loading ended, and a non-empty adapter says rows were bound. Tests read rows as
     * soon as this returns.
     */
    private fun open(intent: Intent): ContactDetailsActivity {
        val activity = Robolectric.buildActivity(ContactDetailsActivity::class.java, intent).setup().get()
        TestHost.waitUntil("details") {
            activity.findViewById<View>(R.id.progress).visibility == View.GONE && list(activity).adapter!!.itemCount > 0
        }
        return activity
    }

    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * The entry's other fields are fixed, so a test only varies the contact id and the number the
     * screen was opened from.
     */
    private fun contactIntent(id: Long, number: String) =
        ContactDetailsActivity.createIntentForContact(app, ContactEntry(1, id, "Ann", number, null))

    @Test
    fun aContactShowsItsProfileSectionsAndCallsByDay() {
        TestHost.grant(READ_CONTACTS, READ_CALL_LOG)
        // The contact has two numbers and an e-mail address, so the numbers and e-mail sections
        // both have something to show.
        val id = contacts.addContact("Ann", "+15550401", "+15550402", email = "ann@example.org")
        // The call is on the second number, one minute ago (60 000 ms). The missed call below is
        // on the first number three days ago (3 × 86 400 000 = 259 200 000 ms), so history covers
        // every number of the contact.
        callLog.addCall("+15550402", Calls.OUTGOING_TYPE, now - 60_000L)
        callLog.addCall("+15550401", Calls.MISSED_TYPE, now - 3 * 86_400_000L)

        val texts = TestHost.rowTexts(list(open(contactIntent(id, "+15550401"))))

        // The first two rows are the name and then the number the intent carried, not the
        // contact's other number.
        assertEquals(listOf("Ann", "+15550401"), texts.take(2))
        assertTrue(texts.toString(), texts.containsAll(listOf("Phone numbers", "+15550402", "E-mail addresses", "ann@example.org")))
        // The offsets from the Today header pin the layout: the outgoing call sits directly below
        // it and the older missed call four rows down. The rows in between are left unchecked.
        val today = texts.indexOf("Today")
        assertEquals("Outgoing call", texts[today + 1])
        assertEquals("Missed call", texts[today + 4])
    }

    @Test
    fun aCallFromAnUnknownNumberShowsThatNumberAndItsHistory() {
        TestHost.grant(READ_CONTACTS, READ_CALL_LOG)
        val callId = callLog.addCall("+15550499", Calls.INCOMING_TYPE, now - 60_000L)
        callLog.addCall("+15550499", Calls.OUTGOING_TYPE, now - 120_000L)
        // The entry reuses the id of the first inserted call but carries no contact, which routes
        // the screen to the number-only path.
        val call = CallLogEntry(callId, "+15550499", null, Calls.INCOMING_TYPE, now, 30, null, Calls.PRESENTATION_ALLOWED)

        val texts = TestHost.rowTexts(list(open(ContactDetailsActivity.createIntentForCall(app, call))))

        assertEquals("+15550499", texts.first())
        // Keeping only rows that end in " call" drops headers and dates. The order shows newest
        // first: one minute ago comes before two minutes ago.
        assertEquals(listOf("Incoming call", "Outgoing call"), texts.filter { it.endsWith(" call") })
    }

    @Test
    fun withoutAnyIdTheScreenFinishes() {
        // No intent extras at all, so the activity finishes during setup.
        val activity = Robolectric.buildActivity(ContactDetailsActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theStarWritesStarredOrSaysItWasRefused() {
        TestHost.grant(READ_CONTACTS, READ_CALL_LOG)
        val id = contacts.addContact("Ann", "+15550411")
        val activity = open(contactIntent(id, "+15550411"))
        val star = activity.findViewById<View>(R.id.favorite_status)
        assertEquals("Add to favourites", star.contentDescription)

        // WRITE_CONTACTS is not granted yet, so the click asks for it instead of writing.
        star.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(WRITE_CONTACTS), request.requestedPermissions.toList())
        // Robolectric does not answer permission requests itself, so the result is delivered by
        // hand. -1 is PackageManager.PERMISSION_DENIED, which must leave the contact unstarred and
        // show the refusal toast.
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(WRITE_CONTACTS), intArrayOf(-1))
        TestHost.idle()
        assertFalse(contacts.isStarred(id))
        assertEquals(app.getString(R.string.favorite_permission_denied), ShadowToast.getTextOfLatestToast())

        // Once the permission is granted, the next click writes straight away without a new
        // request.
        TestHost.grant(WRITE_CONTACTS)
        star.performClick()
        // The write completes asynchronously, so the test polls the description before checking
        // the provider and the icon.
        TestHost.waitUntil("starred") { star.contentDescription == "Remove from favourites" }
        assertTrue(contacts.isStarred(id))
        assertEquals(R.drawable.ic_star_filled, shadowOf((star as android.widget.ImageView).drawable).createdFromResId)
    }

    @Test
    fun theEditItemStartsTheEditIntent() {
        TestHost.grant(READ_CONTACTS, READ_CALL_LOG)
        val id = contacts.addContact("Ann", "+15550421")
        val activity = open(contactIntent(id, "+15550421"))

        shadowOf(activity).clickMenuItem(R.id.action_edit_contact)

        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_EDIT, started.action)
        // The edit intent's data URI ends in the contact id.
        assertEquals(id, started.data!!.lastPathSegment!!.toLong())
    }

    @Test
    fun theDefaultSimDialogRemembersTheChoiceForEveryNumber() {
        TestHost.grant(READ_CONTACTS, READ_CALL_LOG, READ_PHONE_STATE, READ_PHONE_NUMBERS)
        // The store is switched on before the screen opens, and the test later reads routes back
        // from this same instance.
        val store = RememberedSimRouteStore(app).apply { setEnabled(true) }
        TestHost.registerSim("1", "Work")
        // Only the second SIM's handle is kept, because its fingerprint is what the chosen route
        // must carry.
        val second = TestHost.registerSim("2", "Home")
        val id = contacts.addContact("Ann", "+15550431", "+15550432")
        val activity = open(contactIntent(id, "+15550431"))
        val texts = TestHost.rowTexts(list(activity))
        // A row's position in rowTexts need not match its child index in the RecyclerView. So the
        // child is found by searching for the one whose texts contain the row's label.
        val row = list(activity).getChildAt(texts.indexOf("Choose on next call").let { index ->
            (0 until list(activity).childCount).first { TestHost.texts(list(activity).getChildAt(it)).contains(texts[index]) }
        })

        row.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 0 is the ask-every-time choice, as the second round shows, and position 2 is
        // taken here as the second registered SIM.
        dialog.listView.performItemClick(null, 2, 2)
        TestHost.idle()
        // One choice is stored under both of the contact's numbers, not just the one the screen
        // was opened with.
        for (number in listOf("+15550431", "+15550432")) {
            val route = store.find(OutgoingCallRequest(number, number, id)) as RememberedSimRoute.Account
            assertEquals(PhoneAccountIdentity.from(second).fingerprint, route.accountFingerprint)
        }

        row.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        TestHost.idle()
        // The lookup passes null as its second argument and still finds the ask-every-time route
        // through the contact id.
        assertTrue(store.find(OutgoingCallRequest("+15550432", null, id)) is RememberedSimRoute.AskEveryTime)
    }
}
