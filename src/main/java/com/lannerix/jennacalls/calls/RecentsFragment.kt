/*
 * Shows the device call log as a searchable list, switching between a permission panel, a loading
 * spinner, the list and an empty or error message. onStart checks the call-log permission,
 * registers a call-log ContentObserver and loads, and onStop undoes both. Each load runs in the
 * view lifecycle scope and hands its result to showCalls, showPermissionState or showFailureState.
 * Search edits re-filter the cached list, while call-log changes and contact cache revisions
 * trigger a reload. The flags isInitialLoading and hasLoadedCalls decide whether a spinner
 * replaces the list or the old list stays visible during a refresh.
 */
package com.lannerix.jennacalls.calls

import android.Manifest
import android.content.Context
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.lannerix.jennacalls.JennaCallsApplication
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.contacts.ContactMetadataCache
import com.lannerix.jennacalls.data.ProviderResult
import com.lannerix.jennacalls.databinding.FragmentRecentsBinding
import com.lannerix.jennacalls.telecom.OutgoingCallRequest
import com.lannerix.jennacalls.ui.SystemBarInsets
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RecentsFragment : Fragment(), RecentsAdapter.Listener {
    /**
     * Turns the filtered entries into the rows handed to the adapter.
     */
    private val recentListBuilder = RecentListBuilder()
    private var binding: FragmentRecentsBinding? = null
    private lateinit var adapter: RecentsAdapter
    private lateinit var repository: CallLogRepository
    internal lateinit var contactMetadataCache: ContactMetadataCache
    private lateinit var contentObserver: ContentObserver

    private var outgoingCallRequester: OutgoingCallRequester? = null
    /**
     * Last successful load, kept unfiltered so search runs in memory; cleared on permission loss,
     * on a first-load failure and when the view is destroyed.
     */
    private var allCalls: List<CallLogEntry> = emptyList()
    /**
     * Stops a second registration; registerContentObserver returns true early while this is set.
     */
    private var observerRegistered = false
    private var loadJob: Job? = null
    /**
     * True only while the first load of a view runs, so renderFilteredCalls leaves the spinner
     * alone instead of showing an empty list.
     */
    private var isInitialLoading = false
    /**
     * Once true, later reloads keep the current list on screen, and a failed refresh is only
     * logged.
     */
    private var hasLoadedCalls = false
    /**
     * Last contact cache revision already covered by a load, so the collector reloads only when
     * the revision moves past it.
     */
    internal var observedContactCacheRevision: Long = 0L

    /**
     * Registered as a field initializer, because the Activity Result API needs registration before
     * the fragment is created.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            onPermissionResult(granted)
        }

    private val searchWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        // Runs on every edit and only re-filters allCalls, without querying the provider.
        override fun afterTextChanged(s: Editable?) {
            renderFilteredCalls()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface fails here at attach time rather than on
        // the first tap.
        outgoingCallRequester = context as? OutgoingCallRequester
            ?: throw IllegalStateException("The host activity must implement OutgoingCallRequester")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contactMetadataCache = (requireActivity().application as JennaCallsApplication).contactMetadataCache
        repository = CallLogRepository(requireContext(), contactMetadataCache)
        // The main-looper handler makes onChange run on the main thread, where loadCalls can touch
        // views.
        contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                loadCalls()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val currentBinding = FragmentRecentsBinding.inflate(inflater, container, false)
        binding = currentBinding
        return currentBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val currentBinding = requireBinding()
        adapter = RecentsAdapter(this)
        currentBinding.recyclerView.adapter = adapter
        // Passes an extra clearance dimension along with the navigation bar padding.
        SystemBarInsets.applyNavigationBarPadding(
            currentBinding.recyclerView,
            resources.getDimensionPixelSize(R.dimen.floating_navigation_content_clearance),
        )
        currentBinding.searchInput.addTextChangedListener(searchWatcher)
        currentBinding.grantPermissionButton.setOnClickListener(::onGrantPermissionClicked)
        // Started once per view; the collection itself only runs while the view is STARTED.
        observeContactCache()
    }

    override fun onStart() {
        super.onStart()
        if (!repository.hasPermission()) {
            showPermissionState()
            return
        }
        // Snapshot before loading, so the collector, which restarts on each start, does not reload
        // a second time for the same revision.
        observedContactCacheRevision = contactMetadataCache.revisions.value
        // A failed registration has already shown the permission panel, so nothing is loaded.
        if (!registerContentObserver()) {
            return
        }
        // On return with a list already present, it is redrawn at once with the current query
        // while the refresh below runs.
        if (hasLoadedCalls) {
            renderFilteredCalls()
        }
        loadCalls()
    }

    override fun onStop() {
        // Stops updates while stopped; isInitialLoading is reset so a canceled first load cannot
        // block later renders.
        unregisterContentObserver()
        loadJob?.cancel()
        loadJob = null
        isInitialLoading = false
        super.onStop()
    }

    override fun onDestroyView() {
        binding?.let {
            it.searchInput.removeTextChangedListener(searchWatcher)
            it.recyclerView.adapter = null
        }
        binding = null
        // A new view starts with no list, so its first load shows the spinner again.
        allCalls = emptyList()
        hasLoadedCalls = false
        super.onDestroyView()
    }

    override fun onDetach() {
        outgoingCallRequester = null
        super.onDetach()
    }

    override fun onRecentCallRequested(call: CallLogEntry) {
        // Entries that cannot be dialed are ignored.
        if (!call.isCallable) {
            return
        }
        outgoingCallRequester?.requestOutgoingCall(
            OutgoingCallRequest(
                number = call.number,
                normalizedNumber = call.cachedNormalizedNumber,
                contactId = call.contactId,
            ),
        )
    }

    override fun onCallDetailsRequested(call: CallLogEntry) {
        startActivity(
            ContactDetailsActivity.createIntentForCall(
                requireContext(),
                call,
            ),
        )
    }

    private fun onGrantPermissionClicked(view: View) {
        permissionLauncher.launch(Manifest.permission.READ_CALL_LOG)
    }

    /**
     * On a grant, follows the same order as onStart: register the observer first, then load.
     */
    private fun onPermissionResult(granted: Boolean) {
        if (!granted) {
            showPermissionState()
            return
        }
        if (!registerContentObserver()) {
            return
        }
        loadCalls()
    }

    /**
     * Returns true when the observer is registered now or already was; false when permission is
     * missing or the registration is refused, and callers then skip loading.
     */
    private fun registerContentObserver(): Boolean {
        if (observerRegistered) {
            return true
        }
        if (!repository.hasPermission()) {
            return false
        }
        try {
            // Descendant notification is on, so changes to individual call rows also trigger
            // onChange.
            requireContext().contentResolver.registerContentObserver(
                CallLog.Calls.CONTENT_URI,
                true,
                contentObserver,
            )
        } catch (_: SecurityException) {
            showPermissionState()
            return false
        }
        observerRegistered = true
        return true
    }

    private fun unregisterContentObserver() {
        if (!observerRegistered) {
            return
        }
        requireContext().contentResolver.unregisterContentObserver(contentObserver)
        observerRegistered = false
    }

    /**
     * Example: on the first call hasLoadedCalls is false, so isInitialLoading becomes true and the
     * spinner shows; later calls leave the list in place until the result arrives.
     */
    internal fun loadCalls() {
        // Without a view there is nothing to render, and viewLifecycleOwner would throw.
        if (binding == null) {
            return
        }
        // Only the newest load may deliver a result.
        loadJob?.cancel()
        isInitialLoading = !hasLoadedCalls
        if (!hasLoadedCalls) {
            showLoadingState()
        }
        // The view lifecycle scope cancels this load when the view is destroyed.
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            when (val result = repository.loadRecentCalls()) {
                is ProviderResult.Success -> showCalls(result.value)
                ProviderResult.PermissionRequired -> showPermissionState()
                is ProviderResult.Failure -> showFailureState(result.error)
            }
        }
    }

    private fun showLoadingState() {
        val currentBinding = requireBinding()
        currentBinding.permissionPanel.visibility = View.GONE
        currentBinding.content.visibility = View.VISIBLE
        currentBinding.recyclerView.visibility = View.GONE
        currentBinding.emptyMessage.visibility = View.GONE
        currentBinding.progress.visibility = View.VISIBLE
    }

    private fun showCalls(calls: List<CallLogEntry>) {
        isInitialLoading = false
        hasLoadedCalls = true
        allCalls = calls
        val currentBinding = requireBinding()
        currentBinding.permissionPanel.visibility = View.GONE
        currentBinding.content.visibility = View.VISIBLE
        // Restores the normal empty text in case a failure message replaced it earlier.
        currentBinding.emptyMessage.setText(R.string.empty_recents)
        renderFilteredCalls()
    }

    private fun showPermissionState() {
        // Tolerates a missing view, since the permission callback and the observer can arrive
        // without one.
        val currentBinding = binding ?: return
        isInitialLoading = false
        hasLoadedCalls = false
        allCalls = emptyList()
        adapter.submitList(emptyList())
        currentBinding.content.visibility = View.GONE
        currentBinding.permissionPanel.visibility = View.VISIBLE
    }

    private fun showFailureState(error: Throwable) {
        val currentBinding = requireBinding()
        isInitialLoading = false
        // Example: a refresh that fails after a successful load logs and keeps the old list; a
        // failure with nothing loaded shows the error text, or the exception class name when it
        // has no message.
        if (hasLoadedCalls) {
            Log.e(LOG_TAG, "Recents could not be refreshed", error)
            renderFilteredCalls()
        } else {
            hasLoadedCalls = false
            allCalls = emptyList()
            adapter.submitList(emptyList())
            currentBinding.progress.visibility = View.GONE
            currentBinding.recyclerView.visibility = View.GONE
            currentBinding.emptyMessage.text =
                error.localizedMessage ?: error.javaClass.simpleName
            currentBinding.emptyMessage.visibility = View.VISIBLE
        }
    }

    private fun observeContactCache() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and starts again on each start.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                contactMetadataCache.revisions.collect { revision ->
                    if (revision != observedContactCacheRevision) {
                        observedContactCacheRevision = revision
                        // Contact metadata changed, so reload the call list.
                        loadCalls()
                    }
                }
            }
        }
    }

    private fun renderFilteredCalls() {
        val currentBinding = binding ?: return
        // Skips rendering during the first load and while the permission panel is up, so neither
        // state is overwritten.
        if (isInitialLoading || currentBinding.permissionPanel.visibility == View.VISIBLE) {
            return
        }
        // A null or blank query becomes empty, which matches every call.
        val query = currentBinding.searchInput.text?.toString()?.trim().orEmpty()
        val filteredCalls = allCalls.filter { call ->
            matchesQuery(call, query)
        }
        adapter.submitList(recentListBuilder.build(filteredCalls))
        currentBinding.progress.visibility = View.GONE
        // Either the list or the empty message is visible, never both.
        currentBinding.recyclerView.visibility =
            if (filteredCalls.isNotEmpty()) View.VISIBLE else View.GONE
        currentBinding.emptyMessage.visibility =
            if (filteredCalls.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun matchesQuery(call: CallLogEntry, query: String): Boolean {
        if (query.isEmpty()) {
            return true
        }
        // Case-insensitive substring match on the raw number or the contact name; a null name
        // never matches. Example: query "55" matches "+1 555 0100".
        return call.number.contains(query, ignoreCase = true) ||
            call.contactName?.contains(query, ignoreCase = true) == true
    }

    /**
     * Used where a view must exist; throws otherwise.
     */
    private fun requireBinding(): FragmentRecentsBinding =
        binding ?: throw IllegalStateException("RecentsFragment view is not available")

    private companion object {
        const val LOG_TAG = "RecentsFragment"
    }
}
