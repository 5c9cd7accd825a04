/*
 * Keeps at most one overlay window over other apps, for the first ringing call the user has not
 * closed. It is driven by call-state updates from CallController once start() registers it as a
 * listener. Each update prunes the closed tokens, looks for a ringing call, and then either keeps
 * the view, replaces it when the call changes, or removes it when nothing rings or the overlay
 * permission is missing. binding and shownCall are set and cleared together, and removeOverlay is
 * the only place that detaches the view.
 */
package com.lannerix.jennacalls.telecom

import android.app.Service
import android.graphics.PixelFormat
import android.provider.Settings
import android.telecom.Call
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.Toast
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.contacts.ContactMetadataCache
import com.lannerix.jennacalls.databinding.OverlayIncomingAiHandoffBinding
import com.lannerix.jennacalls.ui.avatar.ContactAvatarSeedFactory

/**
 * While a call rings and the app may draw overlays, shows the caller and the Jenna AI hand-off
 * over other apps. Closing it hides it for that call only.
 */
class IncomingCallOverlayController(
    private val service: Service,
    private val callController: CallController,
    private val contactMetadataCache: ContactMetadataCache,
) : CallController.Listener {
    private val windowManager = service.getSystemService(WindowManager::class.java)
    private var binding: OverlayIncomingAiHandoffBinding? = null
    private var shownCall: CallController.CallInfo? = null
    /**
     * Tokens of calls the user dismissed. They are pruned on each state update to calls that are
     * still listed, so the set cannot grow past the current call list.
     */
    private val closedTokens = mutableSetOf<String>()

    fun start() {
        callController.addListener(this)
    }

    fun stop() {
        callController.removeListener(this)
        // Removing the listener first means no later state update can add the view again after it
        // is removed.
        removeOverlay()
    }

    /** Lays the overlay out again with the new configuration. */
    fun onConfigurationChanged() {
        // The call is captured before removeOverlay clears shownCall, so the same call is shown
        // again with the new configuration.
        val call = shownCall ?: return
        removeOverlay()
        showOverlay(call)
    }

    override fun onCallStateChanged(state: CallController.State) {
        closedTokens.retainAll(state.calls.map { it.token }.toSet())
        val ringingCall = state.calls.firstOrNull {
            (it.state == Call.STATE_RINGING || it.state == Call.STATE_SIMULATED_RINGING) && it.token !in closedTokens
        }
        // The permission is checked on every update, so revoking it while a call rings removes the
        // overlay on the next state change.
        if (ringingCall == null || !Settings.canDrawOverlays(service)) {
            removeOverlay()
            return
        }
        // When the same call is already shown, returning here avoids tearing the view down and
        // inflating it again on every update.
        if (shownCall?.token == ringingCall.token) return
        removeOverlay()
        showOverlay(ringingCall)
    }

    private fun showOverlay(call: CallController.CallInfo) {
        val context = ContextThemeWrapper(service, R.style.Theme_JennaCalls)
        val overlay = OverlayIncomingAiHandoffBinding.inflate(LayoutInflater.from(context))
        val contact = call.number?.let { contactMetadataCache.find(it, null) }
        // The name falls back in order: contact name, then the call's display name, then the raw
        // number, then a placeholder string.
        overlay.contactName.text = contact?.displayName ?: call.displayName ?: call.number
            ?: context.getString(R.string.unknown_number)
        overlay.contactPhoto.showPhoto(
            contact?.photoUri,
            ContactAvatarSeedFactory.forContactId(contact?.contactId)
                ?: ContactAvatarSeedFactory.forPhoneNumber(call.number),
        )
        overlay.jennaAiButton.setOnClickListener {
            Toast.makeText(context, R.string.jenna_ai_test_toast, Toast.LENGTH_SHORT).show()
        }
        overlay.closeButton.setOnClickListener {
            // Remembering the token stops later updates from showing this call again while it
            // keeps ringing.
            closedTokens += call.token
            removeOverlay()
        }
        // The window is full width and content height, pinned to the top. FLAG_NOT_FOCUSABLE
        // leaves key input with the app underneath.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP
            title = context.getString(R.string.incoming_ai_overlay_window_title)
        }
        windowManager.addView(overlay.root, params)
        // These fields are set only after addView returns, so a throwing addView leaves nothing
        // recorded as shown.
        binding = overlay
        shownCall = call
    }

    private fun removeOverlay() {
        // With no binding this only clears the fields, so it can be called repeatedly.
        binding?.let { windowManager.removeView(it.root) }
        binding = null
        shownCall = null
    }
}
