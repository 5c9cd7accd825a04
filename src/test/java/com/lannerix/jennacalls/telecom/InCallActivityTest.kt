/*
 * Robolectric tests for InCallActivity, with calls seeded into FakeTelecom and each command the
 * screen sends recorded as a string. The `open` helper reads the primary call's token from the
 * app's call controller, so a call must be added before it is called. `click` idles after every
 * press so the resulting command is recorded before the test reads `last()`. The tests cover
 * ringing and swipe answering, active-call controls, two calls with swap and merge, text replies,
 * the SIM chooser, the outgoing start state and finishing when the last call ends.
 */
package com.lannerix.jennacalls.telecom

import android.Manifest.permission.READ_PHONE_STATE
import android.os.SystemClock
import android.telecom.Call
import android.telecom.PhoneAccountHandle
import android.telecom.Call.Details.CAPABILITY_HOLD
import android.telecom.Call.Details.CAPABILITY_MUTE
import android.telecom.Call.Details.CAPABILITY_RESPOND_VIA_TEXT
import android.telecom.Call.Details.CAPABILITY_SUPPORT_HOLD
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.testing.FakeTelecom
import com.lannerix.jennacalls.testing.TestHost
import com.lannerix.jennacalls.testing.TestHost.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InCallActivityTest {
    private val telecom = FakeTelecom()

    private fun open(): InCallActivity {
        // The `!!` requires a call to have been added first. The token ties the screen to that
        // call.
        val token = app.callController.state().primaryCall!!.token
        return Robolectric.buildActivity(InCallActivity::class.java, InCallActivity.createIntent(app, token, false))
            .setup().get().also { TestHost.idle() }
    }

    private fun InCallActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        TestHost.idle()
    }

    private fun InCallActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun aRingingCallShowsTheCallerAndItsButtonsReachTelecom() {
        // The call has no contact, so the caller line shows the raw number.
        telecom.add("ring", Call.STATE_RINGING, number = "+15550611")
        val activity = open()

        assertEquals("+15550611", activity.findViewById<TextView>(R.id.caller_name).text.toString())
        assertEquals("Ringing", activity.findViewById<TextView>(R.id.call_state).text.toString())
        assertTrue(activity.visible(R.id.answer_button) && activity.visible(R.id.decline_button))
        activity.click(R.id.answer_button)
        assertEquals("answerCall(ring,0)", telecom.last())
        activity.click(R.id.decline_button)
        assertEquals("rejectCallWithReason(ring,1)", telecom.last())
    }

    @Test
    fun inSwipeModeTheHandleAnswersAndDeclines() {
        // The answer style is set before the call and the screen exist, so the screen builds the
        // swipe controls in place of the buttons.
        CallAnswerMethodPreferences.set(app, CallAnswerMethod.SWIPE)
        telecom.add("ring", Call.STATE_RINGING)
        val activity = open()
        assertTrue(activity.visible(R.id.incoming_swipe_controls))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.incoming_controls).visibility)
        val handle = activity.findViewById<View>(R.id.swipe_answer_handle)

        // Sends a down event and an up event 50 ms apart at the same height, with no move events
        // in between. The distance is far larger than the handle's reach. A positive distance
        // answers and a negative one declines.
        fun swipe(distance: Float) {
            val time = SystemClock.uptimeMillis()
            handle.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 500f, 10f, 0))
            handle.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 500f + distance, 10f, 0))
            TestHost.idle()
        }
        swipe(2000f)
        assertEquals("answerCall(ring,0)", telecom.last())
        swipe(-2000f)
        assertEquals("rejectCallWithReason(ring,1)", telecom.last())
    }

    @Test
    fun anActiveCallsControlsReachTelecom() {
        // The call declares mute and hold support, and the fake offers both an earpiece and a
        // speaker, so these controls have something to act on.
        telecom.add("active", Call.STATE_ACTIVE, capabilities = CAPABILITY_MUTE or CAPABILITY_HOLD or CAPABILITY_SUPPORT_HOLD)
        telecom.earpieceAndSpeaker()
        val activity = open()
        assertTrue(activity.visible(R.id.ongoing_controls) && activity.visible(R.id.add_call_button))

        activity.click(R.id.speaker_button)
        // Speaker sends an endpoint change whose description starts with the speaker endpoint's
        // name. The full command list is the failure message.
        assertTrue(telecom.commands.toString(), telecom.last().startsWith("requestCallEndpointChange([CallEndpoint Name: Speaker"))
        activity.click(R.id.mute_button)
        assertEquals("mute(true)", telecom.last())
        activity.click(R.id.hold_button)
        assertEquals("holdCall(active)", telecom.last())
        activity.click(R.id.keypad_button)
        activity.click(R.id.dtmf_5)
        // One key press plays the tone and then stops it, and the digit is added to the on-screen
        // string.
        assertEquals(listOf("playDtmfTone(active,5)", "stopDtmfTone(active)"), telecom.commands.takeLast(2))
        assertEquals("5", activity.findViewById<TextView>(R.id.dtmf_digits).text.toString())
        activity.click(R.id.end_call_button)
        assertEquals("disconnectCall(active)", telecom.last())
    }

    @Test
    fun twoCallsShowTheSecondCardAndSwapAndMergeReachTelecom() {
        // The held call can be held and unheld, and the active call can be conferenced with it.
        // That gives swap and merge something to act on.
        telecom.add("first", Call.STATE_HOLDING, number = "+15550621", capabilities = CAPABILITY_HOLD)
        telecom.add("second", Call.STATE_ACTIVE, number = "+15550622", conferenceableWith = listOf("first"))
        val activity = open()

        assertTrue(activity.visible(R.id.second_call_card))
        // With two calls, the add-call button is hidden in favour of the second-call card.
        assertFalse(activity.visible(R.id.add_call_button))
        // The card labels the held call with its number and state.
        assertEquals("+15550621 · On hold", activity.findViewById<TextView>(R.id.second_call_label).text.toString())
        activity.click(R.id.swap_button)
        assertEquals("unholdCall(first)", telecom.last())
        activity.click(R.id.merge_button)
        // Merge conferences the active call with the held one, active call first.
        assertEquals("conference(second,first)", telecom.last())
    }

    @Test
    fun swapUnholdsAHeldConferenceNotItsChild() {
        // The held child is added before its conference, yet swap must act on the conference.
        telecom.add("child", Call.STATE_HOLDING, parent = "conference")
        telecom.add("conference", Call.STATE_HOLDING)
        telecom.add("active", Call.STATE_ACTIVE)

        open().click(R.id.swap_button)
        assertEquals("unholdCall(conference)", telecom.last())
    }

    @Test
    fun replyWithAMessageRejectsWithIt() {
        telecom.add("ring", Call.STATE_RINGING, capabilities = CAPABILITY_RESPOND_VIA_TEXT, cannedResponses = listOf("Busy now", "Later"))
        val activity = open()

        activity.click(R.id.reply_with_message_button)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        TestHost.idle()
        assertEquals("rejectCall(ring,true,Later)", telecom.last())
    }

    /** Opens the screen on a call waiting for one of two SIMs; returns the second SIM. */
    private fun openSimChooser(): PhoneAccountHandle {
        TestHost.grant(READ_PHONE_STATE)
        TestHost.registerSim("1", "Work")
        val home = TestHost.registerSim("2", "Home")
        // A call in this state makes the screen open the SIM chooser dialog.
        telecom.add("dial", Call.STATE_SELECT_PHONE_ACCOUNT)
        open()
        return home
    }

    @Test
    fun aCallWaitingForAnAccountIsPlacedOnTheChosenOne() {
        val home = openSimChooser()

        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        TestHost.idle()
        assertEquals("phoneAccountSelected(dial,$home,false)", telecom.last())
    }

    @Test
    fun backingOutOfTheSimChooserEndsTheWaitingCall() {
        openSimChooser()

        // Cancelling the chooser without a pick disconnects the waiting call.
        ShadowDialog.getLatestDialog().cancel()
        TestHost.idle()
        assertEquals("disconnectCall(dial)", telecom.last())
    }

    @Test
    fun anOutgoingCallShowsOnlyThatItIsStartingUntilTelecomAddsIt() {
        // The outgoing intent carries no call token. The screen shows only the starting state,
        // with no answer, mute or end controls, until telecom adds a dialing call.
        val activity = Robolectric.buildActivity(InCallActivity::class.java, InCallActivity.createOutgoingCallIntent(app))
            .setup().get()

        assertEquals("Starting call", activity.findViewById<TextView>(R.id.call_state).text.toString())
        assertTrue(listOf(R.id.answer_button, R.id.mute_button, R.id.end_call_button).none { activity.findViewById<View>(it).isShown })
        telecom.add("out", Call.STATE_DIALING)
        assertTrue(activity.findViewById<View>(R.id.end_call_button).isShown)
    }

    @Test
    fun theScreenFinishesWhenTheLastCallIsRemoved() {
        telecom.add("active", Call.STATE_ACTIVE)
        val activity = open()

        // Disconnecting the only call finishes the screen.
        telecom.update("active", Call.STATE_DISCONNECTED)
        assertTrue(activity.isFinishing)
    }
}
