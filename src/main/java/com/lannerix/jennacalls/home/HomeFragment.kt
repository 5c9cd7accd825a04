/*
 * Shows a home screen with two horizontal contact lists, favorites and recommended, and a Google
 * sign-in card. A load goes from loadHomeData to ContactsRepository.loadContacts, then
 * loadRecommendations reads the last thirty days of outgoing calls, and HomeContactSectionsBuilder
 * turns both into sections that showSections passes to the two adapters. One ContentObserver is
 * registered on the contacts and call log URIs while the fragment is started, and each change it
 * sees then reloads the data, cancelling any load still running. Permission, progress, error and
 * sign-in state are shown by toggling views on the binding, which exists only between
 * onViewCreated and onDestroyView.
 */
package com.lannerix.jennacalls.home

import android.Manifest
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.lannerix.jennacalls.JennaCallsApplication
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.calls.CallLogEntry
import com.lannerix.jennacalls.calls.CallLogRepository
import com.lannerix.jennacalls.calls.ContactDetailsActivity
import com.lannerix.jennacalls.contacts.ContactEntry
import com.lannerix.jennacalls.contacts.ContactsRepository
import com.lannerix.jennacalls.data.ProviderResult
import com.lannerix.jennacalls.databinding.FragmentHomeBinding
import com.lannerix.jennacalls.ui.SystemBarInsets
import com.google.firebase.auth.FirebaseUser
import java.time.Clock
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Home screen with favorite and recommended contacts and Google sign-in. */
class HomeFragment : Fragment(R.layout.fragment_home), HomeContactAdapter.Listener, View.OnClickListener {
  /**
   * Non-null only from onViewCreated until onDestroyView; methods that can run outside that window
   * read it and return on null, while the rest go through requireBinding, which throws.
   */
  private var binding: FragmentHomeBinding? = null
  /**
   * Blocks a second sign-in launch while one is running; reset with each new or destroyed view,
   * because the coroutine belonged to the old view's scope.
   */
  private var signInInProgress = false
  private lateinit var favoritesAdapter: HomeContactAdapter
  private lateinit var recommendedAdapter: HomeContactAdapter
  private lateinit var contactsRepository: ContactsRepository
  private lateinit var callLogRepository: CallLogRepository
  private lateinit var clock: Clock
  private lateinit var sectionsBuilder: HomeContactSectionsBuilder
  /**
   * The running load, cancelled before each new load and on stop so an older load cannot overwrite
   * a newer one's sections.
   */
  private var homeLoadJob: Job? = null
  /**
   * True between onStart and onStop; dataObserver reloads only while it is set.
   */
  private var homeStarted = false
  /**
   * Kept per URI so a later call to registerDataObservers can add the call log registration
   * without registering contacts a second time.
   */
  private var contactsObserverRegistered = false
  private var callLogObserverRegistered = false
  /**
   * Shared by both URIs, so one unregisterContentObserver call removes both registrations.
   */
  private lateinit var dataObserver: ContentObserver

  /**
   * Read from the host activity on every access, so it works only while the fragment is attached.
   */
  private val application: JennaCallsApplication
    get() = requireActivity().application as JennaCallsApplication

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    contactsRepository = ContactsRepository(requireContext())
    callLogRepository = CallLogRepository(
      requireContext(),
      application.contactMetadataCache,
    )
    clock = Clock.systemDefaultZone()
    sectionsBuilder = HomeContactSectionsBuilder(ContactRecommendationScorer(clock))
    // Callbacks are posted to the main looper, because onChange touches views and the view
    // lifecycle scope.
    dataObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
      override fun onChange(selfChange: Boolean) {
        if (homeStarted) {
          loadHomeData()
        }
      }
    }
  }

  /**
   * Registered in a property initializer, which runs when the fragment is constructed and so
   * before it is created, as registerForActivityResult requires.
   */
  private val homePermissionLauncher: ActivityResultLauncher<Array<String>> =
    registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grantResults ->
      onHomePermissionsResult(grantResults)
    }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    binding = FragmentHomeBinding.bind(view)
    signInInProgress = false
    favoritesAdapter = HomeContactAdapter(listener = this)
    recommendedAdapter = HomeContactAdapter(listener = this)
    requireBinding().favoritesList.layoutManager = horizontalLayoutManager()
    requireBinding().favoritesList.adapter = favoritesAdapter
    requireBinding().recommendedList.layoutManager = horizontalLayoutManager()
    requireBinding().recommendedList.adapter = recommendedAdapter
    requireBinding().googleSignInButton.setOnClickListener(this)
    requireBinding().grantHomePermissionsButton.setOnClickListener(this)
    SystemBarInsets.applyNavigationBarPadding(
      requireBinding().homeScroll,
      resources.getDimensionPixelSize(R.dimen.floating_navigation_content_clearance),
    )
    // Both states are shown before onStart runs the first load.
    renderAuthenticationState()
    renderPermissionState()
  }

  override fun onStart() {
    super.onStart()
    homeStarted = true
    // Registers first so changes made during the load also trigger a reload.
    registerDataObservers()
    loadHomeData()
  }

  override fun onResume() {
    super.onResume()
    // Re-rendered on every resume, so the card reflects the current user after returning from
    // elsewhere.
    renderAuthenticationState()
  }

  override fun onStop() {
    homeStarted = false
    unregisterDataObservers()
    // The view scope would cancel the load only when the view is destroyed, so it is cancelled
    // here to stop work while the screen is not visible.
    homeLoadJob?.cancel()
    homeLoadJob = null
    super.onStop()
  }

  override fun onDestroyView() {
    // Detaches the adapters so the RecyclerViews release their views before the binding is
    // dropped.
    binding?.favoritesList?.adapter = null
    binding?.recommendedList?.adapter = null
    homeStarted = false
    signInInProgress = false
    binding = null
    super.onDestroyView()
  }

  override fun onClick(view: View) {
    when (view.id) {
      R.id.google_sign_in_button -> startGoogleSignIn()
      R.id.grant_home_permissions_button -> requestMissingHomePermissions()
    }
  }

  override fun onHomeContactSelected(contact: ContactEntry) {
    startActivity(ContactDetailsActivity.createIntentForContact(requireContext(), contact))
  }

  private fun horizontalLayoutManager(): LinearLayoutManager {
    return LinearLayoutManager(
      requireContext(),
      LinearLayoutManager.HORIZONTAL,
      false,
    )
  }

  /**
   * Requests only the permissions still missing; when none are missing it reloads instead of
   * launching an empty request.
   */
  private fun requestMissingHomePermissions() {
    val missingPermissions = ArrayList<String>()
    if (!contactsRepository.hasPermission()) {
      missingPermissions.add(Manifest.permission.READ_CONTACTS)
    }
    if (!callLogRepository.hasPermission()) {
      missingPermissions.add(Manifest.permission.READ_CALL_LOG)
    }
    if (missingPermissions.isEmpty()) {
      loadHomeData()
      return
    }

    homePermissionLauncher.launch(missingPermissions.toTypedArray())
  }

  /**
   * The result map is not read; each step checks the repositories again, so a partial grant works:
   * with contacts granted and call log denied, only the contacts observer is registered and the
   * card shows the call log text.
   */
  private fun onHomePermissionsResult(grantResults: Map<String, Boolean>) {
    registerDataObservers()
    renderPermissionState()
    loadHomeData()
  }

  /**
   * Each URI is registered once and only while its permission is held; notifyForDescendants is
   * true, so changes under child URIs also fire. A SecurityException skips any remaining
   * registration and shows the data error.
   */
  private fun registerDataObservers() {
    val contentResolver = requireContext().contentResolver
    try {
      if (contactsRepository.hasPermission() && !contactsObserverRegistered) {
        contentResolver.registerContentObserver(
          ContactsContract.AUTHORITY_URI,
          true,
          dataObserver,
        )
        contactsObserverRegistered = true
      }
      if (callLogRepository.hasPermission() && !callLogObserverRegistered) {
        contentResolver.registerContentObserver(
          CallLog.Calls.CONTENT_URI,
          true,
          dataObserver,
        )
        callLogObserverRegistered = true
      }
    } catch (error: SecurityException) {
      showDataFailure(error)
    }
  }

  private fun unregisterDataObservers() {
    if (!contactsObserverRegistered && !callLogObserverRegistered) {
      return
    }

    requireContext().contentResolver.unregisterContentObserver(dataObserver)
    contactsObserverRegistered = false
    callLogObserverRegistered = false
  }

  /**
   * Returns when there is no view. Without contacts permission it shows empty sections and
   * launches no coroutine.
   */
  private fun loadHomeData() {
    val currentBinding = binding ?: return
    homeLoadJob?.cancel()
    renderPermissionState()
    currentBinding.homeDataError.visibility = View.GONE
    if (!contactsRepository.hasPermission()) {
      currentBinding.homeProgress.visibility = View.GONE
      showSections(
        HomeContactSections(
          favorites = emptyList(),
          recommended = emptyList(),
        ),
      )
      return
    }

    currentBinding.homeProgress.visibility = View.VISIBLE
    // Runs in the view lifecycle scope, so it also ends when the view is destroyed.
    homeLoadJob = viewLifecycleOwner.lifecycleScope.launch {
      when (val result = contactsRepository.loadContacts()) {
        is ProviderResult.Success -> loadRecommendations(result.value)
        ProviderResult.PermissionRequired -> showContactsPermissionRequired()
        is ProviderResult.Failure -> showDataFailure(result.error)
      }
    }
  }

  private suspend fun loadRecommendations(contacts: List<ContactEntry>) {
    // Runs before the call log permission check, so the cache follows the contacts list on every
    // successful contacts load.
    application.contactMetadataCacheManager.replaceFromContacts(contacts)
    if (!callLogRepository.hasPermission()) {
      showHomeData(contacts, emptyList())
      return
    }

    // Thirty days is 2,592,000,000 ms, so a clock at 3,000,000,000 ms gives since = 408,000,000 ms.
    val since = clock.instant().minus(RECOMMENDATION_HISTORY).toEpochMilli()
    when (val result = callLogRepository.loadOutgoingCallsSince(since)) {
      is ProviderResult.Success -> showHomeData(contacts, result.value)
      ProviderResult.PermissionRequired -> showCallLogPermissionRequired(contacts)
      is ProviderResult.Failure -> {
        showHomeData(contacts, emptyList())
        showDataFailure(result.error, clearSections = false)
      }
    }
  }

  private fun showHomeData(contacts: List<ContactEntry>, calls: List<CallLogEntry>) {
    val sections = sectionsBuilder.build(contacts, calls)
    requireBinding().homeProgress.visibility = View.GONE
    showSections(sections)
  }

  /**
   * A section with no items is hidden entirely rather than shown empty.
   */
  private fun showSections(sections: HomeContactSections) {
    favoritesAdapter.submitList(sections.favorites)
    recommendedAdapter.submitList(sections.recommended)
    requireBinding().apply {
      favoritesSection.visibility = if (sections.favorites.isEmpty()) View.GONE else View.VISIBLE
      recommendedSection.visibility = if (sections.recommended.isEmpty()) View.GONE else View.VISIBLE
    }
  }

  private fun showContactsPermissionRequired() {
    requireBinding().homeProgress.visibility = View.GONE
    showSections(HomeContactSections(emptyList(), emptyList()))
    renderPermissionState()
  }

  /**
   * Replaces the description that renderPermissionState set with the call log text, while contacts
   * stay visible.
   */
  private fun showCallLogPermissionRequired(contacts: List<ContactEntry>) {
    showHomeData(contacts, emptyList())
    requireBinding().apply {
      homePermissionDescription.setText(R.string.home_call_log_permission_description)
      homePermissionCard.visibility = View.VISIBLE
    }
  }

  /**
   * Returns silently without a view; clearSections false keeps sections already shown.
   */
  private fun showDataFailure(error: Throwable, clearSections: Boolean = true) {
    val currentBinding = binding ?: return
    currentBinding.homeProgress.visibility = View.GONE
    if (clearSections) {
      showSections(HomeContactSections(emptyList(), emptyList()))
    }
    Log.e(LOG_TAG, "Home contacts could not be loaded", error)
    currentBinding.homeDataError.setText(R.string.home_data_failed)
    currentBinding.homeDataError.visibility = View.VISIBLE
  }

  private fun renderPermissionState() {
    val currentBinding = binding ?: return
    val hasContacts = contactsRepository.hasPermission()
    val hasCallLog = callLogRepository.hasPermission()
    // The card is hidden only when both permissions are granted.
    currentBinding.homePermissionCard.visibility =
      if (hasContacts && hasCallLog) View.GONE else View.VISIBLE
    currentBinding.homePermissionDescription.setText(
      permissionDescription(hasContacts, hasCallLog),
    )
  }

  /**
   * Neither granted gives the combined text, only call log granted gives the contacts text, and
   * only contacts granted gives the call log text.
   */
  private fun permissionDescription(hasContacts: Boolean, hasCallLog: Boolean): Int {
    return when {
      !hasContacts && !hasCallLog -> R.string.home_permissions_description
      !hasContacts -> R.string.home_contacts_permission_description
      else -> R.string.home_call_log_permission_description
    }
  }

  private fun startGoogleSignIn() {
    if (signInInProgress) {
      return
    }

    setSignInInProgress(true)
    requireBinding().signInError.visibility = View.GONE
    application.analytics.logGoogleSignInStarted()

    viewLifecycleOwner.lifecycleScope.launch {
      val user = try {
        application.googleAuthManager.signIn(requireActivity())
      } catch (error: CancellationException) {
        throw error
      } catch (error: GetCredentialCancellationException) {
        setSignInInProgress(false)
        return@launch
      } catch (error: Exception) {
        // Any other error becomes a null user and takes the failure path below.
        null
      }

      if (user != null) {
        application.analytics.logGoogleSignInSucceeded()
        setSignInInProgress(false)
        // Rendered before the upsert, so the sign-in card hides even if synchronization fails.
        renderAuthenticationState()
        synchronizeUser(user)
      } else {
        application.analytics.logGoogleSignInFailed()
        setSignInInProgress(false)
        requireBinding().signInError.visibility = View.VISIBLE
      }
    }
  }

  /**
   * A failed upsert shows only the sync error; the user stays signed in, and cancellation is
   * rethrown as in startGoogleSignIn.
   */
  private suspend fun synchronizeUser(user: FirebaseUser) {
    try {
      application.authenticatedUserSynchronizer.upsert(user)
      application.analytics.logUserUpsertSucceeded()
      requireBinding().userSyncError.visibility = View.GONE
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      application.analytics.logUserUpsertFailed()
      requireBinding().userSyncError.visibility = View.VISIBLE
    }
  }

  private fun setSignInInProgress(inProgress: Boolean) {
    signInInProgress = inProgress
    requireBinding().apply {
      googleSignInButton.isEnabled = !inProgress
      googleSignInButton.setText(if (inProgress) R.string.signing_in else R.string.sign_in_with_google)
    }
  }

  private fun renderAuthenticationState() {
    val currentBinding = binding ?: return
    val signedIn = application.googleAuthManager.currentUser != null
    currentBinding.authenticationCard.visibility = if (signedIn) View.GONE else View.VISIBLE
    currentBinding.signedOutContent.visibility = if (signedIn) View.GONE else View.VISIBLE
    // Each branch hides the error that cannot apply to its state: the sign-in error once signed
    // in, the sync error once signed out.
    if (signedIn) {
      currentBinding.signInError.visibility = View.GONE
    } else {
      currentBinding.userSyncError.visibility = View.GONE
    }
  }

  private fun requireBinding(): FragmentHomeBinding {
    // Throws IllegalArgumentException, so callers must run only while the view exists.
    return binding ?: throw IllegalArgumentException("Home view is not available")
  }

  private companion object {
    const val LOG_TAG = "HomeFragment"

    /** How far back outgoing calls are loaded for recommendations. */
    val RECOMMENDATION_HISTORY: Duration = Duration.ofDays(30)
  }
}
