/*
 * Shows a phone keypad that edits a number field and, as the number changes, lists matching
 * contacts and recent calls above actions to call, message or add the number to contacts. On every
 * start, `loadDialerData` loads contacts and recent calls at the same time. Matches are shown only
 * once both loads have finished and `lookupReady` is set. A text watcher on the field is the
 * single path that refreshes the call button and the list after any edit. A number given before
 * the view exists is held in `pendingPrefill` until it can be written into the field.
 */
package com.lannerix.jennacalls.dialer

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import com.lannerix.jennacalls.JennaCallsApplication
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.calls.CallLogEntry
import com.lannerix.jennacalls.calls.CallLogRepository
import com.lannerix.jennacalls.calls.ContactDetailsActivity
import com.lannerix.jennacalls.calls.OutgoingCallRequester
import com.lannerix.jennacalls.contacts.ContactEntry
import com.lannerix.jennacalls.contacts.ContactsRepository
import com.lannerix.jennacalls.data.ProviderResult
import com.lannerix.jennacalls.databinding.FragmentKeypadBinding
import com.lannerix.jennacalls.telecom.OutgoingCallRequest
import com.lannerix.jennacalls.ui.SystemBarInsets
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class KeypadFragment : Fragment(), DialerMatchesAdapter.Listener, DialerNumberActionsAdapter.Listener {
    /**
     * Null between `onDestroyView` and the next `onCreateView`. Most helpers return early on null,
     * so late callbacks do nothing.
     */
    private var binding: FragmentKeypadBinding? = null
    private lateinit var contactsRepository: ContactsRepository
    private lateinit var callLogRepository: CallLogRepository
    private val matchFinder = DialerMatchFinder()
    private lateinit var matchesAdapter: DialerMatchesAdapter
    private lateinit var numberActionsAdapter: DialerNumberActionsAdapter
    /**
     * Both lists are emptied at the start of each load and refilled only when that load completes.
     */
    private var allContacts: List<ContactEntry> = emptyList()
    private var recentCalls: List<CallLogEntry> = emptyList()
    private var lookupJob: Job? = null
    /**
     * While false, `renderMatches` shows the number actions but no matches, so partial or stale
     * data is never matched against.
     */
    private var lookupReady = false
    /**
     * Holds a number until the view exists. `currentNumber` also falls back to it when there is no
     * binding, so it survives a save that happens before it is applied.
     */
    private var pendingPrefill: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contactsRepository = ContactsRepository(requireContext())
        val application = requireActivity().application as JennaCallsApplication
        callLogRepository = CallLogRepository(requireContext(), application.contactMetadataCache)
        // A saved number takes priority over the creation argument, so a number typed before a
        // configuration change is not replaced by the initial one.
        pendingPrefill = savedInstanceState?.getString(STATE_NUMBER) ?: arguments?.getString(ARG_INITIAL_NUMBER)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentKeypadBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SystemBarInsets.applyNavigationBarPadding(
            view,
            resources.getDimensionPixelSize(R.dimen.floating_navigation_content_clearance),
        )

        matchesAdapter = DialerMatchesAdapter(this)
        numberActionsAdapter = DialerNumberActionsAdapter(this)
        // One list shows the matches first, then the number actions below them.
        requireBinding().matchesRecyclerView.adapter = ConcatAdapter(matchesAdapter, numberActionsAdapter)

        configureNumberInput()
        bindKeys()
        bindInputActions()
        // The prefill runs after the watcher is attached, so its `setText` already refreshes the
        // UI. The two explicit calls below cover the case where there was no prefill and no text
        // changed.
        applyPendingPrefill()
        updateInputActions()
        renderMatches()
    }

    override fun onStart() {
        super.onStart()
        // Reloads on every start, so contacts or calls changed while the fragment was stopped are
        // picked up.
        loadDialerData()
    }

    override fun onStop() {
        // Cancelling keeps a running load from writing the lists after stop. Resetting
        // `lookupReady` hides matches until the next load finishes.
        lookupJob?.cancel()
        lookupJob = null
        lookupReady = false
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses `currentNumber`, so a prefill not yet applied is still saved.
        outState.putString(STATE_NUMBER, currentNumber())
    }

    override fun onDestroyView() {
        // Detaches the adapter before the binding is dropped; any later helper call then sees a
        // null binding and returns.
        binding?.matchesRecyclerView?.adapter = null
        binding = null
        super.onDestroyView()
    }

    override fun onDialerMatchCallRequested(match: DialerMatch) {
        // The source record's normalized number and contact id are passed along with the displayed
        // number.
        when (val origin = match.origin) {
            is DialerMatch.Origin.Contact ->
                requestCall(match.number, origin.contact.normalizedNumber, origin.contact.contactId)

            is DialerMatch.Origin.RecentCall ->
                requestCall(match.number, origin.call.cachedNormalizedNumber, origin.call.contactId)
        }
    }

    override fun onDialerMatchSelected(match: DialerMatch) {
        val intent = when (val origin = match.origin) {
            is DialerMatch.Origin.Contact -> ContactDetailsActivity.createIntentForContact(requireContext(), origin.contact)
            is DialerMatch.Origin.RecentCall -> ContactDetailsActivity.createIntentForCall(requireContext(), origin.call)
        }
        startActivity(intent)
    }

    override fun onAddNumberToContactsRequested(number: String) {
        addNumberToContacts(number)
    }

    override fun onCallNumberRequested(number: String) {
        requestCall(number)
    }

    override fun onMessageNumberRequested(number: String) {
        messageNumber(number)
    }

    /**
     * If the view does not exist yet, the number stays pending and `onViewCreated` applies it.
     * Otherwise it replaces the field text at once.
     */
    fun prefillNumber(number: String) {
        pendingPrefill = number
        applyPendingPrefill()
    }

    private fun bindKeys() {
        val binding = binding ?: return
        bindKey(binding.key1, '1')
        bindKey(binding.key2, '2')
        bindKey(binding.key3, '3')
        bindKey(binding.key4, '4')
        bindKey(binding.key5, '5')
        bindKey(binding.key6, '6')
        bindKey(binding.key7, '7')
        bindKey(binding.key8, '8')
        bindKey(binding.key9, '9')
        bindKey(binding.key0, '0')
        bindKey(binding.keyStar, '*')
        bindKey(binding.keyHash, '#')

        // Long-pressing 0 enters the international prefix.
        binding.key0.setOnLongClickListener {
            insertCharacter('+')
            // Returning true consumes the long press, so the ordinary click does not also insert
            // '0'.
            true
        }
    }

    private fun configureNumberInput() {
        val numberInput = requireBinding().numberInput
        // Input comes only from the on-screen keys. The field still takes focus and keeps a cursor
        // for `insertCharacter` and `deleteCharacter`.
        numberInput.showSoftInputOnFocus = false
        ViewCompat.setAccessibilityDelegate(numberInput, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfoCompat,
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.hintText = getString(R.string.phone_number)
                // Recomputed each time node info is built, so accessibility services report the
                // hint only while the field is empty.
                info.isShowingHintText = numberInput.text.isNullOrEmpty()
            }
        })
    }

    private fun bindKey(view: View, character: Char) {
        view.setOnClickListener { insertCharacter(character) }
    }

    private fun bindInputActions() {
        val binding = binding ?: return
        binding.numberInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                text: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) = Unit

            override fun onTextChanged(
                text: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) = Unit

            // Every change reaches here: key presses, backspace, clear and prefill.
            override fun afterTextChanged(input: Editable?) {
                updateInputActions()
                renderMatches()
            }
        })

        binding.backspaceButton.setOnClickListener {
            deleteCharacter()
        }

        binding.backspaceButton.setOnLongClickListener {
            // Clears the whole number. Returning true stops the single-character delete from also
            // running.
            binding.numberInput.text?.clear()
            true
        }

        binding.callButton.setOnClickListener {
            requestCall(currentNumber())
        }
    }

    private fun insertCharacter(character: Char) {
        val numberInput = binding?.numberInput ?: return
        val text = numberInput.text ?: return
        // A missing selection (-1) is clamped to 0, and `end` is never below `start`, so the
        // replace range is always valid. Example: "12345" with 1..3 selected, then pressing '9',
        // gives "1945" with the cursor at 2.
        val start = numberInput.selectionStart.coerceAtLeast(0)
        val end = numberInput.selectionEnd.coerceAtLeast(start)
        text.replace(start, end, character.toString())
        numberInput.setSelection(start + 1)
    }

    private fun deleteCharacter() {
        val numberInput = binding?.numberInput ?: return
        val text = numberInput.text ?: return
        val start = numberInput.selectionStart.coerceAtLeast(0)
        val end = numberInput.selectionEnd.coerceAtLeast(start)

        // A selection is deleted as a whole. Otherwise the character before the cursor is removed:
        // "123" with the cursor at 3 becomes "12", and a cursor at 0 does nothing.
        if (start != end) {
            text.delete(start, end)
        } else if (start > 0) {
            text.delete(start - 1, start)
        }
    }

    /**
     * Blank numbers are ignored. Nothing happens unless the hosting activity implements
     * `OutgoingCallRequester`. Typed numbers pass null for the normalized number and contact id.
     */
    private fun requestCall(requestedNumber: String, normalizedNumber: String? = null, contactId: Long? = null) {
        val number = requestedNumber.trim()
        if (number.isEmpty()) {
            return
        }

        val requester = activity as? OutgoingCallRequester ?: return
        requester.requestOutgoingCall(
            OutgoingCallRequest(
                number = number,
                normalizedNumber = normalizedNumber,
                contactId = contactId,
            ),
        )
    }

    private fun addNumberToContacts(requestedNumber: String) {
        val number = requestedNumber.trim()
        if (number.isEmpty()) {
            return
        }

        // Opens the contacts insert screen with the phone field already filled.
        val intent = Intent(ContactsContract.Intents.Insert.ACTION).apply {
            type = ContactsContract.Contacts.CONTENT_TYPE
            putExtra(ContactsContract.Intents.Insert.PHONE, number)
        }
        startExternalActivity(intent, R.string.no_contacts_app)
    }

    private fun messageNumber(requestedNumber: String) {
        val number = requestedNumber.trim()
        if (number.isEmpty()) {
            return
        }

        // Builds an smsto URI whose scheme-specific part is the number. `fromParts` encodes
        // characters such as '#'.
        val uri = Uri.fromParts(SMS_SCHEME, number, null)
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        startExternalActivity(intent, R.string.no_messaging_app)
    }

    /**
     * When no app can handle the intent, the given string resource is shown in a short toast.
     */
    private fun startExternalActivity(intent: Intent, unavailableMessage: Int) {
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(requireContext(), unavailableMessage, Toast.LENGTH_SHORT).show()
        }
    }

    private fun currentNumber(): String {
        // Prefers the field text. With no view it falls back to the pending prefill, then to an
        // empty string.
        return binding?.numberInput?.text?.toString() ?: pendingPrefill.orEmpty()
    }

    private fun applyPendingPrefill() {
        val prefill = pendingPrefill ?: return
        val numberInput = binding?.numberInput ?: return
        numberInput.setText(prefill)
        numberInput.setSelection(prefill.length)
        // Cleared only after the text is written, so a number set before the view exists is not
        // lost.
        pendingPrefill = null
    }

    private fun updateInputActions() {
        val binding = binding ?: return
        // `isNotBlank` disables calling for whitespace-only input, matching the trim in
        // `requestCall`.
        val hasNumber = currentNumber().isNotBlank()
        binding.callButton.isEnabled = hasNumber
        binding.callButton.alpha = if (hasNumber) ENABLED_ALPHA else DISABLED_ALPHA
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        binding.backspaceButton.visibility = if (hasNumber) View.VISIBLE else View.INVISIBLE
    }

    private fun loadDialerData() {
        // Clears old data and renders at once, so no stale matches show while the new load runs.
        lookupJob?.cancel()
        lookupReady = false
        allContacts = emptyList()
        recentCalls = emptyList()
        renderMatches()

        // Tied to the view lifecycle. The job is kept so `onStop` or a repeated start can cancel
        // it.
        lookupJob = viewLifecycleOwner.lifecycleScope.launch {
            // Both loads start before either is awaited, so they run at the same time.
            val contactsDeferred = async { contactsRepository.loadContacts() }
            val callsDeferred = async { callLogRepository.loadRecentCalls(DIALER_RECENT_CALL_LIMIT) }
            val contacts = contactsDeferred.await()
            val calls = callsDeferred.await()

            // A missing permission quietly gives an empty list. A failure also gives an empty
            // list, plus one toast even if both loads failed.
            allContacts = contacts.readContacts()
            recentCalls = calls.readRecentCalls()

            if (contacts is ProviderResult.Failure || calls is ProviderResult.Failure) {
                showLookupFailure()
            }

            lookupReady = true
            renderMatches()
        }
    }

    /**
     * Reduces a provider result to its list, with an empty list for every non-success case.
     */
    private fun ProviderResult<List<ContactEntry>>.readContacts(): List<ContactEntry> {
        return when (this) {
            is ProviderResult.Success -> value
            ProviderResult.PermissionRequired -> emptyList()
            is ProviderResult.Failure -> emptyList()
        }
    }

    private fun ProviderResult<List<CallLogEntry>>.readRecentCalls(): List<CallLogEntry> {
        return when (this) {
            is ProviderResult.Success -> value
            ProviderResult.PermissionRequired -> emptyList()
            is ProviderResult.Failure -> emptyList()
        }
    }

    private fun showLookupFailure() {
        Toast.makeText(requireContext(), R.string.dialer_lookup_failed, Toast.LENGTH_SHORT).show()
    }

    private fun renderMatches() {
        if (binding == null) {
            return
        }

        // An empty query clears both the actions and the matches.
        val query = currentNumber().trim()
        if (query.isEmpty()) {
            numberActionsAdapter.clearActions()
            submitMatches(emptyList())
            return
        }

        val hasDialableDigits = hasDialableDigits(query)
        val hasServiceCodeCharacters = containsServiceCodeCharacter(query)
        // "555" is matchable. "*123#" has service-code characters, and "+" has no digits, so
        // neither can use the contact actions, though the actions row is still shown.
        val matchableNumber = hasDialableDigits && !hasServiceCodeCharacters
        numberActionsAdapter.showActions(
            number = query,
            canUseContactActions = matchableNumber,
        )

        // Before the load finishes, only the actions are shown.
        if (!lookupReady) {
            submitMatches(emptyList())
            return
        }

        submitMatches(matchFinder.findMatches(query, allContacts, recentCalls))
    }

    private fun submitMatches(matches: List<DialerMatch>) {
        // The scroll reset runs after the new list is committed, so the first item is in view.
        matchesAdapter.submitList(matches) {
            resetMatchScroll()
        }
    }

    private fun resetMatchScroll() {
        val recyclerView = binding?.matchesRecyclerView ?: return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        // Stops any fling first so it cannot carry the list away from the top after the jump.
        recyclerView.stopScroll()
        layoutManager.scrollToPositionWithOffset(0, 0)
    }

    private fun hasDialableDigits(number: String): Boolean {
        return number.any { it in '0'..'9' }
    }

    private fun containsServiceCodeCharacter(number: String): Boolean {
        return number.contains('*') || number.contains('#')
    }

    private fun requireBinding(): FragmentKeypadBinding {
        // Throws `IllegalStateException` when there is no view. Callers on a path without a view
        // must check `binding` instead.
        return checkNotNull(binding) { "KeypadFragment view is not available" }
    }

    companion object {
        private const val ARG_INITIAL_NUMBER = "initial_number"
        private const val STATE_NUMBER = "number"
        private const val SMS_SCHEME = "smsto"
        /**
         * Upper limit on recent calls passed to the call log load.
         */
        private const val DIALER_RECENT_CALL_LIMIT = 100
        private const val ENABLED_ALPHA = 1f
        private const val DISABLED_ALPHA = 0.4f

        /**
         * The argument is stored only for a non-null number, and `onCreate` reads it only when
         * there is no saved state.
         */
        fun newInstance(initialNumber: String? = null): KeypadFragment {
            return KeypadFragment().apply {
                if (initialNumber != null) {
                    arguments = Bundle().apply {
                        putString(ARG_INITIAL_NUMBER, initialNumber)
                    }
                }
            }
        }
    }
}
