/*
 * Shows an account screen that offers Google sign-in when the auth manager has no current user and
 * logout when it has one. Clicks go through onClick to startSignIn or to a confirmation dialog,
 * and each action runs a coroutine in lifecycleScope that calls the application's
 * googleAuthManager and then re-renders. While an action runs, its setting view stays disabled,
 * and signInInProgress also blocks a second sign-in. After a successful sign-in, the user is
 * upserted through authenticatedUserSynchronizer, and a failure there is only logged to analytics.
 */
package com.lannerix.jennacalls.home

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.lifecycleScope
import com.lannerix.jennacalls.JennaCallsApplication
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.databinding.ActivityHomeSubpageBinding
import com.lannerix.jennacalls.databinding.ContentAccountBinding
import com.lannerix.jennacalls.ui.AccentThemedActivity
import com.lannerix.jennacalls.ui.SystemBarInsets
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseUser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class AccountActivity : AccentThemedActivity(), View.OnClickListener {
    private lateinit var binding: ActivityHomeSubpageBinding
    private lateinit var contentBinding: ContentAccountBinding
    /**
     * Set to true when startSignIn begins and reset in completeSignIn's finally block, so a second
     * tap in between returns early.
     */
    private var signInInProgress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeSubpageBinding.inflate(layoutInflater)
        contentBinding = ContentAccountBinding.inflate(layoutInflater, binding.content, true)

        setContentView(binding.root)
        SystemBarInsets.applyStatusBarInset(binding.root)
        SystemBarInsets.applyNavigationBarInset(binding.content)
        setSupportActionBar(binding.toolbar)
        // The title is shown through toolbarTitle instead of the action bar title.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Display the active screen title as well as the back navigation affordance.
        binding.toolbarTitle.setText(R.string.account)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_left)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        contentBinding.signInSetting.setOnClickListener(this)
        contentBinding.logoutSetting.setOnClickListener(this)
        renderAuthenticationSettings()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.sign_in_setting -> startSignIn()
            R.id.logout_setting -> showLogoutConfirmation()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reads currentUser again each time the screen comes back to the foreground, so the
        // visible setting matches the auth manager's state.
        renderAuthenticationSettings()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item is the up arrow set up in onCreate, and tapping it just finishes this
        // activity.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun startSignIn() {
        if (signInInProgress) {
            return
        }

        signInInProgress = true
        contentBinding.signInSetting.isEnabled = false
        contentBinding.signInTitle.setText(R.string.signing_in)
        getJennaCallsApplication().analytics.logGoogleSignInStarted()
        lifecycleScope.launch {
            completeSignIn()
        }
    }

    private suspend fun completeSignIn() {
        val user = try {
            getJennaCallsApplication().googleAuthManager.signIn(this)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: GetCredentialCancellationException) {
            return
        } catch (exception: Exception) {
            getJennaCallsApplication().analytics.logGoogleSignInFailed()
            Toast.makeText(this, R.string.google_sign_in_failed, Toast.LENGTH_SHORT).show()
            return
        } finally {
            signInInProgress = false
            contentBinding.signInSetting.isEnabled = true
            contentBinding.signInTitle.setText(R.string.sign_in_with_google)
        }

        getJennaCallsApplication().analytics.logGoogleSignInSucceeded()
        // Rendering happens before the upsert, so the logout setting appears even if synchronizing
        // is slow or fails.
        renderAuthenticationSettings()
        synchronizeUser(user)
    }

    private suspend fun synchronizeUser(user: FirebaseUser) {
        try {
            getJennaCallsApplication().authenticatedUserSynchronizer.upsert(user)
            getJennaCallsApplication().analytics.logUserUpsertSucceeded()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Authentication remains usable when upsert fails.
            getJennaCallsApplication().analytics.logUserUpsertFailed()
        }
    }

    private fun showLogoutConfirmation() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.logout)
            .setMessage(R.string.logout_confirmation)
            .setPositiveButton(R.string.logout) { _, _ ->
                startLogout()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun startLogout() {
        // Only the disabled view stops repeated taps while signing out, because logout has no flag
        // like signInInProgress.
        contentBinding.logoutSetting.isEnabled = false
        lifecycleScope.launch {
            completeLogout()
        }
    }

    private suspend fun completeLogout() {
        try {
            getJennaCallsApplication().googleAuthManager.signOut()
            getJennaCallsApplication().analytics.logLogout()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Toast.makeText(this, R.string.logout_failed, Toast.LENGTH_SHORT).show()
        } finally {
            contentBinding.logoutSetting.isEnabled = true
            // Done in finally so the settings follow currentUser whether signOut succeeded or
            // threw.
            renderAuthenticationSettings()
        }
    }

    private fun renderAuthenticationSettings() {
        val authenticated = getJennaCallsApplication().googleAuthManager.currentUser != null
        contentBinding.logoutSetting.visibility = if (authenticated) View.VISIBLE else View.GONE
        contentBinding.signInSetting.visibility = if (authenticated) View.GONE else View.VISIBLE
    }

    private fun getJennaCallsApplication(): JennaCallsApplication {
        // The cast throws ClassCastException if the app's application object is not a
        // JennaCallsApplication.
        return application as JennaCallsApplication
    }
}
