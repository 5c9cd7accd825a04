/*
 * Shows the device contacts with a search box, and loading, empty, failure and permission-request
 * states; call requests go to the host activity. onAttach takes the host as an
 * OutgoingCallRequester. onCreate builds the repository and a main-thread ContentObserver.
 * onViewCreated wires up the adapter and the search box. onStart registers the observer and loads
 * only when the permission is held; onStop unregisters it and cancels loading. Each load stores
 * its result in allContacts, and renderFilteredContacts filters that list by the search text and
 * submits it. isLoading and the permission panel's visibility stop the search from overwriting the
 * loading and permission states.
 */
package com.lannerix.jennacalls.contacts

import android.content.Context
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.calls.ContactDetailsActivity
import com.lannerix.jennacalls.calls.OutgoingCallRequester
import com.lannerix.jennacalls.data.ProviderResult
import com.lannerix.jennacalls.databinding.FragmentContactsBinding
import com.lannerix.jennacalls.telecom.OutgoingCallRequest
import com.lannerix.jennacalls.ui.SystemBarInsets
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ContactsFragment : Fragment(), ContactsAdapter.Listener {
    /**
     * Non-null only between onCreateView and onDestroyView. Paths that may run without a view
     * check it instead of calling requireBinding.
     */
    private var binding: FragmentContactsBinding? = null
    private lateinit var repository: ContactsRepository
    private lateinit var adapter: ContactsAdapter
    private lateinit var contentObserver: ContentObserver
    private var outgoingCallRequester: OutgoingCallRequester? = null
    /**
     * Only the latest load is tracked; starting a new one cancels the previous one.
     */
    private var loadJob: Job? = null
    /**
     * Holds the unfiltered result of the last successful load. Searching filters this list instead
     * of querying again.
     */
    private var allContacts: List<ContactEntry> = emptyList()
    /**
     * Keeps registration and unregistration paired, so the observer is never registered twice or
     * unregistered when it isn't registered.
     */
    private var observerRegistered = false
    /**
     * Set when a load starts and cleared when any result state is shown. While it is true, search
     * input cannot hide the progress spinner with old rows.
     */
    private var isLoading = false
    /**
     * Registered in a property initializer so the launcher exists before the fragment is created,
     * as the Activity Result API requires.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onPermissionResult(granted)
    }
    private val searchWatcher = object : TextWatcher {
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(text: Editable?) {
            renderFilteredContacts()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time if the host lacks the interface; the reference is cleared in
        // onDetach.
        outgoingCallRequester = context as? OutgoingCallRequester
            ?: throw IllegalStateException("The host activity must implement OutgoingCallRequester")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ContactsRepository(requireContext())
        // The main-looper Handler makes onChange run on the main thread, where loadContacts
        // touches views. Any change under the contacts authority reloads the whole list.
        contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                loadContacts()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding = FragmentContactsBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = requireBinding()
        adapter = ContactsAdapter(this)
        binding.recyclerView.adapter = adapter
        SystemBarInsets.applyNavigationBarPadding(
            binding.recyclerView,
            resources.getDimensionPixelSize(R.dimen.floating_navigation_content_clearance),
        )
        binding.searchInput.addTextChangedListener(searchWatcher)
        binding.grantPermissionButton.setOnClickListener {
            onGrantPermissionClicked(it)
        }
    }

    override fun onStart() {
        super.onStart()
        // Without the permission, no observer is registered and nothing is queried; the permission
        // panel is shown instead.
        if (!repository.hasPermission()) {
            showPermissionState()
            return
        }
        registerContentObserver()
        loadContacts()
    }

    override fun onStop() {
        unregisterContentObserver()
        // Cancels the in-flight query so no result is drawn while stopped. Resetting isLoading
        // keeps later renders from being blocked.
        loadJob?.cancel()
        loadJob = null
        isLoading = false
        super.onStop()
    }

    override fun onDestroyView() {
        // Detaches the watcher and the adapter so the discarded views stop referring to them.
        binding?.let { boundView ->
            boundView.searchInput.removeTextChangedListener(searchWatcher)
            boundView.recyclerView.adapter = null
        }
        binding = null
        allContacts = emptyList()
        super.onDestroyView()
    }

    override fun onDetach() {
        outgoingCallRequester = null
        super.onDetach()
    }

    override fun onContactCallRequested(contact: ContactEntry) {
        if (!contact.isCallable) {
            return
        }
        // After onDetach the requester is null and the request is dropped.
        outgoingCallRequester?.requestOutgoingCall(
            OutgoingCallRequest(
                contact.number,
                contact.normalizedNumber,
                contact.contactId,
            ),
        )
    }

    override fun onContactSelected(contact: ContactEntry) {
        startActivity(ContactDetailsActivity.createIntentForContact(requireContext(), contact))
    }

    private fun onGrantPermissionClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        permissionLauncher.launch(android.Manifest.permission.READ_CONTACTS)
    }

    private fun onPermissionResult(granted: Boolean) {
        if (!granted) {
            showPermissionState()
            return
        }
        registerContentObserver()
        loadContacts()
    }

    private fun registerContentObserver() {
        // Skips registration when already registered, or when the permission has been revoked
        // since it was last checked.
        if (observerRegistered || !repository.hasPermission()) {
            return
        }
        try {
            requireContext().contentResolver.registerContentObserver(
                ContactsContract.AUTHORITY_URI,
                true,
                contentObserver,
            )
            observerRegistered = true
        } catch (exception: SecurityException) {
            showPermissionState()
        }
    }

    private fun unregisterContentObserver() {
        if (!observerRegistered) {
            return
        }
        requireContext().contentResolver.unregisterContentObserver(contentObserver)
        observerRegistered = false
    }

    private fun loadContacts() {
        // viewLifecycleOwner and the state views need a view. Without one, for example when the
        // observer fires after onDestroyView, the reload is skipped.
        if (binding == null) {
            return
        }
        loadJob?.cancel()
        isLoading = true
        showLoadingState()
        // Uses the view's lifecycle scope, so the job is also cancelled when the view is
        // destroyed.
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            when (val result = repository.loadContacts()) {
                is ProviderResult.Success -> showContacts(result.value)
                ProviderResult.PermissionRequired -> showPermissionState()
                is ProviderResult.Failure -> showFailureState(result.error)
            }
        }
    }

    private fun showLoadingState() {
        val currentBinding = requireBinding()
        currentBinding.permissionPanel.isVisible = false
        // Shows the content area with only the spinner visible; the list and empty message stay
        // hidden until a result arrives.
        currentBinding.content.isVisible = true
        currentBinding.recyclerView.isVisible = false
        currentBinding.emptyMessage.isVisible = false
        currentBinding.progress.isVisible = true
    }

    private fun showContacts(contacts: List<ContactEntry>) {
        isLoading = false
        allContacts = contacts
        // Restores the normal empty text, which showFailureState may have replaced with an error
        // message.
        requireBinding().emptyMessage.setText(R.string.empty_contacts)
        renderFilteredContacts()
    }

    private fun showPermissionState() {
        val currentBinding = binding ?: return
        isLoading = false
        allContacts = emptyList()
        // Clears the adapter so old rows cannot reappear when the content area is shown again.
        adapter.submitList(emptyList())
        currentBinding.content.isVisible = false
        currentBinding.permissionPanel.isVisible = true
    }

    private fun showFailureState(error: Throwable) {
        val currentBinding = requireBinding()
        isLoading = false
        allContacts = emptyList()
        adapter.submitList(emptyList())
        currentBinding.progress.isVisible = false
        currentBinding.recyclerView.isVisible = false
        // Falls back to the exception's class name when it has no localized message.
        currentBinding.emptyMessage.text = error.localizedMessage ?: error.javaClass.simpleName
        currentBinding.emptyMessage.isVisible = true
    }

    private fun renderFilteredContacts() {
        val currentBinding = binding ?: return
        // During a load or while the permission panel is shown, typing leaves the display
        // unchanged.
        if (isLoading || currentBinding.permissionPanel.isVisible) {
            return
        }
        // An empty or all-whitespace query becomes "", and every contact matches it.
        val query = currentBinding.searchInput.text?.toString().orEmpty().trim()
        // Keep only the first matching row of each contact.
        val filteredContacts = allContacts.filter { contact ->
            matchesQuery(contact, query)
        }.distinctBy { contact ->
            contact.contactId
        }
        adapter.submitList(filteredContacts)
        currentBinding.progress.isVisible = false
        currentBinding.recyclerView.isVisible = filteredContacts.isNotEmpty()
        // When nothing matches, the empty message shows whatever text was set last.
        currentBinding.emptyMessage.isVisible = filteredContacts.isEmpty()
    }

    private fun matchesQuery(contact: ContactEntry, query: String): Boolean {
        if (query.isEmpty()) {
            return true
        }

        // Case-insensitive substring match on the number, the normalized number or the name, with
        // null fields treated as empty. For example, the query "jo" matches the name "John" but no
        // number.
        return contact.number.contains(query, ignoreCase = true) ||
            contact.normalizedNumber.orEmpty().contains(query, ignoreCase = true) ||
            contact.name.orEmpty().contains(query, ignoreCase = true)
    }

    /**
     * Throws when no view exists. Only paths that run while the view exists call it.
     */
    private fun requireBinding(): FragmentContactsBinding =
        binding ?: throw IllegalStateException("ContactsFragment view is not available")
}
