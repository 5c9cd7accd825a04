/*
 * Robolectric tests for the call alerts raised as FakeTelecom adds and updates calls. They cover
 * the incoming and ongoing notifications, read as notification id 1 from the shadow
 * NotificationManager. They also cover the ringing overlay, read as the views held by the shadow
 * WindowManager, and the main screen's banner for missing alert permissions. Each notification
 * action is sent as its PendingIntent, and the test then checks the command FakeTelecom recorded.
 */
package com.lannerix.jennacalls.telecom

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CONTACTS
import android.app.Notification
import android.app.NotificationManager
import android.telecom.Call
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.testing.FakeProviders
import com.lannerix.jennacalls.testing.FakeTelecom
import com.lannerix.jennacalls.testing.TestHost
import com.lannerix.jennacalls.testing.TestHost.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class CallAlertsTest {
    private val telecom = FakeTelecom()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * The incoming and ongoing notifications are both read under id 1.
     */
    private fun notification(): Notification? = notifications.getNotification(1)

    /**
     * Finds the single action with this title and fires its PendingIntent. Idling lets the
     * receiver reach telecom before `last()` is read.
     */
    private fun Notification.send(action: String) {
        actions.single { it.title.toString() == action }.actionIntent.send()
        TestHost.idle()
    }

    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    @Test
    fun aRingingCallPostsTheIncomingNotificationWhoseActionsReachTelecom() {
        telecom.add("ring", Call.STATE_RINGING)
        val incoming = notification()!!

        assertEquals("incoming_calls", incoming.channelId)
        // A full-screen intent is what lets a ringing call open its screen over the lock screen.
        assertNotNull(incoming.fullScreenIntent)
        assertEquals(listOf("Decline", "Answer"), incoming.actions.map { it.title.toString() })
        // Both actions come from the same notification object, so answering does not stop the
        // decline action from being sent.
        incoming.send("Answer")
        assertEquals("answerCall(ring,0)", telecom.last())
        incoming.send("Decline")
        assertEquals("rejectCallWithReason(ring,1)", telecom.last())
    }

    @Test
    fun anActiveCallShowsTheOngoingNotificationUntilItIsRemoved() {
        telecom.add("active", Call.STATE_ACTIVE)
        val ongoing = notification()!!

        assertEquals("ongoing_calls", ongoing.channelId)
        // The ongoing notification has exactly one action, and sending it disconnects the call.
        ongoing.actions.single().actionIntent.send()
        TestHost.idle()
        assertEquals("disconnectCall(active)", telecom.last())
        // The disconnected call takes its notification away.
        telecom.update("active", Call.STATE_DISCONNECTED)
        assertNull(notification())
    }

    @Test
    fun aRingingCallGetsTheOverlayWhenAllowedNamedFromContactsUntilClosedOrAnswered() {
        // Through the app's own manager, which would otherwise clear a cache set here when it starts late.
        TestHost.grant(READ_CONTACTS)
        FakeProviders.contacts().addContact("Ann", "+15550701")
        // The refresh is asynchronous, so the test waits until the cache knows the number before
        // any call rings.
        app.contactMetadataCacheManager.refreshIfNeeded()
        TestHost.waitUntil("contact cache") { app.contactMetadataCache.find("+15550701", null) != null }
        // No overlay permission yet, so a ringing call must add no window. That call is ended
        // before the next one.
        telecom.add("denied", Call.STATE_RINGING, number = "+15550701")
        assertTrue(overlays().isEmpty())
        telecom.update("denied", Call.STATE_DISCONNECTED)

        ShadowSettings.setCanDrawOverlays(true)
        telecom.add("ring", Call.STATE_RINGING, number = "+15550701")
        val overlay = overlays().single()
        // The overlay takes the caller's name from the contact cache filled above.
        assertEquals("Ann", overlay.findViewById<TextView>(R.id.contact_name).text.toString())
        overlay.findViewById<View>(R.id.close_button).performClick()
        assertTrue(overlays().isEmpty())

        // An unknown number still gets the overlay. Answering the call, which makes it active,
        // removes it.
        telecom.add("second", Call.STATE_RINGING, number = "+15550702")
        assertEquals(1, overlays().size)
        telecom.update("second", Call.STATE_ACTIVE)
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun theBannerNamesTheNotificationPermissionFirstThenTheOverlay() {
        // With nothing granted, the banner names the notification permission first, and its button
        // requests only that one.
        val activity = TestHost.startMain().get()
        val title = activity.findViewById<TextView>(R.id.call_alert_title)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.call_alert_card).visibility)
        assertEquals(app.getString(R.string.notification_permission_title), title.text.toString())
        activity.findViewById<View>(R.id.fix_call_alerts_button).performClick()
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        TestHost.grant(POST_NOTIFICATIONS)
        val request = shadowOf(activity).lastRequestedPermission
        // The request result is delivered by hand. 0 is PackageManager.PERMISSION_GRANTED, after
        // which the banner moves on to the overlay permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        TestHost.idle()
        assertEquals(app.getString(R.string.overlay_permission_title), title.text.toString())
    }
}
