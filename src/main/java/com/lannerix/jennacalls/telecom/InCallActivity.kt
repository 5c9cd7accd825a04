package com.lannerix.jennacalls.telecom

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.view.View
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lannerix.jennacalls.JennaCallsApplication
import com.lannerix.jennacalls.MainActivity
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.databinding.ActivityInCallBinding
import com.lannerix.jennacalls.ui.AccentThemedActivity

/**
 * Shows and drives the calls that Telecom hands to DialerInCallService, following CallController's
 * state while it is started. It finishes once no call is left.
 */
class InCallActivity : AccentThemedActivity(), CallController.Listener {
    private lateinit var binding: ActivityInCallBinding
    private lateinit var callController: CallController
    private lateinit var proximityController: ProximityController
    private lateinit var swipeAnswerController: SwipeAnswerController
    private val handler = Handler(Looper.getMainLooper())
    // Re-renders the active call's duration once a second.
    private val durationTicker = Runnable { render() }
    private var state: CallController.State? = null
    // An outgoing call opens this screen before Telecom adds it, so an empty first state waits.
    private var awaitingCall = false
    private var hadCall = false
    // The call whose SIM chooser is or was shown, so each waiting call gets one chooser.
    private var accountChooserToken: String? = null

    override val usesDarkAccentPalette: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInCallBinding.inflate(layoutInflater)
        setContentView(binding.root)
        callController = (application as JennaCallsApplication).callController
        proximityController = ProximityController(this)
        swipeAnswerController = SwipeAnswerController(
            handle = binding.swipeAnswerHandle,
            declineHint = binding.swipeDeclineHint,
            answerHint = binding.swipeAnswerHint,
            onAnswer = { act(R.string.answer) { callController.answer(it.token) } },
            onDecline = { act(R.string.decline) { callController.reject(it.token) } },
        )
        bindControls()
        readIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        callController.addListener(this)
    }

    override fun onStop() {
        callController.removeListener(this)
        handler.removeCallbacks(durationTicker)
        proximityController.release()
        super.onStop()
    }

    override fun onCallStateChanged(state: CallController.State) {
        this.state = state
        if (state.calls.isEmpty()) {
            // An outgoing call keeps the layout's starting state until Telecom adds it. Once a
            // call has been shown, or when none is expected, no call left means the screen ends.
            if (hadCall || !awaitingCall) finish()
            return
        }
        hadCall = true
        render()
    }

    private fun readIntent(intent: Intent) {
        awaitingCall = intent.getBooleanExtra(EXTRA_OUTGOING, false)
        // A notification or the call list names the call to show; it becomes the primary call.
        intent.getStringExtra(EXTRA_CALL_TOKEN)?.let(callController::selectCall)
        if (intent.getBooleanExtra(EXTRA_SHOW_DIALPAD, false)) binding.dtmfPanel.isVisible = true
    }

    private fun bindControls() {
        binding.answerButton.setOnClickListener {
            act(R.string.answer) { callController.answer(it.token) }
        }
        binding.declineButton.setOnClickListener {
            act(R.string.decline) { callController.reject(it.token) }
        }
        binding.replyWithMessageButton.setOnClickListener { showQuickReplies() }
        binding.muteButton.setOnClickListener { act(R.string.mute) { callController.toggleMute() } }
        binding.speakerButton.setOnClickListener {
            act(R.string.speaker) { callController.toggleSpeaker() }
        }
        binding.holdButton.setOnClickListener {
            act(R.string.hold) { callController.toggleHold(it.token) }
        }
        binding.keypadButton.setOnClickListener { binding.dtmfPanel.isVisible = true }
        binding.hideKeypadButton.setOnClickListener { binding.dtmfPanel.isVisible = false }
        binding.addCallButton.setOnClickListener { addCall() }
        binding.mergeButton.setOnClickListener {
            binding.callControlStatus.isVisible = false
            if (!callController.mergeCalls()) showMessage(R.string.merge_calls_unavailable)
        }
        binding.swapButton.setOnClickListener { act(R.string.swap) { callController.swapCalls() } }
        binding.endCallButton.setOnClickListener {
            act(R.string.end_call) { callController.disconnect(it.token) }
        }
        // Backspace only edits the digits shown; tones already sent stay sent.
        binding.dtmfBackspaceButton.setOnClickListener {
            binding.dtmfDigits.text = binding.dtmfDigits.text.dropLast(1)
        }
        bindDtmfKeys()
    }

    private fun bindDtmfKeys() {
        bindDtmfKey(binding.dtmf1, '1')
        bindDtmfKey(binding.dtmf2, '2')
        bindDtmfKey(binding.dtmf3, '3')
        bindDtmfKey(binding.dtmf4, '4')
        bindDtmfKey(binding.dtmf5, '5')
        bindDtmfKey(binding.dtmf6, '6')
        bindDtmfKey(binding.dtmf7, '7')
        bindDtmfKey(binding.dtmf8, '8')
        bindDtmfKey(binding.dtmf9, '9')
        bindDtmfKey(binding.dtmf0, '0')
        bindDtmfKey(binding.dtmfStar, '*')
        bindDtmfKey(binding.dtmfHash, '#')
    }

    private fun bindDtmfKey(view: View, digit: Char) {
        view.setOnClickListener { playDtmf(digit) }
    }

    private fun render() {
        val state = state ?: return
        val call = state.primaryCall ?: return
        val ringing = call.isRinging()
        // A call waiting for a SIM is neither ringing nor ongoing: only End call and the chooser.
        val ongoing = !ringing && call.state != Call.STATE_SELECT_PHONE_ACCOUNT
        val swipe = CallAnswerMethodPreferences.get(this) == CallAnswerMethod.SWIPE

        binding.callerName.text =
            call.displayName ?: call.number ?: getString(R.string.unknown_number)
        binding.callState.text = stateLabel(call)
        binding.callRoute.text = call.simLabel?.let { getString(R.string.calling_via, it) }
        binding.callRoute.isVisible = call.simLabel != null
        val secondCall = state.secondaryCall
        binding.secondCallCard.isVisible = secondCall != null
        if (secondCall != null) {
            binding.secondCallLabel.text = getString(
                R.string.second_call,
                secondCall.displayName ?: secondCall.number ?: getString(R.string.unknown_number),
                stateLabel(secondCall),
            )
        }

        // A ringing call is answered with buttons or by swiping, as the settings choose.
        binding.incomingControls.isVisible = ringing && !swipe
        binding.incomingSwipeControls.isVisible = ringing && swipe
        binding.incomingReplyControls.isVisible = ringing
        if (!ringing) swipeAnswerController.reset()
        binding.ongoingControls.isVisible = ongoing
        binding.endCallButton.isVisible = !ringing
        // Tones can only go to an ongoing call, so the keypad closes with it.
        if (!ongoing) binding.dtmfPanel.isVisible = false

        // Activated marks a control that is on; its description names what a tap does next.
        binding.muteButton.isEnabled = call.canMute
        binding.muteButton.isActivated = state.isMuted
        binding.muteButton.contentDescription =
            getString(if (state.isMuted) R.string.unmute else R.string.mute)
        val onSpeaker = state.audioRoute == CallController.AudioRoute.SPEAKER
        // The speaker control hides together with its label.
        (binding.speakerButton.parent as View).isVisible = state.isSpeakerAvailable
        binding.speakerButton.isActivated = onSpeaker
        binding.speakerButton.contentDescription =
            getString(if (onSpeaker) R.string.turn_off_speaker else R.string.speaker)
        // A held call can always be resumed, even when it cannot be held again.
        val holding = call.state == Call.STATE_HOLDING
        binding.holdButton.isEnabled = call.canHold || holding
        binding.holdButton.isActivated = holding
        binding.holdButton.contentDescription =
            getString(if (holding) R.string.resume else R.string.hold)
        binding.addCallButton.isVisible = state.canAddCall
        binding.mergeButton.isVisible = state.canMerge
        binding.swapButton.isVisible = state.canSwap

        // The screen turns off near the ear only while an active call plays through the earpiece.
        proximityController.setEnabled(
            call.state == Call.STATE_ACTIVE &&
                state.audioRoute == CallController.AudioRoute.EARPIECE,
        )
        // An active call re-renders every second, so its duration counts up.
        handler.removeCallbacks(durationTicker)
        if (call.state == Call.STATE_ACTIVE) handler.postDelayed(durationTicker, TICK_MILLIS)
        if (call.state == Call.STATE_SELECT_PHONE_ACCOUNT) showAccountChooser(call)
    }

    private fun stateLabel(call: CallController.CallInfo): String = when {
        call.isRinging() -> getString(R.string.ringing)
        call.state == Call.STATE_ACTIVE -> duration(call.connectTimeMillis)
        else -> getString(
            when (call.state) {
                Call.STATE_DIALING -> R.string.dialing
                Call.STATE_CONNECTING, Call.STATE_SELECT_PHONE_ACCOUNT -> R.string.connecting
                Call.STATE_HOLDING -> R.string.on_hold
                Call.STATE_DISCONNECTING -> R.string.ending
                Call.STATE_DISCONNECTED -> R.string.call_ended
                else -> R.string.starting_call
            },
        )
    }

    private fun duration(connectTimeMillis: Long): String {
        // A call that has not reported its connect time yet shows 00:00.
        val seconds = if (connectTimeMillis > 0) {
            ((System.currentTimeMillis() - connectTimeMillis) / 1000).coerceAtLeast(0)
        } else {
            0L
        }
        val hours = seconds / 3600
        return if (hours > 0) {
            getString(R.string.call_duration_hours, hours, seconds % 3600 / 60, seconds % 60)
        } else {
            getString(R.string.call_duration_minutes, seconds / 60, seconds % 60)
        }
    }

    /**
     * Runs one control on the primary call and says so in callControlStatus when it could not act.
     */
    private fun act(@StringRes control: Int, action: (CallController.CallInfo) -> Boolean) {
        binding.callControlStatus.isVisible = false
        val call = state?.primaryCall
        if (call == null || !action(call)) showStatus(control)
    }

    private fun showStatus(@StringRes control: Int) {
        binding.callControlStatus.text = getString(R.string.status, getString(control))
        binding.callControlStatus.isVisible = true
    }

    private fun showMessage(@StringRes message: Int) {
        binding.callControlStatus.setText(message)
        binding.callControlStatus.isVisible = true
    }

    private fun showQuickReplies() {
        val call = state?.primaryCall
        // Replies need a ringing call that allows them and at least one canned response.
        if (call == null || !call.canRespondViaText || call.cannedTextResponses.isEmpty()) {
            showMessage(R.string.quick_reply_unavailable)
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.decline_and_reply)
            .setItems(call.cannedTextResponses.toTypedArray()) { _, which ->
                val message = call.cannedTextResponses[which]
                if (!callController.rejectWithMessage(call.token, message)) {
                    showMessage(R.string.quick_reply_unavailable)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun addCall() {
        val call = state?.primaryCall
        // The current call is put on hold first; the dialer then places the new call.
        if (
            call == null ||
            state?.canAddCall != true ||
            !callController.prepareForAdditionalCall(call.token)
        ) {
            showMessage(R.string.add_call_unavailable)
            return
        }
        startActivity(Intent(this, MainActivity::class.java).setAction(Intent.ACTION_DIAL))
    }

    private fun playDtmf(digit: Char) {
        val call = state?.primaryCall ?: return
        if (!callController.playDtmfTone(call.token, digit)) {
            showStatus(R.string.keypad)
            return
        }
        // A tap is a short tone: it stops at once, and the digit is shown once sent.
        callController.stopDtmfTone(call.token)
        binding.dtmfDigits.append(digit.toString())
    }

    private fun showAccountChooser(call: CallController.CallInfo) {
        // One chooser per waiting call.
        if (accountChooserToken == call.token) return
        accountChooserToken = call.token
        val accounts = try {
            PhoneAccountRepository(this).getCallingAccounts()
        } catch (_: SecurityException) {
            showMessage(R.string.call_permission_denied)
            return
        }
        // Backing out of the chooser leaves no way to pick a SIM, so it ends the call.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.choose_sim)
            .setItems(accounts.map { it.label }.toTypedArray()) { _, which ->
                callController.selectPhoneAccount(call.token, accounts[which].handle)
            }
            .setOnCancelListener { callController.disconnect(call.token) }
            .show()
    }

    /**
     * Simulated ringing counts only on R and later, as in CallController.
     */
    private fun CallController.CallInfo.isRinging(): Boolean = state == Call.STATE_RINGING ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && state == Call.STATE_SIMULATED_RINGING)

    companion object {
        private const val EXTRA_CALL_TOKEN = "com.lannerix.jennacalls.extra.CALL_TOKEN"
        private const val EXTRA_SHOW_DIALPAD = "com.lannerix.jennacalls.extra.SHOW_DIALPAD"
        private const val EXTRA_OUTGOING = "com.lannerix.jennacalls.extra.OUTGOING"
        private const val TICK_MILLIS = 1000L

        fun createIntent(context: Context, callToken: String, showDialpad: Boolean): Intent =
            Intent(context, InCallActivity::class.java)
                .putExtra(EXTRA_CALL_TOKEN, callToken)
                .putExtra(EXTRA_SHOW_DIALPAD, showDialpad)

        fun createOutgoingCallIntent(context: Context): Intent =
            Intent(context, InCallActivity::class.java).putExtra(EXTRA_OUTGOING, true)
    }
}
