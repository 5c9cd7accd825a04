/*
 * Drives DialerInCallService the way the platform does. It binds the service, hands it a proxy
 * in-call adapter, then pushes calls, state changes and audio endpoints through the service's
 * binder. After each step it idles the main looper, so the app has reacted before the test checks.
 * Calls are kept as builders by id, so update can resend a call with only its state changed. Every
 * adapter method the app invokes is recorded as text in commands, and last returns the newest
 * entry.
 */
package com.lannerix.jennacalls.testing

import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.ParcelUuid
import android.telecom.CallEndpoint
import android.telecom.Call
import android.telecom.DisconnectCause
import android.telecom.InCallService
import android.telecom.ParcelableCall
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import com.lannerix.jennacalls.telecom.DialerInCallService
import java.lang.reflect.Proxy
import java.util.UUID
import org.robolectric.Robolectric

/**
 * Telecom's part in tests: drives DialerInCallService through its binder, as the system does, and
 * records the commands that the app sends back through the in-call adapter.
 */
class FakeTelecom {
    val service: DialerInCallService = Robolectric.setupService(DialerInCallService::class.java)
    val commands = mutableListOf<String>()
    private val binder = IInCallService.Stub.asInterface(service.onBind(Intent(InCallService.SERVICE_INTERFACE)))
    private val calls = mutableMapOf<String, ParcelableCall.ParcelableCallBuilder>()

    init {
        // A dynamic proxy implements the adapter. asBinder gets a fresh Binder, and any other
        // method returns null after being recorded as its name and arguments: m called with "1"
        // and 0 becomes "m(1,0)".
        val adapter = Proxy.newProxyInstance(
            IInCallAdapter::class.java.classLoader,
            arrayOf(IInCallAdapter::class.java),
        ) { _, method, args ->
            if (method.name == "asBinder") {
                Binder()
            } else {
                commands += method.name + args.orEmpty().joinToString(",", "(", ")")
                null
            }
        } as IInCallAdapter
        // Set in the constructor, before any call can be added.
        binder.setInCallAdapter(adapter)
        TestHost.idle()
    }

    fun add(
        id: String,
        state: Int,
        number: String = "+15550601",
        capabilities: Int = 0,
        cannedResponses: List<String>? = null,
        account: PhoneAccountHandle? = null,
        conferenceableWith: List<String> = emptyList(),
        parent: String? = null,
    ) {
        // Direction is incoming only for a ringing call and outgoing for every other state.
        val builder = ParcelableCall.ParcelableCallBuilder()
            .setId(id)
            .setState(state)
            .setHandle(Uri.fromParts("tel", number, null))
            .setHandlePresentation(TelecomManager.PRESENTATION_ALLOWED)
            .setCallerDisplayNamePresentation(TelecomManager.PRESENTATION_ALLOWED)
            .setCapabilities(capabilities)
            .setCannedSmsResponses(cannedResponses)
            .setAccountHandle(account)
            .setConferenceableCallIds(conferenceableWith)
            .setChildCallIds(emptyList())
            .setParentCallId(parent)
            .setDisconnectCause(DisconnectCause(DisconnectCause.UNKNOWN))
            .setCallDirection(
                if (state == Call.STATE_RINGING) Call.Details.DIRECTION_INCOMING else Call.Details.DIRECTION_OUTGOING,
            )
        calls[id] = builder
        binder.addCall(builder.createParcelableCall())
        TestHost.idle()
    }

    fun update(id: String, state: Int) {
        // getValue throws for an id that was never added; setState changes the stored builder, so
        // later updates keep this state.
        binder.updateCall(calls.getValue(id).setState(state).createParcelableCall())
        TestHost.idle()
    }

    /** The device's audio endpoints: earpiece (current) and speaker. */
    fun earpieceAndSpeaker() {
        val earpiece = CallEndpoint("Earpiece", CallEndpoint.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID()))
        val speaker = CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID()))
        binder.onAvailableCallEndpointsChanged(listOf(earpiece, speaker))
        // The available list is sent first, then the earpiece as the current endpoint.
        binder.onCallEndpointChanged(earpiece)
        TestHost.idle()
    }

    fun last(): String = commands.last()
}
