/*
 * Robolectric tests of placing a call from MainActivity. SIMs are registered with the shadow
 * TelecomManager, the activity starts with the chosen permissions, and a request goes through
 * requestOutgoingCall. The tests then read the placed calls, the account chooser dialog and
 * RememberedSimRouteStore. Every step that posts work is followed by TestHost.idle, so a dialog or
 * a placed call exists before it is checked.
 */
package com.lannerix.jennacalls.telecom

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_PHONE_NUMBERS
import android.Manifest.permission.READ_PHONE_STATE
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.lannerix.jennacalls.MainActivity
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.home.CallingActivity
import com.lannerix.jennacalls.testing.TestHost
import com.lannerix.jennacalls.testing.TestHost.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OutgoingCallsTest {
    /**
     * Built on the same application as the app, so routes that the activity stores are the ones
     * read here.
     */
    private val store = RememberedSimRouteStore(app)
    private val ann = OutgoingCallRequest("+15550501", "+15550501", 7L)

    /**
     * Grants all three phone permissions by default; a test passes fewer to see the permission
     * request.
     */
    private fun main(vararg permissions: String = arrayOf(CALL_PHONE, READ_PHONE_STATE, READ_PHONE_NUMBERS)): MainActivity {
        TestHost.grant(*permissions)
        return TestHost.startMain().get()
    }

    private fun MainActivity.call(request: OutgoingCallRequest) {
        requestOutgoingCall(request)
        TestHost.idle()
    }

    /**
     * Clicks the row at index in the latest dialog's list; row 1 picks the second SIM registered,
     * as the check after chooseAccount(1) shows.
     */
    private fun chooseAccount(index: Int) {
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(chooser.isShowing)
        chooser.listView.performItemClick(null, index, index.toLong())
        TestHost.idle()
    }

    /**
     * Throws when no call was placed, so it is only used where a placement is expected.
     */
    private fun lastPlacedAccount(): PhoneAccountHandle? =
        TestHost.placedCalls().last().extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE)

    @Test
    fun oneSimPlacesTheCallOnItAndOpensTheInCallScreen() {
        val sim = TestHost.registerSim("1", "Work")
        val activity = main()
        activity.call(ann)

        assertEquals(sim, lastPlacedAccount())
        assertEquals(InCallActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun twoSimsWithoutADefaultShowTheChooser() {
        TestHost.registerSim("1", "Work")
        val home = TestHost.registerSim("2", "Home")
        val activity = main()
        activity.call(ann)
        assertTrue(TestHost.placedCalls().isEmpty())

        chooseAccount(1)
        assertEquals(home, lastPlacedAccount())
    }

    @Test
    fun aRememberedChoiceIsUsedForTheNextCallToTheContact() {
        store.setEnabled(true)
        TestHost.registerSim("1", "Work")
        val home = TestHost.registerSim("2", "Home")
        val activity = main()
        activity.call(ann)
        chooseAccount(1)

        // Clears the dialog record, so a null below shows that no chooser opened for the second
        // call.
        ShadowDialog.reset()
        // The same contact with the number written with spaces still finds the remembered account.
        activity.call(ann.copy(number = "+1 555 0501"))
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(2, TestHost.placedCalls().size)
        assertEquals(home, lastPlacedAccount())
    }

    @Test
    fun aRememberedAccountThatIsGoneBringsTheChooserBackAndIsDropped() {
        store.setEnabled(true)
        TestHost.registerSim("1", "Work")
        TestHost.registerSim("2", "Home")
        // Remembers an account id that no registered SIM has.
        store.remember(ann, PhoneAccountIdentity("com.android.phone", "TelephonyConnectionService", "removed"))
        val activity = main()
        activity.call(ann)

        assertTrue(TestHost.placedCalls().isEmpty())
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
        // The stale route is already gone while the chooser is open, before any account is picked.
        assertNull(store.find(ann))
    }

    @Test
    fun anEmergencyNumberIsNotRemembered() {
        store.setEnabled(true)
        TestHost.registerSim("1", "Work")
        TestHost.registerSim("2", "Home")
        val activity = main()
        activity.call(OutgoingCallRequest("911"))
        chooseAccount(0)

        assertEquals(1, TestHost.placedCalls().size)
        assertNull(store.find(OutgoingCallRequest("911")))
    }

    @Test
    fun refusedPermissionsPlaceNothingAndSaySo() {
        val activity = main(READ_PHONE_NUMBERS)
        activity.call(ann)
        val request = shadowOf(activity).lastRequestedPermission
        // Only the two missing permissions are requested, in this order.
        assertEquals(listOf(CALL_PHONE, READ_PHONE_STATE), request.requestedPermissions.toList())

        // -1 is PackageManager.PERMISSION_DENIED, once for each permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1, -1))
        TestHost.idle()
        assertTrue(TestHost.placedCalls().isEmpty())
        assertEquals(app.getString(R.string.call_permission_denied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theCallingSwitchStoresTheSettingAndClearsRoutesWhenTurnedOff() {
        TestHost.grant(READ_PHONE_STATE, READ_PHONE_NUMBERS)
        val activity = Robolectric.buildActivity(CallingActivity::class.java).setup().get()
        val setting = activity.findViewById<View>(R.id.remember_sim_setting)

        setting.performClick()
        assertTrue(store.isEnabled())
        store.remember(ann, PhoneAccountIdentity("com.android.phone", "TelephonyConnectionService", "1"))

        // Turning the switch off and on again must not bring back the route stored earlier, so
        // switching off deletes routes rather than hiding them.
        setting.performClick()
        assertFalse(store.isEnabled())
        store.setEnabled(true)
        assertNull(store.find(ann))
    }
}
