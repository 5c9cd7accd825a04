/*
 * Robolectric tests of the main screen's tabs over fake contacts and call-log providers. They
 * cover recents grouped by day with search, permission panels, the contacts list and its filter,
 * keypad entry, matches and calls, dial intents, and analytics for tab switches. The helpers open
 * a tab by clicking its navigation item, fetch the primary navigation fragment's list, or type
 * into its search field, and each idles afterwards. Loads that finish later are awaited with
 * waitUntil on adapter counts or row texts.
 */
package com.lannerix.jennacalls

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.content.Intent
import android.net.Uri
import android.provider.CallLog.Calls
import android.telecom.TelecomManager
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.lannerix.jennacalls.testing.FakeProviders
import com.lannerix.jennacalls.testing.TestHost
import com.lannerix.jennacalls.testing.TestHost.app
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    private val contacts = FakeProviders.contacts()
    private val callLog = FakeProviders.callLog()

    private fun MainActivity.open(item: Int) {
        // Idling after the click lets the tab switch complete before callers read
        // primaryNavigationFragment.
        findViewById<View>(item).performClick()
        TestHost.idle()
    }

    private fun MainActivity.list(): RecyclerView {
        val fragment = supportFragmentManager.primaryNavigationFragment!!
        return fragment.requireView().findViewById(R.id.recycler_view)
    }

    private fun MainActivity.search(text: String) {
        supportFragmentManager.primaryNavigationFragment!!.requireView()
            .findViewById<EditText>(R.id.search_input).setText(text)
        TestHost.idle()
    }

    @Test
    fun recentsGroupsCallsByDayAndFilters() {
        TestHost.grant(READ_CALL_LOG)
        // Noon today is used so that subtracting two days of milliseconds still lands on the day
        // two days ago, even across a one-hour clock shift.
        val today = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val twoDaysAgo = LocalDate.now().minusDays(2)
        callLog.addCall("+15550101", Calls.INCOMING_TYPE, today, name = "Ann")
        callLog.addCall("+15550102", Calls.OUTGOING_TYPE, today - 2 * 86_400_000L, name = "Bob")
        val activity = TestHost.startMain().get()
        activity.open(R.id.navigation_recents)
        val list = activity.list()
        // Four rows are expected: a header and a call for today, then a header and a call for two
        // days ago.
        TestHost.waitUntil("recents") { list.adapter!!.itemCount == 4 }

        val texts = TestHost.rowTexts(list)
        // rowTexts flattens every row. Ann's row supplies the texts at indexes 1 to 3, which puts
        // the second header at index 4.
        assertEquals("Today", texts[0])
        assertEquals("Ann", texts[1])
        val month = java.time.format.DateTimeFormatter.ofPattern("MMM").format(twoDaysAgo)
        // The expected header is the day with its ordinal suffix and the short month. The year is
        // added only when two days ago falls in an earlier year, as in the first days of January.
        val year = if (twoDaysAgo.year == LocalDate.now().year) "" else " ${twoDaysAgo.year}"
        assertEquals("${twoDaysAgo.dayOfMonth}${suffix(twoDaysAgo.dayOfMonth)} $month$year", texts[4])
        assertEquals("Bob", texts[5])
        activity.search("bob")
        // After filtering, two rows remain: a header and Bob's call.
        TestHost.waitUntil("filter") { list.adapter!!.itemCount == 2 }
        assertTrue(TestHost.rowTexts(list).contains("Bob"))
        assertEquals("Recents", activity.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbar).title)
    }

    private fun suffix(day: Int) = when {
        // Days 11 to 13 take "th" even though they end in 1 to 3: 11th and 13th, but 21st.
        day in 11..13 -> "th"
        day % 10 == 1 -> "st"
        day % 10 == 2 -> "nd"
        day % 10 == 3 -> "rd"
        else -> "th"
    }

    @Test
    fun recentsAndContactsShowTheirPermissionPanels() {
        val activity = TestHost.startMain().get()
        // No permission is granted in this test, so both tabs must show the permission panel and
        // hide their content.
        for (tab in listOf(R.id.navigation_recents, R.id.navigation_contacts)) {
            activity.open(tab)
            val view = activity.supportFragmentManager.primaryNavigationFragment!!.requireView()
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.permission_panel).visibility)
            assertEquals(View.GONE, view.findViewById<View>(R.id.content).visibility)
        }
    }

    @Test
    fun contactsListOneRowPerContactAndFilter() {
        TestHost.grant(READ_CONTACTS)
        contacts.addContact("Ann", "+15550201", "+15550202")
        contacts.addContact("Bob", "+15550203")
        val activity = TestHost.startMain().get()
        activity.open(R.id.navigation_contacts)
        val list = activity.list()
        TestHost.waitUntil("contacts") { list.adapter!!.itemCount == 2 }

        // Each contact gets one row showing its first number, so Ann's second number is absent
        // here.
        assertEquals(listOf("Ann", "+15550201", "Call", "Bob", "+15550203", "Call"), TestHost.rowTexts(list))
        activity.search("0202")
        // Searching digits of Ann's second number switches her row to show that number.
        TestHost.waitUntil("filter") { TestHost.rowTexts(list) == listOf("Ann", "+15550202", "Call") }
    }

    @Test
    fun theKeypadBuildsTheNumberAndOffersMatches() {
        TestHost.grant(READ_CONTACTS, READ_CALL_LOG)
        contacts.addContact("Ann", "+15550301")
        callLog.addCall("5550399", Calls.INCOMING_TYPE, System.currentTimeMillis())
        val activity = TestHost.startMain().get()
        activity.open(R.id.navigation_keypad)
        val view = activity.supportFragmentManager.primaryNavigationFragment!!.requireView()
        val input = view.findViewById<EditText>(R.id.number_input)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.toolbar).visibility)

        // Long-pressing 0 enters "+", so the keys that follow produce "+55509".
        view.findViewById<View>(R.id.key_0).performLongClick()
        listOf(R.id.key_5, R.id.key_5, R.id.key_5, R.id.key_0, R.id.key_9).forEach { view.findViewById<View>(it).performClick() }
        assertEquals("+55509", input.text.toString())
        view.findViewById<View>(R.id.backspace_button).performClick()
        assertEquals("+5550", input.text.toString())
        val matches = view.findViewById<RecyclerView>(R.id.matches_recycler_view)
        // The contact, the call-log number and an add-to-contacts action must all appear among the
        // matches for "+5550".
        TestHost.waitUntil("matches") { TestHost.rowTexts(matches).containsAll(listOf("Ann", "5550399")) }
        assertTrue(TestHost.rowTexts(matches).contains("Add to contacts"))

        // Long-pressing backspace clears the whole input.
        view.findViewById<View>(R.id.backspace_button).performLongClick()
        assertEquals("", input.text.toString())
        listOf(R.id.key_star, R.id.key_hash, R.id.key_0, R.id.key_6, R.id.key_hash).forEach { view.findViewById<View>(it).performClick() }
        assertEquals("*#06#", input.text.toString())
        // For a service code, only a call action is expected; the asserts below confirm that
        // add-to-contacts and messaging are not offered.
        TestHost.waitUntil("service code actions") { TestHost.rowTexts(matches).contains("Call *#06#") }
        val actions = TestHost.rowTexts(matches)
        assertFalse(actions.contains("Add to contacts"))
        assertFalse(actions.contains("Message *#06#"))
    }

    @Test
    fun theKeypadCallButtonPlacesTheTypedNumber() {
        // Both permissions are granted so the call button reaches TelecomManager, whose shadow
        // records each placed call.
        TestHost.grant(CALL_PHONE, READ_PHONE_STATE)
        val activity = TestHost.startMain().get()
        activity.open(R.id.navigation_keypad)
        val view = activity.supportFragmentManager.primaryNavigationFragment!!.requireView()
        listOf(R.id.key_1, R.id.key_2, R.id.key_3).forEach { view.findViewById<View>(it).performClick() }
        view.findViewById<View>(R.id.call_button).performClick()
        TestHost.idle()

        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        // single() also fails if more than one call was placed.
        assertEquals(Uri.parse("tel:123"), telecom.allOutgoingCalls.single().address)
    }

    @Test
    fun aDialIntentOpensTheKeypadWithTheNumber() {
        val activity = TestHost.startMain(
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:123"), app, MainActivity::class.java),
        ).get()

        // The keypad fragment must be visible and show the number without its tel: scheme.
        val keypad = activity.supportFragmentManager.findFragmentByTag("keypad")!!
        assertTrue(keypad.isVisible)
        assertEquals("123", keypad.requireView().findViewById<EditText>(R.id.number_input).text.toString())
    }

    @Test
    fun switchingTabsLogsTheDestination() {
        val activity = TestHost.startMain().get()
        activity.open(R.id.navigation_contacts)
        activity.open(R.id.navigation_recents)

        // Only the last two events are checked, so events logged at startup do not affect the
        // result.
        val events = FirebaseAnalytics.getInstance(app).loggedEvents.takeLast(2)
        assertEquals(listOf("navigation_destination_viewed"), events.map { it.name }.distinct())
        assertEquals(listOf("contacts", "recents"), events.map { it.parameters["destination"] })
    }
}
