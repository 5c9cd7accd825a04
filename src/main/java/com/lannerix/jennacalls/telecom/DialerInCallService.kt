/*
 * Connects the platform's InCallService callbacks to the application's shared CallController, its
 * call notification manager and an incoming-call overlay. onCreate attaches the service to the
 * controller and to notifications, then starts the overlay, and onDestroy undoes these steps in
 * reverse. Call additions and removals, audio route, endpoint and mute events go to the
 * controller. A bring-to-foreground request opens InCallActivity for the primary call.
 */
package com.lannerix.jennacalls.telecom

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.InCallService

import com.lannerix.jennacalls.JennaCallsApplication

class DialerInCallService : InCallService() {
    private lateinit var callController: CallController
    private lateinit var incomingCallOverlayController: IncomingCallOverlayController

    override fun onCreate() {
        super.onCreate()
        val app = application as JennaCallsApplication
        callController = app.callController
        // callController must be assigned before it is passed to the overlay below, since reading
        // an unset lateinit property throws.
        callController.attachService(this)
        app.callNotificationManager.attachService(this)
        incomingCallOverlayController = IncomingCallOverlayController(
            this,
            callController,
            app.contactMetadataCache
        ).also { overlay -> overlay.start() }
    }

    override fun onDestroy() {
        val app = application as JennaCallsApplication
        // Teardown mirrors onCreate in reverse order, and super.onDestroy runs last.
        incomingCallOverlayController.stop()
        app.callNotificationManager.detachService(this)
        callController.detachService(this)
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        incomingCallOverlayController.onConfigurationChanged()
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        callController.addCall(call)
    }

    override fun onCallRemoved(call: Call) {
        // The controller drops the call before the superclass handles removal, the reverse of
        // onCallAdded, where super runs first.
        callController.removeCall(call)
        super.onCallRemoved(call)
    }

    override fun onCallAudioStateChanged(audioState: CallAudioState) {
        super.onCallAudioStateChanged(audioState)
        // From API 34 the platform reports routing through the CallEndpoint callbacks below, so
        // the older CallAudioState is forwarded only on earlier releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            callController.onLegacyAudioStateChanged(audioState)
        }
    }

    override fun onCallEndpointChanged(callEndpoint: CallEndpoint) {
        super.onCallEndpointChanged(callEndpoint)
        callController.onCurrentEndpointChanged(callEndpoint)
    }

    override fun onAvailableCallEndpointsChanged(availableEndpoints: MutableList<CallEndpoint>) {
        super.onAvailableCallEndpointsChanged(availableEndpoints)
        callController.onAvailableEndpointsChanged(availableEndpoints)
    }

    override fun onMuteStateChanged(isMuted: Boolean) {
        super.onMuteStateChanged(isMuted)
        callController.onMuteStateChanged(isMuted)
    }

    override fun onBringToForeground(showDialpad: Boolean) {
        super.onBringToForeground(showDialpad)
        // With no primary call there is nothing to show, so the request is ignored.
        val token = callController.state().primaryCall?.token ?: return
        // A service has no task of its own, so NEW_TASK is required to start an activity from it.
        startActivity(
            InCallActivity.createIntent(this, token, showDialpad)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
