/*
 * Shows one contact or one call-log entry as a profile header, an optional default-SIM row and a
 * call history list, and lets the user call, star, edit the contact and pick a remembered SIM
 * route. onCreate reads the launch extras and asks for any missing permissions. loadDetails then
 * runs a coroutine that loads the selected call, then the contact, then the history, and passes
 * all three to showDetails, which builds the list through ContactDetailsListBuilder. showDetails
 * caches the displayed contact, history and call request in fields that the favorite, editor,
 * SIM-dialog and onResume handlers read, so those handlers have nothing to act on until a load has
 * finished. The default-SIM fields are cleared and recomputed together by createDefaultSimItem;
 * apart from that, only the SIM dialog's choice changes the selection.
 */
package com.lannerix.jennacalls.calls

import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_NUMBERS
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_CONTACTS
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.lannerix.jennacalls.JennaCallsApplication
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.contacts.ContactDetails
import com.lannerix.jennacalls.contacts.ContactDetailsRepository
import com.lannerix.jennacalls.contacts.ContactEntry
import com.lannerix.jennacalls.data.ProviderResult
import com.lannerix.jennacalls.databinding.ActivityContactDetailsBinding
import com.lannerix.jennacalls.telecom.CallRecipientKey
import com.lannerix.jennacalls.telecom.CallingAccount
import com.lannerix.jennacalls.telecom.OutgoingCallCoordinator
import com.lannerix.jennacalls.telecom.OutgoingCallRequest
import com.lannerix.jennacalls.telecom.PhoneAccountRepository
import com.lannerix.jennacalls.telecom.RememberedSimRouteStore
import com.lannerix.jennacalls.ui.AccentThemedActivity
import com.lannerix.jennacalls.ui.SystemBarInsets
import com.lannerix.jennacalls.ui.avatar.ContactAvatarSeedFactory
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Passes itself to ContactDetailsAdapter as its listener, so profile-call and default-SIM taps
 * from the list arrive at onProfileCallRequested and onDefaultSimRequested. It is also the click
 * listener of the favorite star.
 */
class ContactDetailsActivity : AccentThemedActivity(), OutgoingCallRequester, ContactDetailsAdapter.Listener,
    View.OnClickListener {

    private lateinit var binding: ActivityContactDetailsBinding
    private lateinit var contactRepository: ContactDetailsRepository
    private lateinit var callLogRepository: CallLogRepository
    private lateinit var formatter: CallDisplayFormatter
    private lateinit var outgoingCallCoordinator: OutgoingCallCoordinator
    private lateinit var phoneAccountRepository: PhoneAccountRepository
    private lateinit var telephonyManager: TelephonyManager
    private lateinit var rememberedSimRouteStore: RememberedSimRouteStore
    private lateinit var adapter: ContactDetailsAdapter
    /**
     * The same builder serves full loads and the onResume refresh, so both produce the list in the
     * same layout.
     */
    private val listBuilder = ContactDetailsListBuilder()
    /**
     * loadDetails cancels this job before starting a new one, so a slow earlier load cannot
     * overwrite the results of a newer one.
     */
    private var loadJob: Job? = null
    /**
     * INVALID_ID marks an id that was not supplied. onCreate finishes the activity when neither
     * contactId nor callLogId is set.
     */
    private var contactId = INVALID_ID
    private var callLogId = INVALID_ID
    /**
     * The fallback values come from the launching intent and are used when the providers return
     * nothing usable.
     */
    private var fallbackName: String? = null
    private var fallbackNumber: String? = null
    private var fallbackIsCallable = false
    /**
     * Holds the profile number only while the profile is callable, otherwise null.
     * updateEditAction and openContactEditor use it to offer creating a contact from the number.
     */
    private var displayedNumber: String? = null
    /**
     * Set by showDetails; refreshDefaultSimPresentation, toggleFavorite, updateEditAction and
     * openContactEditor read it. setFavorite replaces it with a copy after a successful write.
     */
    private var displayedContact: ContactDetails? = null
    private var displayedHistory: HistoryResult? = null
    private var displayedOutgoingCallRequest: OutgoingCallRequest? = null
    /**
     * These three are cleared at the start of every createDefaultSimItem call and filled only when
     * the row is shown. onDefaultSimRequested relies on the empty state to do nothing while the
     * row is hidden.
     */
    private var defaultSimRequests: List<OutgoingCallRequest> = emptyList()
    private var defaultSimAccounts: List<CallingAccount> = emptyList()
    private var defaultSimSelection: ContactDefaultSimSelection = ContactDefaultSimSelection.NotSet
    /**
     * Switched between the per-contact and per-number title according to the request's contact id.
     * Used both by the row and as the dialog title.
     */
    @StringRes private var defaultSimSectionTitleResource = R.string.default_sim_for_contact
    private var editMenuItem: MenuItem? = null
    /**
     * While this job is active, toggleFavorite ignores further taps, so two favorite writes never
     * overlap.
     */
    private var favoriteJob: Job? = null

    /**
     * The grant result is ignored: loading goes ahead either way, and each loader reports its own
     * missing permission.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        ::onPermissionsResult,
    )

    /**
     * The list is reloaded whatever the editor returns, because the contact may have been changed
     * or created there.
     */
    private val contactEditorLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ::onContactEditorResult,
    )

    /**
     * When the permission is granted, the pending toggle is retried. When it is denied, a toast
     * explains why.
     */
    private val writeContactsPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        ::onWriteContactsPermissionResult,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityContactDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The status-bar inset pads the root, and the navigation-bar padding goes on the list, so
        // the last rows can scroll clear of the navigation bar.
        SystemBarInsets.applyStatusBarInset(binding.root)
        SystemBarInsets.applyNavigationBarPadding(binding.recyclerView)

        setSupportActionBar(binding.toolbar)
        // The action bar's own title is hidden because the title is shown in the custom toolbar
        // text view.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        binding.toolbarTitle.setText(R.string.contact_details)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_left)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // This cast requires the app's Application to be JennaCallsApplication. Its shared contact
        // metadata cache is handed to CallLogRepository.
        val application = application as JennaCallsApplication
        contactRepository = ContactDetailsRepository(this)
        callLogRepository = CallLogRepository(this, application.contactMetadataCache)
        formatter = CallDisplayFormatter(this)
        // The coordinator receives the saved state, so a call pending before recreation can be
        // resumed below.
        outgoingCallCoordinator = OutgoingCallCoordinator(this, savedInstanceState)
        phoneAccountRepository = PhoneAccountRepository(this)
        telephonyManager = getSystemService(TelephonyManager::class.java)
        rememberedSimRouteStore = RememberedSimRouteStore(this)

        adapter = ContactDetailsAdapter(this)
        binding.recyclerView.adapter = adapter
        binding.favoriteStatus.setOnClickListener(this)

        // When an extra is absent, getLongExtra returns INVALID_ID, the default passed in.
        contactId = intent.getLongExtra(EXTRA_CONTACT_ID, INVALID_ID)
        callLogId = intent.getLongExtra(EXTRA_CALL_LOG_ID, INVALID_ID)
        fallbackName = intent.getStringExtra(EXTRA_FALLBACK_NAME)
        fallbackNumber = intent.getStringExtra(EXTRA_FALLBACK_NUMBER)
        fallbackIsCallable = intent.getBooleanExtra(EXTRA_FALLBACK_IS_CALLABLE, false)
        // With neither id there is nothing to load, so the activity finishes before any permission
        // prompt appears.
        if (contactId == INVALID_ID && callLogId == INVALID_ID) {
            finish()
            return
        }

        // Loading starts either right away or after the permission dialog returns. The pending
        // outgoing call is resumed independently of that.
        requestMissingPermissionsOrLoad()
        outgoingCallCoordinator.resumePendingOutgoingCall()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds only the default-SIM row from cached data, without reloading, because SIM or
        // permission state may have changed while the activity was in the background. Before the
        // first load finishes, displayedHistory is null and the call does nothing.
        refreshDefaultSimPresentation()
    }

    override fun onDestroy() {
        // Both coroutines are cancelled, and the adapter is detached from the RecyclerView before
        // the activity goes away.
        loadJob?.cancel()
        favoriteJob?.cancel()
        binding.recyclerView.adapter = null
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the coordinator's pending-call state so onCreate can pass it back after
        // recreation.
        outgoingCallCoordinator.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.contact_details_toolbar, menu)
        editMenuItem = menu.findItem(R.id.action_edit_contact)
        // The menu may be created before or after the load finishes. Both this and showDetails
        // call updateEditAction, so visibility matches whichever happens last.
        updateEditAction()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_edit_contact -> {
                openContactEditor()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun requestOutgoingCall(request: OutgoingCallRequest) {
        outgoingCallCoordinator.requestOutgoingCall(request)
    }

    /**
     * When no callable request is displayed, a bare request holding only the tapped number is used
     * as the base.
     */
    override fun onProfileCallRequested(number: String) {
        // Keeps contactId and normalizedNumber from the displayed request and replaces only
        // the number.
        val baseRequest = displayedOutgoingCallRequest ?: OutgoingCallRequest(number = number)
        requestOutgoingCall(baseRequest.copy(number = number))
    }

    override fun onDefaultSimRequested() {
        // If the feature is off or no requests are stored, the row is rebuilt instead, so a stale
        // row disappears rather than opening an empty dialog.
        if (!rememberedSimRouteStore.isEnabled() || defaultSimRequests.isEmpty()) {
            refreshDefaultSimPresentation()
            return
        }
        // With fewer than two SIMs and nothing remembered there is no choice to make. An existing
        // remembered choice still opens the dialog, so it can be changed even when only one SIM
        // remains.
        if (defaultSimAccounts.size < 2 && defaultSimSelection == ContactDefaultSimSelection.NotSet) {
            return
        }
        // Index 0 is "ask every time"; account entries follow in order.
        val options = mutableListOf(getString(R.string.ask_every_time))
        options.addAll(defaultSimAccounts.map(CallingAccount::label))
        // The dialog opens with the current choice checked through selectedDefaultSimIndex; -1
        // leaves nothing checked.
        MaterialAlertDialogBuilder(this)
            .setTitle(defaultSimSectionTitleResource)
            .setSingleChoiceItems(
                options.toTypedArray(),
                selectedDefaultSimIndex(),
            ) { dialog, which ->
                if (which == 0) {
                    // The choice is applied to every request in defaultSimRequests, which means
                    // every rememberable number of the contact, not just the number shown.
                    rememberedSimRouteStore.askEveryTime(defaultSimRequests)
                    defaultSimSelection = ContactDefaultSimSelection.AskEveryTime
                } else {
                    // Maps the dialog position back to the account list. For example, which = 2
                    // selects defaultSimAccounts[1].
                    val account = defaultSimAccounts[which - 1]
                    rememberedSimRouteStore.remember(defaultSimRequests, account.identity)
                    defaultSimSelection =
                        ContactDefaultSimSelection.Account(account.identity.fingerprint)
                }
                // Only the SIM row is replaced in the current list; nothing is reloaded.
                updateDefaultSimRow()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    override fun onClick(view: View) {
        // The favorite star is the only view that registers this listener.
        if (view.id == R.id.favorite_status) toggleFavorite()
    }

    /**
     * Phone-state and phone-number access are requested only while remembered SIM routes are
     * enabled. createDefaultSimItem needs both to list SIM accounts and hides the row without
     * them.
     */
    private fun requestMissingPermissionsOrLoad() {
        val permissions = mutableListOf<String>()
        if (!hasPermission(READ_CONTACTS)) permissions += READ_CONTACTS
        if (!hasPermission(READ_CALL_LOG)) permissions += READ_CALL_LOG
        if (rememberedSimRouteStore.isEnabled() && !hasPermission(READ_PHONE_STATE)) {
            permissions += READ_PHONE_STATE
        }
        if (rememberedSimRouteStore.isEnabled() && !hasPermission(READ_PHONE_NUMBERS)) {
            permissions += READ_PHONE_NUMBERS
        }
        if (permissions.isEmpty()) {
            loadDetails()
            return
        }
        // The result arrives in onPermissionsResult, which loads whatever the grants now allow.
        permissionLauncher.launch(permissions.toTypedArray())
    }

    private fun onPermissionsResult(results: Map<String, Boolean>) {
        loadDetails()
    }

    private fun onContactEditorResult(result: ActivityResult) {
        loadDetails()
    }

    /**
     * When the user grants the permission, toggleFavorite runs again and now reaches setFavorite.
     */
    private fun onWriteContactsPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            toggleFavorite()
            return
        }
        Toast.makeText(this, R.string.favorite_permission_denied, Toast.LENGTH_LONG).show()
    }

    private fun loadDetails() {
        // Showing the loading state before launching keeps the spinner visible until showDetails
        // hides it.
        loadJob?.cancel()
        showLoadingState()
        loadJob = lifecycleScope.launch {
            // The steps run in this order because loadContact can look the contact up by the
            // selected call's number, and loadHistory queries the contact's numbers.
            val selectedCall = loadSelectedCall()
            val contact = loadContact(selectedCall)
            val history = loadHistory(contact, selectedCall)
            showDetails(contact, selectedCall, history)
        }
    }

    /**
     * Returns null when no call id was given, when permission is missing, or after showing a toast
     * on failure.
     */
    private suspend fun loadSelectedCall(): CallLogEntry? {
        if (callLogId == INVALID_ID) return null
        return when (val result = callLogRepository.loadCall(callLogId)) {
            is ProviderResult.Success -> result.value
            ProviderResult.PermissionRequired -> null
            is ProviderResult.Failure -> {
                showProviderFailure(result.error)
                null
            }
        }
    }

    /**
     * Sources are tried in this order: the contact id; then the number of a callable selected
     * call; a loaded but non-callable call stops here with null. If the call could not be loaded,
     * the intent number is looked up when it was marked callable. For example, opening a callable
     * call to 555 without a contact id looks the contact up by 555.
     */
    private suspend fun loadContact(selectedCall: CallLogEntry?): ContactDetails? {
        val result = when {
            contactId != INVALID_ID -> contactRepository.loadContact(contactId)
            selectedCall?.isCallable == true -> {
                contactRepository.findContactByNumber(selectedCall.number)
            }
            selectedCall != null -> return null
            fallbackIsCallable -> {
                contactRepository.findContactByNumber(fallbackNumber.orEmpty())
            }
            else -> return null
        }
        return when (result) {
            is ProviderResult.Success -> result.value
            ProviderResult.PermissionRequired -> null
            is ProviderResult.Failure -> {
                showProviderFailure(result.error)
                null
            }
        }
    }

    /**
     * Each history result carries the message to show when the list is empty. Without call-log
     * permission, only the selected call is shown, which may itself be absent, so the list is
     * empty and shows the permission message.
     */
    private suspend fun loadHistory(
        contact: ContactDetails?,
        selectedCall: CallLogEntry?,
    ): HistoryResult {
        if (!callLogRepository.hasPermission()) {
            return HistoryResult(selectedCall.list(), R.string.call_history_permission_missing)
        }
        // Contact numbers take precedence; otherwise fall back to the selected call or the intent's number.
        val numbers = buildList {
            contact?.let { addAll(it.phoneNumbers) }
            if (isEmpty() && selectedCall?.isCallable == true && selectedCall.number.isNotBlank()) {
                add(selectedCall.number)
            } else if (isEmpty() && fallbackIsCallable && !fallbackNumber.isNullOrBlank()) {
                add(fallbackNumber.orEmpty())
            }
        }
        // On success the selected call is merged in, so it stays listed even when the number query
        // did not return it.
        return when (val result = callLogRepository.loadCallsForNumbers(numbers)) {
            is ProviderResult.Success -> HistoryResult(
                result.value.includeSelectedCall(selectedCall),
                R.string.no_call_history,
            )
            ProviderResult.PermissionRequired -> HistoryResult(
                selectedCall.list(),
                R.string.call_history_permission_missing,
            )
            is ProviderResult.Failure -> {
                showProviderFailure(result.error)
                HistoryResult(selectedCall.list(), R.string.call_history_unavailable)
            }
        }
    }

    /**
     * Adds the selected call when no entry has the same id, then sorts newest first. For example,
     * results with ids 10 and 12 plus a selected call with id 15 become three entries ordered by
     * timestamp. If the call is already present, the list is returned unchanged.
     */
    private fun List<CallLogEntry>.includeSelectedCall(
        selectedCall: CallLogEntry?,
    ): List<CallLogEntry> {
        if (selectedCall == null || any { it.id == selectedCall.id }) return this
        return (this + selectedCall).sortedByDescending(CallLogEntry::timestampMillis)
    }

    /**
     * Turns an optional call into a list of zero or one entry for the fallback history results.
     */
    private fun CallLogEntry?.list(): List<CallLogEntry> {
        return if (this == null) emptyList() else listOf(this)
    }

    private fun showDetails(
        contact: ContactDetails?,
        selectedCall: CallLogEntry?,
        history: HistoryResult,
    ) {
        // The displayed fields are set before the list is built because the favorite, edit and SIM
        // updates below read them.
        displayedContact = contact
        displayedHistory = history
        val profile = createProfile(contact, selectedCall)
        val callable = profile.isCallable
        displayedNumber = if (callable) profile.number else null
        // The request is built before the SIM row because createDefaultSimItem derives its
        // requests from it.
        displayedOutgoingCallRequest = createOutgoingCallRequest(contact, selectedCall, profile)
        val defaultSim = createDefaultSimItem(contact, displayedOutgoingCallRequest)
        adapter.submitList(
            listBuilder.build(
                profile,
                contact,
                history.calls,
                history.emptyMessageResource,
                defaultSim,
            ),
        )
        // The spinner is hidden and the list shown only after the new list has been submitted.
        binding.progress.visibility = View.GONE
        binding.recyclerView.visibility = View.VISIBLE
        updateFavoriteStatus()
        updateEditAction()
    }

    /**
     * Returns null unless the profile has a callable number. The normalized number comes from the
     * selected call only when that call's number equals the profile number; otherwise it comes
     * from the contact phone with the same number, and it may stay null. The contact id is taken
     * from the loaded contact first, then from the call, then from the intent.
     */
    private fun createOutgoingCallRequest(
        contact: ContactDetails?,
        selectedCall: CallLogEntry?,
        profile: ContactDetailsListItem.Profile,
    ): OutgoingCallRequest? {
        val number = profile.number ?: return null
        if (!profile.isCallable) return null
        val normalizedNumber = (if (selectedCall != null && selectedCall.number == number) {
            selectedCall.cachedNormalizedNumber
        } else {
            null
        }) ?: contact?.phones?.firstOrNull { it.number == number }?.normalizedNumber
        val requestContactId = contact?.contactId
            ?: selectedCall?.contactId
            ?: contactId.takeIf { it != INVALID_ID }
        return OutgoingCallRequest(
            number = number,
            normalizedNumber = normalizedNumber,
            contactId = requestContactId,
        )
    }

    /**
     * Clears the SIM fields first, so every early return below leaves the row hidden and the
     * dialog disabled. The row appears only for a rememberable, non-emergency number, with both
     * phone permissions, and with at least two SIM accounts or an existing choice. For example,
     * two SIMs and nothing remembered show the row as "choose on next call", while one SIM and
     * nothing remembered hide it.
     */
    private fun createDefaultSimItem(
        contact: ContactDetails?,
        profileRequest: OutgoingCallRequest?,
    ): ContactDetailsListItem.DefaultSim? {
        defaultSimRequests = emptyList()
        defaultSimAccounts = emptyList()
        defaultSimSelection = ContactDefaultSimSelection.NotSet
        if (!rememberedSimRouteStore.isEnabled() || profileRequest == null ||
            !profileRequest.isRememberableRoute()
        ) return null
        if (!hasPermission(READ_PHONE_STATE) || !hasPermission(READ_PHONE_NUMBERS)) return null
        val accounts = try {
            // Only SIM accounts are listed. A SecurityException hides the row instead of failing
            // the screen.
            phoneAccountRepository.getCallingAccounts(simOnly = true)
        } catch (e: SecurityException) {
            return null
        }
        val requests = createDefaultSimRequests(contact, profileRequest)
        if (requests.isEmpty()) return null
        val selection = selectionForRequests(requests)
        if (accounts.size < 2 && selection == ContactDefaultSimSelection.NotSet) return null
        defaultSimRequests = requests
        defaultSimAccounts = accounts
        defaultSimSelection = selection
        // A null contact id counts as INVALID_ID, so only a positive id selects the per-contact
        // title.
        defaultSimSectionTitleResource = if ((profileRequest.contactId ?: INVALID_ID) > 0) {
            R.string.default_sim_for_contact
        } else {
            R.string.default_sim_for_number
        }
        return currentDefaultSimItem()
    }

    /**
     * Reuses the Profile item at the head of the current list instead of rebuilding it. Returns
     * early when no load has finished or the first item is not a Profile.
     */
    private fun refreshDefaultSimPresentation() {
        val history = displayedHistory ?: return
        val profile = adapter.currentList.firstOrNull() as? ContactDetailsListItem.Profile ?: return
        val defaultSim = createDefaultSimItem(displayedContact, displayedOutgoingCallRequest)
        adapter.submitList(
            listBuilder.build(
                profile,
                displayedContact,
                history.calls,
                history.emptyMessageResource,
                defaultSim,
            ),
        )
    }

    /**
     * Without a contact this is the profile request alone, if rememberable. With a contact it is
     * one request per stored phone, kept only if rememberable and with duplicates removed by
     * equality. The profile request itself is not added in that case.
     */
    private fun createDefaultSimRequests(
        contact: ContactDetails?,
        profileRequest: OutgoingCallRequest,
    ): List<OutgoingCallRequest> {
        if (contact == null) {
            return if (profileRequest.isRememberableRoute()) listOf(profileRequest) else emptyList()
        }
        return contact.phones
            .map { number ->
                OutgoingCallRequest(
                    number = number.number,
                    normalizedNumber = number.normalizedNumber,
                    contactId = contact.contactId,
                )
            }
            .filter { request -> request.isRememberableRoute() }
            .distinct()
    }

    private fun OutgoingCallRequest.isRememberableRoute(): Boolean {
        // A number is rememberable only when CallRecipientKey accepts it and it is not an
        // emergency number.
        return CallRecipientKey.isRememberable(this) && !isEmergencyNumber(number)
    }

    // Treat the number as an emergency number when the check itself fails.
    private fun isEmergencyNumber(number: String): Boolean {
        // Returning true on failure makes isRememberableRoute reject the number, so no SIM route
        // is stored for it.
        return try {
            telephonyManager.isEmergencyNumber(number)
        } catch (e: SecurityException) {
            true
        } catch (e: IllegalArgumentException) {
            true
        } catch (e: IllegalStateException) {
            true
        } catch (e: UnsupportedOperationException) {
            true
        }
    }

    /**
     * Looks up the stored route of each request, and the resolver folds these into the single
     * selection that the row and the dialog show.
     */
    private fun selectionForRequests(requests: List<OutgoingCallRequest>): ContactDefaultSimSelection {
        val selections = requests.map(rememberedSimRouteStore::find)
        return ContactDefaultSimSelectionResolver.resolve(selections)
    }

    /**
     * The result is a position in the dialog list: 0 for ask every time, account index plus one
     * for a stored account. Mixed, NotSet, and an account that is no longer listed (for example a
     * removed SIM) give -1.
     */
    private fun selectedDefaultSimIndex(): Int {
        return when (val selection = defaultSimSelection) {
            ContactDefaultSimSelection.AskEveryTime -> 0
            is ContactDefaultSimSelection.Account -> {
                defaultSimAccounts.findAccount(selection.accountFingerprint)
                    ?.let { account -> defaultSimAccounts.indexOf(account) + 1 }
                    ?: -1
            }
            ContactDefaultSimSelection.Mixed, ContactDefaultSimSelection.NotSet -> -1
        }
    }

    /**
     * Built only from the SIM fields, so callers must set them first.
     */
    private fun currentDefaultSimItem(): ContactDetailsListItem.DefaultSim {
        return ContactDetailsListItem.DefaultSim(
            sectionTitleResource = defaultSimSectionTitleResource,
            summary = defaultSimSummary(),
        )
    }

    private fun defaultSimSummary(): String {
        return when (val selection = defaultSimSelection) {
            ContactDefaultSimSelection.NotSet -> getString(R.string.choose_on_next_call)
            ContactDefaultSimSelection.AskEveryTime -> getString(R.string.ask_every_time)
            ContactDefaultSimSelection.Mixed -> getString(R.string.default_sim_varies)
            is ContactDefaultSimSelection.Account -> {
                // A remembered account missing from the current list is shown as an unavailable
                // SIM instead of disappearing.
                defaultSimAccounts.findAccount(selection.accountFingerprint)?.label
                    ?: getString(R.string.unavailable_sim)
            }
        }
    }

    /**
     * Replaces only DefaultSim items. If the list has none, the same items are submitted again.
     */
    private fun updateDefaultSimRow() {
        val updated = adapter.currentList.map { item ->
            if (item is ContactDetailsListItem.DefaultSim) currentDefaultSimItem() else item
        }
        adapter.submitList(updated)
    }

    private fun List<CallingAccount>.findAccount(fingerprint: String): CallingAccount? {
        return firstOrNull { account -> account.identity.fingerprint == fingerprint }
    }

    /**
     * When a selected call exists, it alone decides callability, even if the contact has numbers.
     * A contact needs only a non-blank number, and the intent fallback also needs its callable
     * flag.
     */
    private fun createProfile(
        contact: ContactDetails?,
        selectedCall: CallLogEntry?,
    ): ContactDetailsListItem.Profile {
        val number = profileNumber(contact, selectedCall)
        val isCallable = when {
            selectedCall != null -> selectedCall.isCallable && !number.isNullOrBlank()
            contact != null -> !number.isNullOrBlank()
            else -> fallbackIsCallable && !number.isNullOrBlank()
        }
        return ContactDetailsListItem.Profile(
            name = profileName(contact, selectedCall, number),
            number = number,
            photoUri = profilePhotoUri(contact, selectedCall),
            avatarSeed = profileAvatarSeed(contact, selectedCall, number, isCallable),
            isCallable = isCallable,
        )
    }

    private fun profileAvatarSeed(
        contact: ContactDetails?,
        selectedCall: CallLogEntry?,
        number: String?,
        isCallable: Boolean,
    ): String? {
        // The seed comes from the contact, then the call, then the intent's contact id. A
        // phone-number seed is used only when no id-based seed exists and the profile is callable.
        return when {
            contact != null -> ContactAvatarSeedFactory.forContactId(contact.contactId)
            selectedCall != null -> ContactAvatarSeedFactory.forCall(selectedCall)
            else -> {
                ContactAvatarSeedFactory.forContactId(contactId.takeIf { it != INVALID_ID })
                    ?: if (isCallable) ContactAvatarSeedFactory.forPhoneNumber(number) else null
            }
        }
    }

    private fun profilePhotoUri(
        contact: ContactDetails?,
        selectedCall: CallLogEntry?,
    ): String? {
        // When a contact was loaded, its photo is used even if it is null; the call's photo is
        // used only without a contact.
        return if (contact != null) contact.photoUri else selectedCall?.contactPhotoUri
    }

    private fun profileNumber(
        contact: ContactDetails?,
        selectedCall: CallLogEntry?,
    ): String? {
        // The intent's callable number comes before the contact's first number, so a contact
        // opened from a list row shows the number from that row.
        return when {
            selectedCall?.isCallable == true -> selectedCall.number
            fallbackIsCallable && !fallbackNumber.isNullOrBlank() -> fallbackNumber
            contact?.phoneNumbers?.isNotEmpty() == true -> contact.phoneNumbers.first()
            else -> null
        }
    }

    private fun profileName(
        contact: ContactDetails?,
        selectedCall: CallLogEntry?,
        number: String?,
    ): String {
        // Each candidate is skipped when blank, ending at the unknown-number text. For example, a
        // contact with a blank name and no fallback name falls through to the call title or the
        // number.
        return contact?.displayName?.trim()?.takeIf(String::isNotEmpty)
            ?: fallbackName?.trim()?.takeIf(String::isNotEmpty)
            ?: selectedCall?.let(formatter::title)
            ?: number?.takeIf(String::isNotBlank)
            ?: getString(R.string.unknown_number)
    }

    private fun showLoadingState() {
        binding.progress.visibility = View.VISIBLE
        // A list that already has content stays visible during a reload, such as after returning
        // from the editor, so only the spinner is added.
        if (adapter.currentList.isEmpty()) binding.recyclerView.visibility = View.GONE
    }

    private fun showProviderFailure(error: Throwable) {
        // Uses the exception's class name when it has no localized message, so the toast is never
        // empty.
        Toast.makeText(
            this,
            error.localizedMessage ?: error::class.java.simpleName,
            Toast.LENGTH_LONG,
        ).show()
    }

    /**
     * Matches the two branches of openContactEditor: edit needs a lookup key, and insert needs a
     * callable number with no contact loaded.
     */
    private fun updateEditAction() {
        val hasContact = displayedContact?.lookupKey.isNullOrBlank().not()
        val hasNumber = displayedContact == null && displayedNumber.isNullOrBlank().not()
        editMenuItem?.isVisible = hasContact || hasNumber
    }

    private fun updateFavoriteStatus() {
        val contact = displayedContact
        // The star shows and hides together with its label.
        val favoriteControl = binding.favoriteStatus.parent as View
        // Without a loaded contact there is nothing to star, so the whole control is hidden.
        if (contact == null) {
            favoriteControl.visibility = View.GONE
            return
        }

        val iconResource: Int
        val labelResource: Int
        if (contact.isFavorite) {
            iconResource = R.drawable.ic_star_filled
            labelResource = R.string.remove_from_favorites
        } else {
            iconResource = R.drawable.ic_star_outline
            labelResource = R.string.add_to_favorites
        }
        binding.favoriteStatus.setImageResource(iconResource)
        binding.favoriteStatus.contentDescription = getString(labelResource)
        favoriteControl.visibility = View.VISIBLE
    }

    private fun toggleFavorite() {
        // Ignores taps while a write is running or before a contact is displayed.
        if (favoriteJob?.isActive == true) return
        val contact = displayedContact ?: return
        if (!contactRepository.hasWritePermission()) {
            // The permission result comes back to onWriteContactsPermissionResult, which calls
            // this method again.
            writeContactsPermissionLauncher.launch(WRITE_CONTACTS)
            return
        }

        setFavorite(contact, !contact.isFavorite)
    }

    private fun setFavorite(contact: ContactDetails, isFavorite: Boolean) {
        // The star is disabled for the duration of the write and enabled again on every outcome
        // below.
        binding.favoriteStatus.isEnabled = false
        favoriteJob = lifecycleScope.launch {
            when (val result = contactRepository.setFavorite(contact.contactId, isFavorite)) {
                is ProviderResult.Success -> {
                    // On success only the local copy is updated, so the star changes without
                    // reloading the list.
                    displayedContact = contact.copy(isFavorite = isFavorite)
                    updateFavoriteStatus()
                }
                ProviderResult.PermissionRequired -> {
                    Toast.makeText(
                        this@ContactDetailsActivity,
                        R.string.favorite_permission_denied,
                        Toast.LENGTH_LONG,
                    ).show()
                }
                is ProviderResult.Failure -> showProviderFailure(result.error)
            }
            binding.favoriteStatus.isEnabled = true
        }
    }

    /**
     * An existing contact is opened for editing through its lookup URI, with the finish-on-save
     * extra set. Without a contact, a callable number opens insert-or-edit with the number
     * prefilled. Otherwise nothing happens. On return, onContactEditorResult reloads the list.
     */
    private fun openContactEditor() {
        val contact = displayedContact
        val number = displayedNumber
        val intent = when {
            contact != null -> {
                if (contact.lookupKey.isNullOrBlank()) return
                val uri = ContactsContract.Contacts.getLookupUri(
                    contact.contactId,
                    contact.lookupKey,
                ) ?: return
                Intent(Intent.ACTION_EDIT, uri).apply {
                    putExtra(EXTRA_FINISH_ON_SAVE, true)
                }
            }

            !number.isNullOrBlank() -> {
                Intent(Intent.ACTION_INSERT_OR_EDIT).apply {
                    type = ContactsContract.Contacts.CONTENT_ITEM_TYPE
                    putExtra(ContactsContract.Intents.Insert.PHONE, number)
                }
            }

            else -> return
        }
        try {
            // If no app handles the intent, a toast is shown instead of crashing.
            contactEditorLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_contacts_app, Toast.LENGTH_LONG).show()
        }
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Pairs the calls to list with the message shown when that list is empty.
     */
    private data class HistoryResult(
        val calls: List<CallLogEntry>,
        @param:StringRes val emptyMessageResource: Int,
    )

    companion object {
        /**
         * Keys for the intent extras written by the factory methods below and read in onCreate.
         */
        private const val EXTRA_CONTACT_ID = "com.lannerix.jennacalls.extra.CONTACT_ID"
        private const val EXTRA_CALL_LOG_ID = "com.lannerix.jennacalls.extra.CALL_LOG_ID"
        private const val EXTRA_FALLBACK_NAME = "com.lannerix.jennacalls.extra.FALLBACK_NAME"
        private const val EXTRA_FALLBACK_NUMBER = "com.lannerix.jennacalls.extra.FALLBACK_NUMBER"
        private const val EXTRA_FALLBACK_IS_CALLABLE =
            "com.lannerix.jennacalls.extra.FALLBACK_IS_CALLABLE"
        /**
         * This extra is not read here; it is sent with the ACTION_EDIT intent to the contact
         * editor.
         */
        private const val EXTRA_FINISH_ON_SAVE = "finishActivityOnSaveCompleted"
        private const val INVALID_ID = -1L

        /**
         * Sets no call id, so loadSelectedCall returns null and the contact is loaded by id.
         */
        fun createIntentForContact(context: Context, contact: ContactEntry): Intent {
            return Intent(context, ContactDetailsActivity::class.java).apply {
                putExtra(EXTRA_CONTACT_ID, contact.contactId)
                putExtra(EXTRA_FALLBACK_NAME, contact.displayName)
                putExtra(EXTRA_FALLBACK_NUMBER, contact.number)
                putExtra(EXTRA_FALLBACK_IS_CALLABLE, contact.isCallable)
            }
        }

        /**
         * Sets no contact id, so the contact is found by the call's number when the call is
         * callable.
         */
        fun createIntentForCall(context: Context, call: CallLogEntry): Intent {
            return Intent(context, ContactDetailsActivity::class.java).apply {
                putExtra(EXTRA_CALL_LOG_ID, call.id)
                putExtra(EXTRA_FALLBACK_NAME, call.contactName)
                putExtra(EXTRA_FALLBACK_NUMBER, call.number)
                putExtra(EXTRA_FALLBACK_IS_CALLABLE, call.isCallable)
            }
        }
    }
}
