/*
 * Keeps one foreground notification in step with the call controller's state while the in-call
 * service is attached. start creates the channels and subscribes. attachService and detachService
 * decide which service holds the foreground slot. Each state change picks one call and builds an
 * incoming or ongoing CallStyle notification for it, always posted under the same notification ID.
 * The isForeground, displayedCallToken and displayedCallWasRinging fields remember what is on
 * screen, so a newly ringing call alerts again while updates to the same call do not.
 */
package com.lannerix.jennacalls.telecom

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.telecom.Call
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import com.lannerix.jennacalls.R

class CallNotificationManager(
    context: Context,
    private val callController: CallController
) : CallController.Listener {

    private val applicationContext = context.applicationContext
    /**
     * Non-null only between attachService and detachService; state changes that arrive while it is
     * null are ignored.
     */
    private var inCallService: DialerInCallService? = null
    /**
     * True from startForeground until stopForeground, so the service is only ever stopped after it
     * actually went foreground.
     */
    private var isForeground = false
    /**
     * The token and ringing flag of the last posted call; both are cleared when the notification
     * is removed and compared in postForegroundNotification.
     */
    private var displayedCallToken: String? = null
    private var displayedCallWasRinging = false

    /**
     * Must run before any notification is posted so that both channels exist.
     */
    fun start() {
        createNotificationChannels()
        callController.addListener(this)
    }

    fun attachService(service: DialerInCallService) {
        inCallService = service
        // Posts for the current state right away, because a call may already exist when the
        // service binds.
        onCallStateChanged(callController.state())
    }

    fun detachService(service: DialerInCallService) {
        // A detach from a service other than the attached one is ignored, so it cannot remove the
        // current service's notification.
        if (inCallService !== service) {
            return
        }

        stopForeground(service)
        inCallService = null
    }

    override fun onCallStateChanged(state: CallController.State) {
        val service = inCallService ?: return
        val call = notificationCall(state)

        // When no call is worth showing, for example when every call is disconnected, the
        // foreground notification is dropped.
        if (call == null) {
            stopForeground(service)
            return
        }

        val notification = if (isRinging(call.state)) {
            createIncomingCallNotification(call)
        } else {
            createOngoingCallNotification(call)
        }

        postForegroundNotification(service, call, notification)
    }

    private fun createIncomingCallNotification(call: CallController.CallInfo): Notification {
        val person = createPerson(call)
        val answerIntent = createActionPendingIntent(call.token, CallActionReceiver.ACTION_ANSWER)
        val rejectIntent = createActionPendingIntent(call.token, CallActionReceiver.ACTION_REJECT)
        val fullScreenIntent = createOpenCallPendingIntent(call.token)

        // Maximum priority plus the full-screen intent lets the system open InCallActivity for a
        // ringing call; the same activity intent also serves as the tap target.
        return baseBuilder(call, INCOMING_CHANNEL_ID)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setFullScreenIntent(fullScreenIntent, true)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    person,
                    rejectIntent,
                    answerIntent
                )
            )
            .build()
    }

    private fun createOngoingCallNotification(call: CallController.CallInfo): Notification {
        val person = createPerson(call)
        val endIntent = createActionPendingIntent(call.token, CallActionReceiver.ACTION_END)

        return baseBuilder(call, ONGOING_CHANNEL_ID)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(person, endIntent))
            .apply {
                // Needs a positive connect time to count from, so dialing and held calls, and
                // active calls without a recorded time, get no chronometer.
                if (call.state == Call.STATE_ACTIVE && call.connectTimeMillis > 0) {
                    setWhen(call.connectTimeMillis)
                    setUsesChronometer(true)
                }
            }
            .build()
    }

    private fun baseBuilder(
        call: CallController.CallInfo,
        channelId: String
    ): NotificationCompat.Builder {
        // These settings are shared by both styles. setOnlyAlertOnce stops repeated posts under
        // one ID from alerting again, which is why postForegroundNotification removes the
        // notification before posting a new ringing call.
        return NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(R.drawable.ic_phone)
            .setContentTitle(callLabel(call))
            .setContentText(callStateLabel(call.state))
            .setContentIntent(createOpenCallPendingIntent(call.token))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
    }

    private fun createPerson(call: CallController.CallInfo): Person {
        return Person.Builder()
            .setName(callLabel(call))
            .setKey(call.token)
            .setImportant(true)
            .build()
    }

    /**
     * The request code comes from the token plus "open", and FLAG_UPDATE_CURRENT refreshes the
     * extras when the same call is posted again.
     */
    private fun createOpenCallPendingIntent(callToken: String): PendingIntent {
        val openCallIntent = InCallActivity.createIntent(applicationContext, callToken, false)
        return PendingIntent.getActivity(
            applicationContext,
            pendingIntentRequestCode(callToken, OPEN_CALL_SEGMENT),
            openCallIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun createActionPendingIntent(
        callToken: String,
        action: String
    ): PendingIntent {
        // Any action other than answer or reject is treated as end.
        val actionSegment = when (action) {
            CallActionReceiver.ACTION_ANSWER -> ANSWER_SEGMENT
            CallActionReceiver.ACTION_REJECT -> REJECT_SEGMENT
            else -> END_SEGMENT
        }
        // PendingIntent matching ignores extras, so this data URI is what makes each call and
        // action pair a distinct intent. For example, token abc with answer gives the path
        // abc/answer, so one call's buttons never carry another call's token.
        val data = Uri.Builder()
            .scheme(INTENT_SCHEME)
            .authority(ACTION_AUTHORITY)
            .appendPath(callToken)
            .appendPath(actionSegment)
            .build()
        val intent = Intent(applicationContext, CallActionReceiver::class.java)
            .setAction(action)
            .setData(data)
            .putExtra(CallActionReceiver.EXTRA_CALL_TOKEN, callToken)

        return PendingIntent.getBroadcast(
            applicationContext,
            pendingIntentRequestCode(callToken, actionSegment),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Both channels have sound and vibration turned off, so posting a notification never makes
     * noise on its own.
     */
    private fun createNotificationChannels() {
        val incomingChannel = NotificationChannel(
            INCOMING_CHANNEL_ID,
            applicationContext.getString(R.string.incoming_calls_channel),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = applicationContext.getString(R.string.incoming_calls_channel_description)
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(false)
        }
        val ongoingChannel = NotificationChannel(
            ONGOING_CHANNEL_ID,
            applicationContext.getString(R.string.ongoing_calls_channel),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = applicationContext.getString(R.string.ongoing_calls_channel_description)
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(false)
        }

        applicationContext.getSystemService(NotificationManager::class.java)
            .createNotificationChannels(listOf(incomingChannel, ongoingChannel))
    }

    /**
     * A ringing call comes first, then the primary call if it is not disconnected, then the first
     * call that is not disconnected. For example, with an active primary call and a second call
     * ringing, the ringing call is shown.
     */
    private fun notificationCall(state: CallController.State): CallController.CallInfo? {
        return state.calls.firstOrNull { isRinging(it.state) }
            ?: state.primaryCall?.takeIf { shouldShowNotification(it.state) }
            ?: state.calls.firstOrNull { shouldShowNotification(it.state) }
    }

    private fun shouldShowNotification(state: Int): Boolean {
        return state != Call.STATE_DISCONNECTED
    }

    /**
     * Does nothing when not in the foreground, so repeated empty states or a detach after stopping
     * are harmless. Clearing the remembered call makes the next ringing call count as new.
     */
    private fun stopForeground(service: DialerInCallService) {
        if (!isForeground) {
            return
        }

        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
        isForeground = false
        displayedCallToken = null
        displayedCallWasRinging = false
    }

    /**
     * Uses a non-blank display name first, then a non-blank number, then the unknown-number
     * string.
     */
    private fun callLabel(call: CallController.CallInfo): String {
        return call.displayName?.takeIf { it.isNotBlank() }
            ?: call.number?.takeIf { it.isNotBlank() }
            ?: applicationContext.getString(R.string.unknown_number)
    }

    private fun callStateLabel(state: Int): String {
        // isRinging is checked first so that simulated ringing also gets the ringing label; any
        // state not listed falls through to the starting label.
        val resourceId = when {
            isRinging(state) -> R.string.ringing
            state == Call.STATE_DIALING -> R.string.dialing
            state == Call.STATE_HOLDING -> R.string.on_hold
            state == Call.STATE_ACTIVE -> R.string.active_call
            state == Call.STATE_CONNECTING || state == Call.STATE_SELECT_PHONE_ACCOUNT -> {
                R.string.connecting
            }
            state == Call.STATE_DISCONNECTED -> R.string.call_ended
            state == Call.STATE_DISCONNECTING -> R.string.ending
            else -> R.string.starting_call
        }

        return applicationContext.getString(resourceId)
    }

    /**
     * STATE_SIMULATED_RINGING only exists from Android R, so older versions check STATE_RINGING
     * alone.
     */
    private fun isRinging(state: Int): Boolean {
        return state == Call.STATE_RINGING ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                state == Call.STATE_SIMULATED_RINGING)
    }

    private fun postForegroundNotification(
        service: DialerInCallService,
        call: CallController.CallInfo,
        notification: Notification
    ) {
        val isRinging = isRinging(call.state)
        // A ringing call is new if the last post was not ringing or was for a different call. For
        // example, with an active call shown and a second call ringing, this is true, so the old
        // notification is removed and the new one can alert despite setOnlyAlertOnce.
        val startsNewRingingCall = isRinging &&
            (!displayedCallWasRinging || displayedCallToken != call.token)

        if (isForeground && startsNewRingingCall) {
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
            isForeground = false
        }

        // Uses the same NOTIFICATION_ID every time, so a repeated post replaces the notification
        // already shown.
        ServiceCompat.startForeground(
            service,
            NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        )
        isForeground = true
        displayedCallToken = call.token
        displayedCallWasRinging = isRinging
    }

    /**
     * The request code is the hash of the token and segment joined by a colon, so each call and
     * button pair asks for its own PendingIntent slot.
     */
    private fun pendingIntentRequestCode(callToken: String, actionSegment: String): Int {
        return "$callToken:$actionSegment".hashCode()
    }

    private companion object {
        const val INCOMING_CHANNEL_ID = "incoming_calls"
        const val ONGOING_CHANNEL_ID = "ongoing_calls"
        const val NOTIFICATION_ID = 1
        const val INTENT_SCHEME = "hijenna"
        const val ACTION_AUTHORITY = "call-action"
        const val OPEN_CALL_SEGMENT = "open"
        const val ANSWER_SEGMENT = "answer"
        const val REJECT_SEGMENT = "reject"
        const val END_SEGMENT = "end"
    }
}
