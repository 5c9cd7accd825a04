/*
 * Tracks the calls an in-call service hands over, wraps each one in a token-keyed record with its
 * own Telecom callback, and turns them, together with the latest mute and audio-route data, into
 * an immutable State snapshot pushed to listeners. Every Telecom callback, add, remove, selection
 * change or audio update ends in publishState, which rebuilds the snapshot from the two call maps
 * and the selected token. User actions take a token, look the call up, check its current state and
 * then call the matching Telecom method. They return false when the call is unknown or its state
 * does not allow the action. Speaker toggling uses CallEndpoint objects on API 34 and later, and
 * the CallAudioState route mask below that. attachService must run before mute or speaker toggles
 * can act, and detachService from the same service clears everything.
 */
package com.lannerix.jennacalls.telecom

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.OutcomeReceiver
import android.os.ParcelUuid
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log
import androidx.annotation.RequiresApi
import com.lannerix.jennacalls.R
import java.util.IdentityHashMap
import java.util.UUID

class CallController(context: Context) {

    /**
     * Read-only copy of one top-level call as listeners see it; state is the Telecom state
     * constant read through callState, and cannedTextResponses stays empty unless the call can
     * currently be answered by text.
     */
    data class CallInfo(
        val token: String,
        val displayName: String?,
        val number: String?,
        val simLabel: String?,
        val state: Int,
        val direction: Int,
        val connectTimeMillis: Long,
        val canMute: Boolean,
        val canHold: Boolean,
        val canRespondViaText: Boolean,
        val cannedTextResponses: List<String>,
    )

    /**
     * One route value fed by both the legacy CallAudioState route and the API 34 endpoint type;
     * anything unmapped becomes UNKNOWN.
     */
    enum class AudioRoute {
        UNKNOWN,
        EARPIECE,
        SPEAKER,
        WIRED_HEADSET,
        BLUETOOTH,
        STREAMING,
    }

    /**
     * Rebuilt from scratch on each publishState; calls holds only top-level calls, so conference
     * children are not listed on their own.
     */
    data class State(
        val calls: List<CallInfo>,
        val primaryCall: CallInfo?,
        val secondaryCall: CallInfo?,
        val isMuted: Boolean,
        val audioRoute: AudioRoute,
        val isSpeakerAvailable: Boolean,
        val canAddCall: Boolean,
        val canMerge: Boolean,
        val canSwap: Boolean,
    )

    /**
     * Receives the current snapshot on registration and again after every publishState,
     * synchronously on the thread that published.
     */
    interface Listener {
        fun onCallStateChanged(state: State)
    }

    /**
     * Binds a random token to one Telecom Call and owns the callback registered for it; being an
     * inner class lets the callback write selectedCallToken and call publishState on the
     * controller.
     */
    private inner class ManagedCall(
        val token: String,
        val call: Call,
    ) {
        /**
         * Starts from the responses the call already has; onCannedTextResponsesLoaded replaces the
         * list when Telecom delivers them later.
         */
        var cannedTextResponses: List<String> =
            copyCannedTextResponses(call.cannedTextResponses)
        val callback = object : Call.Callback() {
            // A call moving into a focusable state takes the selection, so the latest such change
            // wins; a selected call that disconnects releases it, and choosePrimaryCall then picks
            // again by priority.
            override fun onStateChanged(call: Call, state: Int) {
                if (shouldFocusCall(state)) {
                    selectedCallToken = token
                } else if (state == Call.STATE_DISCONNECTED && selectedCallToken == token) {
                    selectedCallToken = null
                }
                publishState()
            }

            // These callbacks store nothing; they only trigger a rebuild, because details,
            // conference options, children and parent all feed buildState.
            override fun onDetailsChanged(call: Call, details: Call.Details) {
                publishState()
            }

            override fun onConferenceableCallsChanged(call: Call, conferenceableCalls: MutableList<Call>) {
                publishState()
            }

            override fun onChildrenChanged(call: Call, children: MutableList<Call>) {
                publishState()
            }

            override fun onParentChanged(call: Call, parent: Call?) {
                publishState()
            }

            override fun onCannedTextResponsesLoaded(call: Call, cannedTextResponses: MutableList<String>) {
                this@ManagedCall.cannedTextResponses =
                    copyCannedTextResponses(cannedTextResponses)
                publishState()
            }
        }

        /**
         * Re-reads the call's current list; addCall runs it after registering the callback, so the
         * copy reflects the call at that point.
         */
        fun refreshCannedTextResponses() {
            cannedTextResponses = copyCannedTextResponses(call.cannedTextResponses)
        }
    }

    /**
     * Two distinct managed top-level calls, where the first lists the second among its
     * conferenceable calls.
     */
    private data class ConferencePair(
        val firstCall: ManagedCall,
        val secondCall: ManagedCall,
    )

    /**
     * Only the application context is kept, so the controller does not hold on to the context it
     * was given.
     */
    private val applicationContext = context.applicationContext
    /**
     * Telecom callbacks are registered on this main-looper handler, so every ManagedCall callback
     * runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Insertion-ordered set; a listener added twice is still notified once per publish.
     */
    private val listeners = linkedSetOf<Listener>()
    /**
     * Insertion order sets the order of State.calls and decides ties in priority and in the
     * first-match searches.
     */
    private val callsByToken = linkedMapOf<String, ManagedCall>()
    /**
     * Keyed by identity rather than equals, so Call objects taken from parent and conferenceable
     * lists match only the exact instance passed to addCall.
     */
    private val callsByObject = IdentityHashMap<Call, ManagedCall>()
    private var inCallService: DialerInCallService? = null
    /**
     * May point to a removed or non-top-level call; choosePrimaryCall then falls back to priority
     * and overwrites it.
     */
    private var selectedCallToken: String? = null
    private var isMuted = false
    private var audioRoute = AudioRoute.UNKNOWN
    private var isSpeakerAvailable = false
    /**
     * Bit mask of supported routes from the last CallAudioState; 0 means none are known, so the
     * legacy toggle finds no route to switch to.
     */
    private var legacySupportedRoutes = 0
    /**
     * Last non-speaker route seen, used to return there when leaving speaker.
     */
    private var previousLegacyRoute = CallAudioState.ROUTE_EARPIECE
    /**
     * Identifier of the last non-speaker endpoint, playing the same role on API 34 and later.
     */
    private var previousEndpointIdentifier: ParcelUuid? = null
    private var currentEndpoint: CallEndpoint? = null
    private var availableEndpoints: List<CallEndpoint> = emptyList()
    /**
     * Must stay declared after every field buildState reads, since property initialisers run in
     * order and earlier placement would read uninitialised maps; the first snapshot has no calls
     * and no primary call.
     */
    private var currentState = buildState()

    /**
     * Sends the current snapshot at once, so a new listener does not wait for the next change.
     */
    fun addListener(listener: Listener) {
        listeners.add(listener)
        listener.onCallStateChanged(currentState)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun state(): State = currentState

    fun selectCall(token: String): Boolean {
        if (!callsByToken.containsKey(token)) {
            return false
        }

        selectedCallToken = token
        publishState()
        return true
    }

    /**
     * A later attach replaces the earlier service; mute and speaker toggles return false until one
     * is attached.
     */
    internal fun attachService(service: DialerInCallService) {
        inCallService = service
    }

    /**
     * A detach from any service other than the attached one is ignored, so a stale service going
     * away cannot wipe the calls held for a newer one.
     */
    internal fun detachService(service: DialerInCallService) {
        if (inCallService !== service) {
            return
        }

        inCallService = null
        clearManagedCalls()
    }

    /**
     * Unregisters each callback before dropping the maps, resets mute and route data to their
     * defaults, then publishes an empty snapshot.
     */
    private fun clearManagedCalls() {
        callsByToken.values.forEach { managedCall ->
            managedCall.call.unregisterCallback(managedCall.callback)
        }
        callsByToken.clear()
        callsByObject.clear()
        selectedCallToken = null
        isMuted = false
        audioRoute = AudioRoute.UNKNOWN
        isSpeakerAvailable = false
        legacySupportedRoutes = 0
        previousLegacyRoute = CallAudioState.ROUTE_EARPIECE

        // Endpoint fields are only touched on API 34 and later, matching the only place they are
        // set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            currentEndpoint = null
            availableEndpoints = emptyList()
        }
        previousEndpointIdentifier = null
        publishState()
    }

    /**
     * Repeat adds of the same Call instance return the existing token without registering a second
     * callback.
     */
    internal fun addCall(call: Call): String {
        callsByObject[call]?.let { return it.token }

        val managedCall = ManagedCall(UUID.randomUUID().toString(), call)
        callsByObject[call] = managedCall
        callsByToken[managedCall.token] = managedCall
        call.registerCallback(managedCall.callback, mainHandler)
        managedCall.refreshCannedTextResponses()

        // A new call is selected when nothing is selected or it is already in a focusable state;
        // for example, a second ringing call takes the selection from an active one.
        if (selectedCallToken == null || shouldFocusCall(call.callState())) {
            selectedCallToken = managedCall.token
        }

        publishState()
        return managedCall.token
    }

    /**
     * Unknown calls are ignored; clearing the selection lets choosePrimaryCall pick by priority on
     * the publish below.
     */
    internal fun removeCall(call: Call) {
        val managedCall = callsByObject.remove(call) ?: return
        call.unregisterCallback(managedCall.callback)
        callsByToken.remove(managedCall.token)

        if (selectedCallToken == managedCall.token) {
            selectedCallToken = null
        }

        publishState()
    }

    /**
     * Answers audio-only and only while ringing, including simulated ringing on API 30 and later;
     * listeners learn of the new state through the call callback, not here.
     */
    fun answer(token: String): Boolean {
        val managedCall = callsByToken[token] ?: return false
        if (!managedCall.call.callState().isRinging) {
            return false
        }

        managedCall.call.answer(VideoProfile.STATE_AUDIO_ONLY)
        return true
    }

    /**
     * API 30 and later reject with the declined reason code; older versions reject without a text
     * message.
     */
    fun reject(token: String): Boolean {
        val managedCall = callsByToken[token] ?: return false
        if (!managedCall.call.callState().isRinging) {
            return false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            managedCall.call.reject(Call.REJECT_REASON_DECLINED)
        } else {
            rejectLegacy(managedCall.call)
        }
        return true
    }

    /**
     * canRespondViaText also requires a ringing call with a visible tel number, so the message is
     * sent only in that case.
     */
    fun rejectWithMessage(token: String, message: String): Boolean {
        val managedCall = callsByToken[token] ?: return false
        if (message.isBlank() || !canRespondViaText(managedCall.call)) {
            return false
        }

        managedCall.call.reject(true, message)
        return true
    }

    /**
     * Returns false once the call is already ending, so a repeated request does not disconnect
     * twice.
     */
    fun disconnect(token: String): Boolean {
        val managedCall = callsByToken[token] ?: return false
        val state = managedCall.call.callState()
        if (state == Call.STATE_DISCONNECTED || state == Call.STATE_DISCONNECTING) {
            return false
        }

        managedCall.call.disconnect()
        return true
    }

    /**
     * Passes the chosen account only while the call waits for one; false asks Telecom not to store
     * it as the default.
     */
    fun selectPhoneAccount(token: String, accountHandle: PhoneAccountHandle): Boolean {
        val managedCall = callsByToken[token] ?: return false
        if (managedCall.call.callState() != Call.STATE_SELECT_PHONE_ACCOUNT) {
            return false
        }

        managedCall.call.phoneAccountSelected(accountHandle, false)
        return true
    }

    /**
     * Needs at least one managed call; isMuted is not flipped here and only changes through
     * onMuteStateChanged, onLegacyAudioStateChanged or a reset.
     */
    fun toggleMute(): Boolean {
        val service = inCallService ?: return false
        if (callsByToken.isEmpty()) {
            return false
        }

        service.setMuted(!isMuted)
        return true
    }

    /**
     * Uses the endpoint API on API 34 and later and the route-mask API below it.
     */
    fun toggleSpeaker(): Boolean {
        val service = inCallService ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            toggleSpeakerModern(service)
        } else {
            toggleSpeakerLegacy(service)
        }
    }

    /**
     * A holding call is always unheld; an active call is held only when it advertises hold
     * capability, and any other state returns false.
     */
    fun toggleHold(token: String): Boolean {
        val managedCall = callsByToken[token] ?: return false
        val state = managedCall.call.callState()

        return if (state == Call.STATE_HOLDING) {
            managedCall.call.unhold()
            true
        } else if (state == Call.STATE_ACTIVE && managedCall.call.details.can(Call.Details.CAPABILITY_HOLD)) {
            managedCall.call.hold()
            true
        } else {
            false
        }
    }

    /**
     * Allowed only when the given call is the sole top-level call; an active call is put on hold
     * first, while a holding one is ready as it is.
     */
    fun prepareForAdditionalCall(token: String): Boolean {
        val managedCall = callsByToken[token] ?: return false
        val topLevelCalls = topLevelManagedCalls()
        if (topLevelCalls.size != 1 || topLevelCalls.first() !== managedCall) {
            return false
        }

        return when (managedCall.call.callState()) {
            Call.STATE_HOLDING -> true
            Call.STATE_ACTIVE -> {
                if (!managedCall.call.details.can(Call.Details.CAPABILITY_HOLD)) {
                    false
                } else {
                    managedCall.call.hold()
                    true
                }
            }
            else -> false
        }
    }

    /**
     * A conference that can merge further takes precedence over joining two separate calls; the
     * selection moves to the conference or to the first call of the pair.
     */
    fun mergeCalls(): Boolean {
        findMergeableConference()?.let { conference ->
            conference.call.mergeConference()
            selectedCallToken = conference.token
            return true
        }

        val pair = findConferencePair() ?: return false
        pair.firstCall.call.conference(pair.secondCall.call)
        selectedCallToken = pair.firstCall.token
        return true
    }

    fun swapCalls(): Boolean {
        // Only the first holding top-level call is unheld; the active call is not put on hold here.
        val holdingCall = topLevelManagedCalls().firstOrNull {
            it.call.callState() == Call.STATE_HOLDING
        } ?: return false

        // Nothing is published here; the new selection reaches listeners when the unhold shows up
        // through the call's state callback.
        holdingCall.call.unhold()
        selectedCallToken = holdingCall.token
        return true
    }

    /**
     * Tones are only started on an active call; stopDtmfTone has no state check and does nothing
     * for an unknown token.
     */
    fun playDtmfTone(token: String, digit: Char): Boolean {
        val managedCall = callsByToken[token] ?: return false
        if (managedCall.call.callState() != Call.STATE_ACTIVE) {
            return false
        }

        managedCall.call.playDtmfTone(digit)
        return true
    }

    fun stopDtmfTone(token: String) {
        callsByToken[token]?.call?.stopDtmfTone()
    }

    /**
     * If the mask holds the earpiece and speaker bits, speaker counts as available; a speaker
     * route leaves previousLegacyRoute at the earlier non-speaker route.
     */
    internal fun onLegacyAudioStateChanged(callAudioState: CallAudioState) {
        isMuted = callAudioState.isMuted
        legacySupportedRoutes = callAudioState.supportedRouteMask
        audioRoute = legacyAudioRoute(callAudioState.route)
        isSpeakerAvailable =
            (legacySupportedRoutes and CallAudioState.ROUTE_SPEAKER) != 0
        if (callAudioState.route != CallAudioState.ROUTE_SPEAKER) {
            previousLegacyRoute = callAudioState.route
        }
        publishState()
    }

    internal fun onMuteStateChanged(muted: Boolean) {
        isMuted = muted
        publishState()
    }

    /**
     * Only non-speaker endpoints are remembered, so turning speaker off returns to the last other
     * endpoint.
     */
    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    internal fun onCurrentEndpointChanged(endpoint: CallEndpoint) {
        currentEndpoint = endpoint
        audioRoute = modernAudioRoute(endpoint.endpointType)
        if (endpoint.endpointType != CallEndpoint.TYPE_SPEAKER) {
            previousEndpointIdentifier = endpoint.identifier
        }
        publishState()
    }

    /**
     * The list is copied before it is stored, and speaker availability here comes from the
     * endpoint list instead of a route mask.
     */
    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    internal fun onAvailableEndpointsChanged(endpoints: MutableList<CallEndpoint>) {
        availableEndpoints = endpoints.toList()
        isSpeakerAvailable = findEndpoint(CallEndpoint.TYPE_SPEAKER) != null
        publishState()
    }

    /**
     * Listeners are copied first so one may add or remove listeners while being notified without
     * breaking the iteration.
     */
    internal fun publishState() {
        currentState = buildState()
        listeners.toList().forEach { it.onCallStateChanged(currentState) }
    }

    /**
     * The primary call is chosen before the secondary so it can be excluded; canSwap needs one
     * active and one holding top-level call.
     */
    private fun buildState(): State {
        val topLevelCalls = topLevelManagedCalls()
        val calls = topLevelCalls.map(::createCallInfo)
        val primaryCall = choosePrimaryCall(calls)
        val secondaryCall = chooseSecondaryCall(calls, primaryCall)
        return State(
            calls = calls,
            primaryCall = primaryCall,
            secondaryCall = secondaryCall,
            isMuted = isMuted,
            audioRoute = audioRoute,
            isSpeakerAvailable = isSpeakerAvailable,
            canAddCall = canAddCall(calls, primaryCall),
            canMerge = hasMergeAction(),
            canSwap = hasCallInState(calls, Call.STATE_ACTIVE) &&
                hasCallInState(calls, Call.STATE_HOLDING),
        )
    }

    /**
     * A call counts as top-level when it has no parent or its parent is not managed, so a child
     * whose conference was removed still shows.
     */
    private fun topLevelManagedCalls(): List<ManagedCall> {
        return callsByToken.values.filter { it.call.parent == null || !callsByObject.containsKey(it.call.parent) }
    }

    /**
     * Adding a call is offered only with exactly one top-level call that is holding or can be
     * held.
     */
    private fun canAddCall(calls: List<CallInfo>, primaryCall: CallInfo?): Boolean {
        if (calls.size != 1 || primaryCall == null) {
            return false
        }

        return when (primaryCall.state) {
            Call.STATE_HOLDING -> true
            Call.STATE_ACTIVE -> primaryCall.canHold
            else -> false
        }
    }

    private fun hasMergeAction(): Boolean {
        return findMergeableConference() != null || findConferencePair() != null
    }

    /**
     * First top-level call, in map order, advertising merge-conference capability.
     */
    private fun findMergeableConference(): ManagedCall? {
        return topLevelManagedCalls().find { it.call.details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE) }
    }

    /**
     * Returns the first partner from a top-level call's conferenceable list that is a different
     * managed top-level call; calls missing from callsByObject are skipped, and if A lists B the
     * pair is (A, B).
     */
    private fun findConferencePair(): ConferencePair? {
        val topLevelCalls = topLevelManagedCalls()
        topLevelCalls.forEach { firstCall ->
            firstCall.call.conferenceableCalls.forEach { conferenceableCall ->
                val secondCall = callsByObject[conferenceableCall] ?: return@forEach
                if (secondCall !== firstCall && secondCall in topLevelCalls) {
                    return ConferencePair(firstCall, secondCall)
                }
            }
        }

        return null
    }

    /**
     * A selected token that still maps to a top-level call wins; otherwise the lowest callPriority
     * wins, ties going to the earlier call, and that choice is written back, so building state can
     * change the selection.
     */
    private fun choosePrimaryCall(calls: List<CallInfo>): CallInfo? {
        selectedCallToken?.let { token ->
            calls.firstOrNull { it.token == token }?.let { return it }
        }

        val bestCall = calls.minByOrNull { callPriority(it.state) }
        bestCall?.let { selectedCallToken = it.token }
        return bestCall
    }

    /**
     * Next-best call by priority among the rest; null when there are fewer than two calls.
     */
    private fun chooseSecondaryCall(calls: List<CallInfo>, primaryCall: CallInfo?): CallInfo? {
        return calls
            .filterNot { it.token == primaryCall?.token }
            .minByOrNull { callPriority(it.state) }
    }

    /**
     * A call with children shows the conference label instead of a caller name, while its number
     * and SIM label still come from details.
     */
    private fun createCallInfo(managedCall: ManagedCall): CallInfo {
        val details = managedCall.call.details
        val number = visibleNumber(details)
        val canRespondViaText = canRespondViaText(managedCall.call)
        val displayName = when {
            managedCall.call.children.isNotEmpty() -> applicationContext.getString(R.string.conference_call)
            else -> visibleDisplayName(details)
        }

        return CallInfo(
            token = managedCall.token,
            displayName = displayName,
            number = number,
            simLabel = phoneAccountLabel(details),
            state = managedCall.call.callState(),
            direction = details.callDirection,
            connectTimeMillis = details.connectTimeMillis,
            canMute = details.can(Call.Details.CAPABILITY_MUTE),
            canHold = details.can(Call.Details.CAPABILITY_HOLD),
            canRespondViaText = canRespondViaText,
            cannedTextResponses =
                if (canRespondViaText) managedCall.cannedTextResponses else emptyList(),
        )
    }

    /**
     * Text replies need a ringing call with the capability, allowed presentation and a non-blank
     * tel handle, and are refused in emergency callback mode and for network-identified emergency
     * calls.
     */
    private fun canRespondViaText(call: Call): Boolean {
        if (!call.callState().isRinging) {
            return false
        }

        val details = call.details
        return details.can(Call.Details.CAPABILITY_RESPOND_VIA_TEXT) &&
            details.handlePresentation == TelecomManager.PRESENTATION_ALLOWED &&
            details.handle?.scheme == PhoneAccount.SCHEME_TEL &&
            !details.handle?.schemeSpecificPart.isNullOrBlank() &&
            !details.hasProperty(Call.Details.PROPERTY_EMERGENCY_CALLBACK_MODE) &&
            !details.hasProperty(Call.Details.PROPERTY_NETWORK_IDENTIFIED_EMERGENCY_CALL)
    }

    /**
     * Null or empty input gives an empty list, and blank entries are dropped.
     */
    private fun copyCannedTextResponses(responses: List<String>?): List<String> {
        if (responses.isNullOrEmpty()) {
            return emptyList()
        }

        return responses.mapNotNull { response ->
            response.takeIf { it.isNotBlank() }
        }
    }

    /**
     * API 31 and later read the state from details; older versions use the deprecated Call.state.
     */
    private fun Call.callState(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        details.state
    } else {
        state
    }

    /**
     * Simulated ringing is only checked on API 30 and later, where that state exists.
     */
    private val Int.isRinging: Boolean
        get() = this == Call.STATE_RINGING ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && this == Call.STATE_SIMULATED_RINGING)

    /**
     * Holding, disconnecting and disconnected calls never take the selection, either when added or
     * when they change state.
     */
    private fun shouldFocusCall(state: Int): Boolean = state.isRinging ||
        state == Call.STATE_SELECT_PHONE_ACCOUNT ||
        state == Call.STATE_CONNECTING ||
        state == Call.STATE_DIALING ||
        state == Call.STATE_ACTIVE

    /**
     * A contact name, read only on API 30 and later, wins even when the caller name is restricted;
     * the network caller name is used only when its presentation is allowed and it is not blank.
     */
    private fun visibleDisplayName(details: Call.Details): String? {
        val contactName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            details.contactDisplayName
        } else {
            null
        }
        if (!contactName.isNullOrBlank()) {
            return contactName
        }

        if (details.callerDisplayNamePresentation != TelecomManager.PRESENTATION_ALLOWED) {
            return null
        }

        return details.callerDisplayName?.takeIf { it.isNotBlank() }
    }

    /**
     * Gives the handle's scheme-specific part, such as the digits of a tel URI, or null when
     * presentation is not allowed or the part is blank.
     */
    private fun visibleNumber(details: Call.Details): String? {
        if (details.handlePresentation != TelecomManager.PRESENTATION_ALLOWED) {
            return null
        }

        return details.handle?.schemeSpecificPart?.takeIf { it.isNotBlank() }
    }

    /**
     * Every call with an account handle gets the same generic SIM label; null when there is no
     * handle.
     */
    private fun phoneAccountLabel(details: Call.Details): String? {
        if (details.accountHandle == null) {
            return null
        }

        return applicationContext.getString(R.string.sim)
    }

    private fun hasCallInState(calls: List<CallInfo>, expectedState: Int): Boolean = calls.any { it.state == expectedState }

    // Lower values win when choosing the primary and secondary call.
    private fun callPriority(state: Int): Int = when {
        // With a holding call (3) and a ringing call (0) and nothing selected, the ringing call
        // becomes primary and the holding call secondary.
        state.isRinging -> 0
        state == Call.STATE_ACTIVE -> 1
        state == Call.STATE_DIALING -> 2
        state == Call.STATE_SELECT_PHONE_ACCOUNT -> 2
        state == Call.STATE_CONNECTING -> 2
        state == Call.STATE_HOLDING -> 3
        state == Call.STATE_DISCONNECTING -> 4
        state == Call.STATE_DISCONNECTED -> 5
        else -> 6
    }

    @Suppress("DEPRECATION")
    private fun rejectLegacy(call: Call) {
        call.reject(false, null)
    }

    /**
     * Only acts when the mask includes speaker; leaving speaker targets
     * availableLegacyNonSpeakerRoute, whose 0 result means no route and returns false.
     */
    @Suppress("DEPRECATION")
    private fun toggleSpeakerLegacy(service: DialerInCallService): Boolean {
        if (!isSpeakerAvailable) {
            return false
        }

        val route = if (audioRoute == AudioRoute.SPEAKER) {
            availableLegacyNonSpeakerRoute()
        } else {
            CallAudioState.ROUTE_SPEAKER
        }

        if (route == 0) {
            return false
        }

        service.setAudioRoute(route)
        return true
    }

    /**
     * Prefers the remembered route if it is still supported, then earpiece, wired headset and
     * Bluetooth in that order; a mask with only speaker and Bluetooth gives Bluetooth even if
     * earpiece was remembered.
     */
    private fun availableLegacyNonSpeakerRoute(): Int {
        val previousRoute = previousLegacyRoute
        if (
            previousRoute != CallAudioState.ROUTE_SPEAKER &&
            (legacySupportedRoutes and previousRoute) != 0
        ) {
            return previousRoute
        }

        if ((legacySupportedRoutes and CallAudioState.ROUTE_EARPIECE) != 0) {
            return CallAudioState.ROUTE_EARPIECE
        }

        if ((legacySupportedRoutes and CallAudioState.ROUTE_WIRED_HEADSET) != 0) {
            return CallAudioState.ROUTE_WIRED_HEADSET
        }

        if ((legacySupportedRoutes and CallAudioState.ROUTE_BLUETOOTH) != 0) {
            return CallAudioState.ROUTE_BLUETOOTH
        }

        return 0
    }

    /**
     * Returns true once the request is sent; failures are only logged, and audioRoute changes
     * later through onCurrentEndpointChanged.
     */
    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun toggleSpeakerModern(service: DialerInCallService): Boolean {
        val target = if (audioRoute == AudioRoute.SPEAKER) {
            preferredNonSpeakerEndpoint()
        } else {
            findEndpoint(CallEndpoint.TYPE_SPEAKER)
        } ?: return false

        service.requestCallEndpointChange(
            target,
            service.mainExecutor,
            object : OutcomeReceiver<Void, CallEndpointException> {
                override fun onResult(result: Void?) = Unit

                override fun onError(error: CallEndpointException) {
                    Log.e(TAG, "Unable to change the call audio endpoint", error)
                }
            },
        )
        return true
    }

    /**
     * The remembered endpoint is matched by identifier in the current list, so a device no longer
     * listed falls through to the fixed order.
     */
    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun preferredNonSpeakerEndpoint(): CallEndpoint? {
        previousEndpointIdentifier?.let { identifier ->
            availableEndpoints.firstOrNull { it.identifier == identifier }?.let { return it }
        }

        return findEndpoint(CallEndpoint.TYPE_EARPIECE)
            ?: findEndpoint(CallEndpoint.TYPE_WIRED_HEADSET)
            ?: findEndpoint(CallEndpoint.TYPE_BLUETOOTH)
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun findEndpoint(endpointType: Int): CallEndpoint? = availableEndpoints.firstOrNull {
        it.endpointType == endpointType
    }

    /**
     * Route values not listed map to UNKNOWN.
     */
    @Suppress("DEPRECATION")
    private fun legacyAudioRoute(route: Int): AudioRoute = when (route) {
        CallAudioState.ROUTE_EARPIECE -> AudioRoute.EARPIECE
        CallAudioState.ROUTE_SPEAKER -> AudioRoute.SPEAKER
        CallAudioState.ROUTE_WIRED_HEADSET -> AudioRoute.WIRED_HEADSET
        CallAudioState.ROUTE_BLUETOOTH -> AudioRoute.BLUETOOTH
        CallAudioState.ROUTE_STREAMING -> AudioRoute.STREAMING
        else -> AudioRoute.UNKNOWN
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun modernAudioRoute(endpointType: Int): AudioRoute = when (endpointType) {
        CallEndpoint.TYPE_EARPIECE -> AudioRoute.EARPIECE
        CallEndpoint.TYPE_SPEAKER -> AudioRoute.SPEAKER
        CallEndpoint.TYPE_WIRED_HEADSET -> AudioRoute.WIRED_HEADSET
        CallEndpoint.TYPE_BLUETOOTH -> AudioRoute.BLUETOOTH
        CallEndpoint.TYPE_STREAMING -> AudioRoute.STREAMING
        else -> AudioRoute.UNKNOWN
    }

    private companion object {
        const val TAG = "CallController"
    }
}
