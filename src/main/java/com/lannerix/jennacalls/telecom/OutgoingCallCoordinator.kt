/*
 * Takes an outgoing call from a dial request to Telecom. It keeps one pending call, asks for call
 * permissions when needed, picks a calling account through OutgoingAccountSelector or a SIM
 * chooser dialog, places the call and opens the in-call screen. The pending call lives in
 * pendingCallState and carries a generation. Each later step (chooser, chooser click, cancel,
 * placement) checks the generation it started with against the current one. The host activity
 * forwards onSaveInstanceState and calls resumePendingOutgoingCall, and the coordinator must be
 * built before the activity is started, because it registers an activity-result launcher.
 */
package com.lannerix.jennacalls.telecom

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.lannerix.jennacalls.JennaCallsApplication
import com.lannerix.jennacalls.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Owns outgoing-call state that must survive activity recreation. */
class OutgoingCallCoordinator(
    private val activity: AppCompatActivity,
    savedInstanceState: Bundle? = null,
) {
    private val telecomManager = activity.getSystemService(TelecomManager::class.java)
    private val telephonyManager = activity.getSystemService(TelephonyManager::class.java)
    private val phoneAccountRepository = PhoneAccountRepository(activity)
    private val rememberedSimRouteStore = RememberedSimRouteStore(activity)
    private val contactMetadataCache = (activity.application as JennaCallsApplication).contactMetadataCache
    /**
     * Restored from the saved bundle, so a call waiting on a permission dialog or chooser survives
     * activity recreation.
     */
    private val pendingCallState = restorePendingCallState(savedInstanceState)
    /**
     * registerForActivityResult must run before the activity reaches STARTED, which is why it is a
     * property set at construction.
     */
    private val callPermissionsLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        onCallPermissionsResult()
    }
    private var accountChooser: AlertDialog? = null
    /**
     * Generation of the pending call that the open chooser belongs to. continueOutgoingCall uses
     * it to avoid opening a second chooser for the same call.
     */
    private var accountChooserGeneration: Long? = null
    /**
     * Stops a second permission request while one is already showing. A newer request just
     * replaces the pending call, and that call is continued when the result arrives.
     */
    private var permissionRequestInFlight = false

    init {
        // The chooser's window belongs to this activity; a recreated activity shows its own.
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = dismissAccountChooser()
        })
    }

    fun requestOutgoingCall(request: OutgoingCallRequest) {
        // Blank numbers are dropped before any state changes, so an empty request leaves an
        // earlier pending call untouched.
        val number = request.number.trim()
        if (number.isEmpty()) return

        // Closes a chooser left from an older request. Dismissing is not cancelling, so it does
        // not clear the call being stored next.
        dismissAccountChooser()
        // A blank normalized number and a contact id of zero or less both become null, so later
        // lookups treat them as absent.
        pendingCallState.replace(
            request.copy(
                number = number,
                normalizedNumber = request.normalizedNumber?.trim()?.takeIf { it.isNotEmpty() },
                contactId = request.contactId?.takeIf { it > 0L },
            ),
        )
        if (hasRequiredCallPermissions()) {
            continueOutgoingCall()
        } else if (!permissionRequestInFlight) {
            permissionRequestInFlight = true
            callPermissionsLauncher.launch(REQUIRED_CALL_PERMISSIONS)
        }
    }

    fun resumePendingOutgoingCall() {
        // Picks the call up again after restore or after permissions were granted elsewhere. It
        // does nothing without a pending call or the permissions.
        if (pendingCallState.current != null && hasRequiredCallPermissions()) continueOutgoingCall()
    }

    fun onSaveInstanceState(outState: Bundle) {
        val pendingCall = pendingCallState.current ?: return
        outState.putString(STATE_PENDING_NUMBER, pendingCall.request.number)
        outState.putString(STATE_PENDING_NORMALIZED_NUMBER, pendingCall.request.normalizedNumber)
        outState.putLong(STATE_PENDING_GENERATION, pendingCall.generation)
        // contactId is written only when present, so the restore code uses containsKey to tell an
        // absent id from a real one.
        pendingCall.request.contactId?.let { outState.putLong(STATE_PENDING_CONTACT_ID, it) }
    }

    private fun hasRequiredCallPermissions(): Boolean = REQUIRED_CALL_PERMISSIONS.all(::hasPermission)

    private fun hasPermission(permission: String): Boolean = ContextCompat.checkSelfPermission(activity, permission) ==
        PackageManager.PERMISSION_GRANTED

    private fun onCallPermissionsResult() {
        // The flag is cleared first so a later request can ask again. On denial the pending call
        // is dropped rather than kept for resumePendingOutgoingCall.
        permissionRequestInFlight = false
        if (!hasRequiredCallPermissions()) {
            // Discard the request if the required call permissions were not granted.
            clearPendingCall()
            Toast.makeText(activity, R.string.call_permission_denied, Toast.LENGTH_LONG).show()
            return
        }

        continueOutgoingCall()
    }

    private fun continueOutgoingCall() {
        val pendingCall = pendingCallState.current ?: return
        // Re-entry, for example from resumePendingOutgoingCall, while the chooser for this same
        // call is open does nothing.
        if (accountChooserGeneration == pendingCall.generation) return
        val rememberedRequests = rememberedRequests(pendingCall.request)

        // Remembering needs the setting on, READ_PHONE_NUMBERS granted and at least one request to
        // key the route. When this is false, no route is looked up and the chooser does not offer
        // to remember.
        val rememberFeatureEnabled = rememberedSimRouteStore.isEnabled() &&
            hasPermission(Manifest.permission.READ_PHONE_NUMBERS) &&
            rememberedRequests.isNotEmpty()
        val accountsWithRememberedLabels = try {
            phoneAccountRepository.getCallingAccounts(rememberFeatureEnabled)
        } catch (_: SecurityException) {
            showCallPermissionError()
            return
        }
        // With no calling accounts the call is placed without an account handle.
        if (accountsWithRememberedLabels.isEmpty()) {
            placePendingCall(pendingCall)
            return
        }

        val defaultAccount = try {
            phoneAccountRepository.getDefaultOutgoingAccount()
        } catch (_: SecurityException) {
            showCallPermissionError()
            return
        }
        // Routes are looked up and forgotten under the first request, which is the dialed request
        // with its resolved contact id.
        val rememberedRoute =
            if (rememberFeatureEnabled) rememberedSimRouteStore.find(rememberedRequests.first()) else null

        val decision = OutgoingAccountSelector.select(
            rememberFeatureEnabled = rememberFeatureEnabled,
            availableAccounts = accountsWithRememberedLabels.map { it.identity },
            // The default account is only used when remember mode is off.
            defaultAccount = accountsWithRememberedLabels.findAccount(defaultAccount)?.identity,
            rememberedRoute = rememberedRoute,
        )
        // A remembered account that is no longer available is forgotten.
        if (decision.rememberedRouteIsStale) {
            rememberedSimRouteStore.forget(rememberedRequests.first())
        }

        when (val action = decision.action) {
            OutgoingAccountAction.PlaceWithoutAccount -> placePendingCall(pendingCall)
            is OutgoingAccountAction.PlaceWithAccount -> {
                // The identity came from this same list, so the lookup recovers the handle that
                // Telecom needs.
                val account = accountsWithRememberedLabels.findAccount(action.account) ?: return
                placePendingCall(pendingCall, accountHandle = account.handle)
            }
            is OutgoingAccountAction.ShowAccountChooser -> showAccountChooser(
                pendingCall = pendingCall,
                accounts = accountsWithRememberedLabels,
                rememberSelection = action.rememberSelection,
                rememberedRequests = rememberedRequests,
            )
        }
    }

    /**
     * A null handle, such as when no default outgoing account is set, matches nothing.
     */
    private fun List<CallingAccount>.findAccount(handle: PhoneAccountHandle?): CallingAccount? {
        if (handle == null) return null
        return firstOrNull { it.handle == handle }
    }

    private fun List<CallingAccount>.findAccount(identity: PhoneAccountIdentity): CallingAccount? =
        firstOrNull { it.identity == identity }

    private fun showAccountChooser(
        pendingCall: PendingOutgoingCall,
        accounts: List<CallingAccount>,
        rememberSelection: Boolean,
        rememberedRequests: List<OutgoingCallRequest>,
    ) {
        // The chooser is built only for the call that is still pending.
        if (pendingCallState.current?.generation != pendingCall.generation) return

        dismissAccountChooser()
        // Labels keep the order of accounts, so the clicked index maps straight back to the chosen
        // account.
        val labels = accounts.map { it.label }.toTypedArray<CharSequence>()
        accountChooser = MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.choose_sim)
            .setItems(labels) { _, index ->
                val selected = accounts[index]
                placePendingCall(
                    pendingCall = pendingCall,
                    accountHandle = selected.handle,
                    accountToRemember = selected.takeIf { rememberSelection },
                    rememberedRequests = rememberedRequests,
                )
            }
            .setOnCancelListener {
                // Only a cancel, from back or a touch outside, drops the pending call. A dismiss
                // from dismissAccountChooser does not.
                pendingCallState.cancel(pendingCall.generation)
            }
            .setOnDismissListener {
                // Runs on every close, including after an item click. The generation check keeps
                // an old dialog from clearing the reference to a newer chooser.
                clearAccountChooserReference(pendingCall.generation)
            }
            .create()
        // Set before show, so a re-entrant continueOutgoingCall sees the chooser as already open.
        accountChooserGeneration = pendingCall.generation
        accountChooser?.show()
    }

    private fun placePendingCall(
        pendingCall: PendingOutgoingCall,
        accountHandle: PhoneAccountHandle? = null,
        accountToRemember: CallingAccount? = null,
        rememberedRequests: List<OutgoingCallRequest> = emptyList(),
    ) {
        // Nothing is placed when consume yields null for this generation. This guards against a
        // click from a chooser whose call was replaced, or a second path reaching the same call.
        val consumedPendingCall = pendingCallState.consume(pendingCall.generation) ?: return
        val uri = Uri.fromParts(PhoneAccount.SCHEME_TEL, consumedPendingCall.request.number, null)
        val extras = Bundle().apply {
            // The account extra is added only when an account was chosen.
            accountHandle?.let { putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it) }
        }
        try {
            telecomManager.placeCall(uri, extras)
        } catch (_: SecurityException) {
            showCallPermissionError()
            return
        }
        // The route is stored only after placeCall returned without a SecurityException. It is
        // stored for every request collected by rememberedRequests, so all numbers of the contact
        // share it.
        accountToRemember?.let { rememberedSimRouteStore.remember(rememberedRequests, it.identity) }
        activity.startActivity(InCallActivity.createOutgoingCallIntent(activity))
    }

    private fun rememberedRequests(request: OutgoingCallRequest): List<OutgoingCallRequest> {
        // A route is never remembered for an emergency number, or when remembering is switched
        // off.
        if (!rememberedSimRouteStore.isEnabled() || isEmergencyNumber(request.number)) return emptyList()

        // Collect the request plus every other number of the same contact.
        val snapshot = contactMetadataCache.snapshot
        // An explicit contact id wins. Otherwise the id comes from the cached contact snapshot, if
        // the number is found there.
        val contactId = request.contactId ?: snapshot?.find(request.number, request.normalizedNumber)?.contactId
        val requestedRequest = request.copy(contactId = contactId)
        val requests = mutableListOf(requestedRequest)
        if (snapshot != null && contactId != null) {
            // Adds each record of the same contact that is not already an equal entry. The dialed
            // request stays first.
            snapshot.records
                .filter { it.contactId == contactId }
                .map { OutgoingCallRequest(it.number, it.normalizedNumber, contactId) }
                .forEach { if (it !in requests) requests.add(it) }
        }

        // Without any recipient alias there is nothing to remember a route for.
        return requests.takeIf { CallRecipientKey.aliases(requestedRequest).isNotEmpty() }.orEmpty()
    }

    /**
     * Any of these failures counts as an emergency number, so a failed check turns remembering off
     * for that call.
     */
    private fun isEmergencyNumber(number: String): Boolean =
        try {
            telephonyManager.isEmergencyNumber(number)
        } catch (_: SecurityException) {
            true
        } catch (_: IllegalArgumentException) {
            true
        } catch (_: IllegalStateException) {
            true
        } catch (_: UnsupportedOperationException) {
            true
        }

    /** Drops the pending call and closes any open account chooser. */
    private fun clearPendingCall() {
        pendingCallState.clear()
        dismissAccountChooser()
    }

    /**
     * The fields are cleared before dismiss, so the dismiss listener's generation check finds no
     * match. Dismiss does not fire the cancel listener, so the pending call is kept.
     */
    private fun dismissAccountChooser() {
        val chooser = accountChooser
        accountChooser = null
        accountChooserGeneration = null
        chooser?.dismiss()
    }

    private fun clearAccountChooserReference(generation: Long) {
        if (accountChooserGeneration != generation) return
        accountChooser = null
        accountChooserGeneration = null
    }

    private fun showCallPermissionError() {
        // Reached when Telecom or the account lookup throws SecurityException. The pending call is
        // dropped, and any chooser is closed.
        clearPendingCall()
        Toast.makeText(activity, R.string.call_permission_denied, Toast.LENGTH_LONG).show()
    }

    private companion object {
        val REQUIRED_CALL_PERMISSIONS = arrayOf(
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
        )

        /**
         * Without a bundle the generation starts at 0. Bundle.getLong also returns 0 when the key
         * is missing.
         */
        fun restorePendingCallState(savedInstanceState: Bundle?): PendingOutgoingCallState =
            PendingOutgoingCallState(
                restorePendingRequest(savedInstanceState),
                savedInstanceState?.getLong(STATE_PENDING_GENERATION) ?: 0L,
            )

        fun restorePendingRequest(savedInstanceState: Bundle?): OutgoingCallRequest? {
            // No saved number means no call was pending when state was saved.
            val number = savedInstanceState?.getString(STATE_PENDING_NUMBER) ?: return null
            val contactId = if (savedInstanceState.containsKey(STATE_PENDING_CONTACT_ID)) {
                savedInstanceState.getLong(STATE_PENDING_CONTACT_ID)
            } else {
                null
            }
            return OutgoingCallRequest(
                number = number,
                normalizedNumber = savedInstanceState.getString(STATE_PENDING_NORMALIZED_NUMBER),
                contactId = contactId,
            )
        }

        // Keys for the pending call in saved instance state.
        const val STATE_PENDING_NUMBER = "outgoing_call_pending_number"
        const val STATE_PENDING_NORMALIZED_NUMBER = "outgoing_call_pending_normalized_number"
        const val STATE_PENDING_CONTACT_ID = "outgoing_call_pending_contact_id"
        const val STATE_PENDING_GENERATION = "outgoing_call_pending_generation"
    }
}
