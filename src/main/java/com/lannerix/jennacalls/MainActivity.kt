/*
 * Hosts the app's main screen and gates it on the dialer role. While the role is missing or
 * unavailable, a setup panel is shown; once it is held, the bottom navigation swaps tab fragments
 * in one container. Role state is rechecked on create, on resume and after the role request
 * returns. Each check can build the content once, replay a pending dial number onto the keypad and
 * refresh a banner naming the first call-alert problem found. The pending number, the selected tab
 * and the call coordinator's state are saved across recreation.
 */
package com.lannerix.jennacalls

import android.Manifest
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.lifecycle.Lifecycle
import com.google.android.material.button.MaterialButton
import com.lannerix.jennacalls.calls.OutgoingCallRequester
import com.lannerix.jennacalls.calls.RecentsFragment
import com.lannerix.jennacalls.contacts.ContactsFragment
import com.lannerix.jennacalls.databinding.ActivityMainBinding
import com.lannerix.jennacalls.dialer.KeypadFragment
import com.lannerix.jennacalls.home.HomeFragment
import com.lannerix.jennacalls.home.NotificationsActivity
import com.lannerix.jennacalls.home.SettingsActivity
import com.lannerix.jennacalls.telecom.OutgoingCallCoordinator
import com.lannerix.jennacalls.telecom.OutgoingCallRequest
import com.lannerix.jennacalls.ui.AccentThemedActivity
import com.lannerix.jennacalls.ui.SystemBarInsets

class MainActivity : AccentThemedActivity(), OutgoingCallRequester, Toolbar.OnMenuItemClickListener {
    private lateinit var binding: ActivityMainBinding
    private lateinit var outgoingCallCoordinator: OutgoingCallCoordinator
    private lateinit var roleManager: RoleManager
    /**
     * Makes initializeContent run its body at most once per activity instance, even though
     * updateDialerRoleGate calls it on every resume while the role is held.
     */
    private var contentInitialized = false
    /**
     * Restored from saved state in onCreate, so after recreation the same tab is checked and
     * shown.
     */
    private var selectedNavigationItem = R.id.navigation_home
    /**
     * Holds a number from an ACTION_DIAL intent until the dialer role is held; null means nothing
     * is waiting, while an empty string still opens the keypad with no prefill.
     */
    private var pendingDialNumber: String? = null

    // Nothing fills this list yet, so the toolbar shows the plain notifications icon.
    private val homeNotifications: List<String> = emptyList()

    /**
     * The role screen's result is not read; the role is queried again so the panels match whatever
     * the user chose.
     */
    private val dialerRoleLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            updateDialerRoleGate()
        }
    /**
     * Reevaluates the banner whether or not permission was granted, so a denial leaves a banner
     * pointing at the next step.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            updateCallAlertBanner()
        }
    /**
     * Last issue computed by updateCallAlertBanner; repairCallAlerts acts on this value, not on a
     * fresh check.
     */
    private var currentAlertIssue: CallAlertIssue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBarInsets.applyStatusBarInset(binding.root)
        SystemBarInsets.applyNavigationBarInset(binding.bottomNavigationContainer)
        roleManager = getSystemService(RoleManager::class.java)
        // The coordinator restores its own state from the same bundle it writes into in
        // onSaveInstanceState.
        outgoingCallCoordinator = OutgoingCallCoordinator(this, savedInstanceState)
        selectedNavigationItem =
            savedInstanceState?.getInt(STATE_SELECTED_NAVIGATION, R.id.navigation_home) ?: R.id.navigation_home
        pendingDialNumber = savedInstanceState?.getString(STATE_PENDING_DIAL_NUMBER)

        bindSetupActions()
        bindNavigation()
        // Read before the role gate runs, so a dial intent that starts the activity is shown on
        // the keypad within the same updateDialerRoleGate call.
        readDialIntent(intent)
        updateDialerRoleGate()
        if (isDialerRoleHeld()) {
            outgoingCallCoordinator.resumePendingOutgoingCall()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that getIntent returns the new one.
        setIntent(intent)
        readDialIntent(intent)
        if (isDialerRoleHeld()) {
            // Without the role, the number stays in pendingDialNumber until a later role check
            // shows it.
            showPendingDialRequest()
        }
    }

    override fun onResume() {
        super.onResume()
        jennaCallsApplication.contactMetadataCacheManager.refreshIfNeeded()
        // Runs on every return to the activity, including coming back from the role screen or a
        // settings page opened by repairCallAlerts, so panels and banner catch up.
        updateDialerRoleGate()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_SELECTED_NAVIGATION, selectedNavigationItem)
        outgoingCallCoordinator.onSaveInstanceState(outState)
        outState.putString(STATE_PENDING_DIAL_NUMBER, pendingDialNumber)
    }

    override fun requestOutgoingCall(request: OutgoingCallRequest) {
        outgoingCallCoordinator.requestOutgoingCall(request)
    }

    /**
     * Also called directly by the home toolbar's action button in renderToolbar.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_notifications -> {
            startActivity(Intent(this, NotificationsActivity::class.java))
            true
        }
        R.id.action_settings -> {
            startActivity(Intent(this, SettingsActivity::class.java))
            true
        }
        else -> false
    }

    private fun bindSetupActions() {
        binding.defaultDialerButton.setOnClickListener { requestDialerRole() }
        binding.fixCallAlertsButton.setOnClickListener { repairCallAlerts() }
    }

    private fun bindNavigation() {
        binding.toolbar.setOnMenuItemClickListener(this)
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                // Only these four tabs are accepted; returning false for any other item leaves the
                // selection unchanged.
                R.id.navigation_home,
                R.id.navigation_recents,
                R.id.navigation_contacts,
                R.id.navigation_keypad -> {
                    showDestination(item.itemId)
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Three outcomes: with the role unavailable, the setup panel is shown with its button
     * disabled; with it available but not held, the setup panel stays with the button enabled;
     * with it held, the app panel is shown, content is built, any pending number goes to the
     * keypad and the banner is refreshed.
     */
    private fun updateDialerRoleGate() {
        val dialerAvailable = roleManager.isRoleAvailable(RoleManager.ROLE_DIALER)
        val dialerHeld = dialerAvailable && roleManager.isRoleHeld(RoleManager.ROLE_DIALER)

        binding.setupPanel.isVisible = !dialerHeld
        binding.appPanel.isVisible = dialerHeld

        if (!dialerAvailable) {
            binding.setupDescription.setText(R.string.default_role_unavailable)
            binding.defaultDialerButton.isEnabled = false
            currentAlertIssue = null
            binding.callAlertCard.isVisible = false
            return
        }

        binding.setupDescription.setText(R.string.setup_description)
        binding.defaultDialerButton.isEnabled = true
        if (!dialerHeld) {
            currentAlertIssue = null
            binding.callAlertCard.isVisible = false
            return
        }

        // Order matters: initializeContent skips the saved tab when a number is pending, and
        // showPendingDialRequest then opens the keypad instead.
        initializeContent()
        showPendingDialRequest()
        updateCallAlertBanner()
    }

    private fun requestDialerRole() {
        // Checked again at click time, since availability may have changed after the gate last
        // ran.
        if (!roleManager.isRoleAvailable(RoleManager.ROLE_DIALER)) {
            binding.setupDescription.setText(R.string.default_role_unavailable)
            binding.defaultDialerButton.isEnabled = false
            return
        }
        dialerRoleLauncher.launch(roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER))
    }

    private fun isDialerRoleHeld(): Boolean {
        return roleManager.isRoleAvailable(RoleManager.ROLE_DIALER) &&
            roleManager.isRoleHeld(RoleManager.ROLE_DIALER)
    }

    private fun initializeContent() {
        if (contentInitialized) return
        contentInitialized = true
        // Checks the restored tab even when a pending number means the keypad will replace it
        // right after.
        binding.bottomNavigation.menu.findItem(selectedNavigationItem).isChecked = true
        if (pendingDialNumber == null) showDestination(selectedNavigationItem)
    }

    /**
     * Reuses a fragment already added under the destination's tag and adds the new instance only
     * when none exists; the freshly created one is otherwise dropped.
     */
    private fun showDestination(itemId: Int, keypadPrefill: String? = null) {
        val destination = createDestination(itemId, keypadPrefill)
        val fragmentManager = supportFragmentManager
        val existingFragment = fragmentManager.findFragmentByTag(destination.tag)
        val fragment = existingFragment ?: destination.fragment

        fragmentManager.commit {
            // Every fragment, including the one about to be shown, is hidden and capped at
            // CREATED; the later show and the RESUMED cap in the same transaction override this
            // for the target, so only the visible tab stays resumed.
            fragmentManager.fragments.forEach { existing ->
                hide(existing)
                setMaxLifecycle(existing, Lifecycle.State.CREATED)
            }
            if (existingFragment == null) {
                add(R.id.main_fragment_container, fragment, destination.tag)
            } else {
                show(existingFragment)
            }
            setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
            setPrimaryNavigationFragment(fragment)
        }

        // A reused keypad was built with an older argument, so the number is also pushed in
        // directly.
        if (fragment is KeypadFragment && keypadPrefill != null) {
            fragment.prefillNumber(keypadPrefill)
        }
        selectedNavigationItem = itemId
        binding.bottomNavigation.menu.findItem(itemId).isChecked = true
        renderToolbar(itemId, destination.titleResource)
        jennaCallsApplication.analytics.logNavigation(destination.tag)
    }

    private fun renderToolbar(itemId: Int, titleResource: Int) {
        // Cleared on every switch so home's items don't remain on other tabs; only home inflates a
        // menu.
        binding.toolbar.menu.clear()
        if (itemId == R.id.navigation_keypad) {
            binding.toolbar.isVisible = false
            return
        }
        binding.toolbar.isVisible = true
        binding.toolbar.setTitle(titleResource)
        if (itemId != R.id.navigation_home) return
        binding.toolbar.inflateMenu(R.menu.home_toolbar)
        // Picks the icon from homeNotifications.
        val icon = if (homeNotifications.isEmpty()) {
            R.drawable.ic_notifications
        } else {
            R.drawable.ic_notifications_unread
        }
        val notifications = binding.toolbar.menu.findItem(R.id.action_notifications).setIcon(icon)
        // A narrow toolbar shows an item's icon without its title, so the action is a button that
        // shows both.
        (notifications.actionView as MaterialButton).apply {
            setIconResource(icon)
            setOnClickListener { onMenuItemClick(notifications) }
        }
    }

    /**
     * Any id other than home, contacts or keypad falls through to recents.
     */
    private fun createDestination(itemId: Int, keypadPrefill: String?): Destination = when (itemId) {
        R.id.navigation_home -> Destination(TAG_HOME, R.string.home, HomeFragment())
        R.id.navigation_contacts -> Destination(TAG_CONTACTS, R.string.contacts, ContactsFragment())
        R.id.navigation_keypad -> Destination(
            tag = TAG_KEYPAD,
            titleResource = R.string.keypad,
            fragment = KeypadFragment.newInstance(keypadPrefill),
        )
        else -> Destination(TAG_RECENTS, R.string.recents, RecentsFragment())
    }

    private fun readDialIntent(intent: Intent?) {
        // Intents other than ACTION_DIAL leave pendingDialNumber as it was.
        if (intent == null || intent.action != Intent.ACTION_DIAL) return
        pendingDialNumber = readDialNumber(intent.data)
        // Clearing the action means a later read of this same intent object finds no ACTION_DIAL
        // and does not queue the number again.
        intent.action = null
    }

    // Only tel: URIs yield a number; any other scheme gives an empty one.
    private fun readDialNumber(uri: Uri?): String {
        // For example, tel:5551234 gives 5551234, while a missing or non-tel URI gives an empty
        // string.
        return if (uri?.scheme == PhoneScheme.TEL) uri.schemeSpecificPart.orEmpty() else ""
    }

    private fun showPendingDialRequest() {
        val numberToDial = pendingDialNumber ?: return
        // Cleared before showing so the number opens the keypad only once, even though the role
        // gate runs again on each resume.
        pendingDialNumber = null
        showDestination(R.id.navigation_keypad, numberToDial)
    }

    private fun updateCallAlertBanner() {
        // This is rechecked here because it is also called from the permission result, outside
        // updateDialerRoleGate.
        if (!isDialerRoleHeld()) {
            currentAlertIssue = null
            binding.callAlertCard.isVisible = false
            return
        }

        currentAlertIssue = findCallAlertIssue()
        when (currentAlertIssue) {
            null -> binding.callAlertCard.isVisible = false
            // These three issues share one message; repairCallAlerts still opens a different
            // screen for each.
            CallAlertIssue.NOTIFICATION_PERMISSION,
            CallAlertIssue.NOTIFICATIONS_DISABLED,
            CallAlertIssue.INCOMING_CHANNEL_DISABLED -> {
                binding.callAlertTitle.setText(R.string.notification_permission_title)
                binding.callAlertDescription.setText(R.string.notification_permission_description)
                binding.callAlertCard.isVisible = true
            }
            CallAlertIssue.FULL_SCREEN_PERMISSION -> {
                binding.callAlertTitle.setText(R.string.full_screen_permission_title)
                binding.callAlertDescription.setText(R.string.full_screen_permission_description)
                binding.callAlertCard.isVisible = true
            }
            CallAlertIssue.OVERLAY_PERMISSION -> {
                binding.callAlertTitle.setText(R.string.overlay_permission_title)
                binding.callAlertDescription.setText(R.string.overlay_permission_description)
                binding.callAlertCard.isVisible = true
            }
        }
    }

    /**
     * Returns only the first failing check, in this order: notification permission, app
     * notifications, incoming channel importance, overlay, then full-screen intent. For example,
     * with notifications off and no overlay permission, NOTIFICATIONS_DISABLED is reported; once
     * it is fixed, the next resume surfaces OVERLAY_PERMISSION.
     */
    private fun findCallAlertIssue(): CallAlertIssue? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Once the runtime prompt has been launched, a missing grant sends the user to the
            // app's notification settings rather than to the prompt again.
            return if (hasRequestedNotificationPermission()) {
                CallAlertIssue.NOTIFICATIONS_DISABLED
            } else {
                CallAlertIssue.NOTIFICATION_PERMISSION
            }
        }

        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            return CallAlertIssue.NOTIFICATIONS_DISABLED
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        val channel = notificationManager.getNotificationChannel(INCOMING_CALLS_CHANNEL_ID)
        // A channel that doesn't exist yet is not treated as a problem; one below IMPORTANCE_HIGH,
        // such as IMPORTANCE_DEFAULT, is.
        if (channel != null && channel.importance < NotificationManager.IMPORTANCE_HIGH) {
            return CallAlertIssue.INCOMING_CHANNEL_DISABLED
        }

        if (!Settings.canDrawOverlays(this)) return CallAlertIssue.OVERLAY_PERMISSION

        // The full-screen intent check only applies from Android 14; on older versions it is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            !notificationManager.canUseFullScreenIntent()
        ) {
            return CallAlertIssue.FULL_SCREEN_PERMISSION
        }

        return null
    }

    private fun repairCallAlerts() {
        when (currentAlertIssue) {
            CallAlertIssue.NOTIFICATION_PERMISSION -> {
                // The flag is written before launching, so the next check classifies a refusal as
                // NOTIFICATIONS_DISABLED.
                markNotificationPermissionRequested()
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            CallAlertIssue.NOTIFICATIONS_DISABLED -> {
                startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                })
            }
            CallAlertIssue.INCOMING_CHANNEL_DISABLED -> {
                startActivity(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    putExtra(Settings.EXTRA_CHANNEL_ID, INCOMING_CALLS_CHANNEL_ID)
                })
            }
            CallAlertIssue.FULL_SCREEN_PERMISSION -> {
                startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                    data = Uri.fromParts("package", packageName, null)
                })
            }
            CallAlertIssue.OVERLAY_PERMISSION -> {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
                    // Below Android 11 the intent names this package; from Android 11 on it
                    // carries no data and opens the system's general overlay list.
                    data = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        Uri.fromParts("package", packageName, null)
                    } else {
                        null
                    }
                }

                // Without an overlay settings screen, tell the user instead of crashing.
                try {
                    startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(this, R.string.overlay_settings_unavailable, Toast.LENGTH_LONG).show()
                }
            }
            // Nothing to repair; the button's card is hidden in this state.
            null -> Unit
        }
    }

    // Remembers whether the runtime notification permission has been asked for before.
    private fun hasRequestedNotificationPermission(): Boolean {
        return getSharedPreferences(ALERT_PREFERENCES, MODE_PRIVATE)
            .getBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, false)
    }

    /**
     * apply writes asynchronously, but the in-memory value is updated at once, so the next
     * hasRequestedNotificationPermission call already sees true.
     */
    private fun markNotificationPermissionRequested() {
        getSharedPreferences(ALERT_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, true)
            .apply()
    }

    /**
     * Each value maps to one banner text in updateCallAlertBanner and one settings screen in
     * repairCallAlerts.
     */
    private enum class CallAlertIssue {
        NOTIFICATION_PERMISSION,
        NOTIFICATIONS_DISABLED,
        INCOMING_CHANNEL_DISABLED,
        FULL_SCREEN_PERMISSION,
        OVERLAY_PERMISSION,
    }

    private val jennaCallsApplication: JennaCallsApplication
        get() = application as JennaCallsApplication

    /**
     * The tag identifies the fragment in the fragment manager and is logged to analytics on each
     * switch.
     */
    private data class Destination(
        val tag: String,
        val titleResource: Int,
        val fragment: Fragment,
    )

    private object PhoneScheme {
        const val TEL = "tel"
    }

    companion object {
        /**
         * Preferences file holding only the flag that records whether the notification permission
         * was requested.
         */
        private const val ALERT_PREFERENCES = "call_alert_preferences"
        private const val KEY_NOTIFICATION_PERMISSION_REQUESTED = "notification_permission_requested"
        /**
         * Channel id looked up in findCallAlertIssue and passed to the channel settings screen.
         */
        private const val INCOMING_CALLS_CHANNEL_ID = "incoming_calls"
        /**
         * Bundle keys for the selected tab and the pending dial number.
         */
        private const val STATE_SELECTED_NAVIGATION = "selected_navigation"
        private const val STATE_PENDING_DIAL_NUMBER = "pending_dial_number"
        /**
         * Fragment tags used by showDestination to find and reuse an already-added tab.
         */
        private const val TAG_HOME = "home"
        private const val TAG_RECENTS = "recents"
        private const val TAG_CONTACTS = "contacts"
        private const val TAG_KEYPAD = "keypad"
    }
}
