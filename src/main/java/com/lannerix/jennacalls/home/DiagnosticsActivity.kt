/*
 * Shows a diagnostics report behind a password gate. On creation the activity asks
 * DiagnosticsAccess whether it is already unlocked: if so it shows the report view at once, and if
 * not it inflates an unlock form whose button and keyboard Done action both call
 * unlockDiagnostics. A successful unlock swaps the form for the report view and loads the report.
 * The copy and refresh buttons reload it through loadReport, and copy also puts it on the
 * clipboard. Two flags stop a second unlock or load from starting while one is still running in
 * lifecycleScope.
 */
package com.lannerix.jennacalls.home

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.lannerix.jennacalls.JennaCallsApplication
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.databinding.ActivityHomeSubpageBinding
import com.lannerix.jennacalls.databinding.ContentDiagnosticsBinding
import com.lannerix.jennacalls.databinding.ContentDiagnosticsUnlockBinding
import com.lannerix.jennacalls.diagnostics.DiagnosticsAccess
import com.lannerix.jennacalls.ui.AccentThemedActivity
import com.lannerix.jennacalls.ui.SystemBarInsets
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class DiagnosticsActivity : AccentThemedActivity(),
    View.OnClickListener,
    TextView.OnEditorActionListener {

    private lateinit var binding: ActivityHomeSubpageBinding
    private lateinit var access: DiagnosticsAccess
    /**
     * Set when a report load starts and cleared in its finally block, so repeated taps during a
     * load are ignored.
     */
    private var loading = false
    /**
     * Does the same for unlock attempts as loading does for report loads.
     */
    private var unlocking = false
    /**
     * Assigned only when the screen starts locked, so only code on the unlock path may read it.
     */
    private lateinit var unlockContent: ContentDiagnosticsUnlockBinding
    /**
     * Assigned by showDiagnostics, and loadReport reads it only after that.
     */
    private lateinit var content: ContentDiagnosticsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeSubpageBinding.inflate(layoutInflater)
        access = DiagnosticsAccess(this)
        setContentView(binding.root)
        SystemBarInsets.applyStatusBarInset(binding.root)
        SystemBarInsets.applyNavigationBarInset(binding.content)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_left)
        binding.toolbarTitle.setText(R.string.diagnostics)

        if (access.isUnlocked()) showDiagnostics() else {
            unlockContent = ContentDiagnosticsUnlockBinding.inflate(
                layoutInflater, binding.content, true
            )
            unlockContent.unlockDiagnostics.setOnClickListener(this)
            unlockContent.passwordInput.setOnEditorActionListener(this)
        }
    }

    private fun showDiagnostics() {
        // Clears the unlock form, if one is there, so the report layout never stacks on top of it.
        binding.content.removeAllViews()
        content = ContentDiagnosticsBinding.inflate(layoutInflater, binding.content, true)
        content.copyDiagnostics.setOnClickListener(this)
        content.refreshDiagnostics.setOnClickListener(this)
        loadReport(copy = false)
    }

    override fun onClick(view: View) {
        // Any other click comes from the report buttons, so refresh loads with copy false and copy
        // loads with copy true.
        if (view.id == R.id.unlock_diagnostics) unlockDiagnostics()
        else loadReport(copy = view.id == R.id.copy_diagnostics)
    }

    override fun onEditorAction(
        view: TextView, actionId: Int, event: KeyEvent?
    ): Boolean {
        // Returning false for other IME actions lets the system handle them as usual.
        if (actionId != EditorInfo.IME_ACTION_DONE) return false
        unlockDiagnostics()
        return true
    }

    private fun unlockDiagnostics() {
        if (unlocking) return
        unlocking = true
        unlockContent.unlockDiagnostics.isEnabled = false
        unlockContent.passwordField.error = null
        val password = unlockContent.passwordInput.text.toString()
        lifecycleScope.launch {
            try {
                if (access.unlock(password)) {
                    // Hides the keyboard before showDiagnostics detaches the input, while the
                    // input still has a window token.
                    getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(
                        unlockContent.passwordInput.windowToken, 0
                    )
                    unlockContent.passwordInput.text?.clear()
                    showDiagnostics()
                } else {
                    unlockContent.passwordField.error = getString(
                        R.string.diagnostics_wrong_password
                    )
                }
            } catch (error: CancellationException) {
                // Let coroutine cancellation propagate.
                throw error
            } catch (_: Exception) {
                // Failures other than a wrong password get their own message, so the user can tell
                // them apart.
                unlockContent.passwordField.error = getString(
                    R.string.diagnostics_unlock_failed
                )
            } finally {
                // Runs on success, failure and cancellation alike, so the button never stays
                // disabled and the flag never stays set.
                unlocking = false
                unlockContent.unlockDiagnostics.isEnabled = true
            }
        }
    }

    private fun loadReport(copy: Boolean) {
        // A second tap on refresh during a load sees loading as true and returns without starting
        // another report.
        if (!access.isUnlocked() || loading) return
        loading = true
        content.copyDiagnostics.isEnabled = false
        content.refreshDiagnostics.isEnabled = false
        lifecycleScope.launch {
            try {
                val report = (application as JennaCallsApplication).diagnostics.report()
                content.diagnosticReport.setText(report)
                // The clipboard gets the same text that was just shown, and only after the fetch
                // succeeded.
                if (copy) {
                    getSystemService(ClipboardManager::class.java).setPrimaryClip(
                        ClipData.newPlainText("Jenna Calls diagnostics", report)
                    )
                    Toast.makeText(
                        this@DiagnosticsActivity, R.string.diagnostics_copied,
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            } catch (error: CancellationException) {
                // Let coroutine cancellation propagate.
                throw error
            } catch (_: Exception) {
                // On failure, a message replaces the report text and a long toast is shown.
                content.diagnosticReport.setText(R.string.diagnostics_failed)
                Toast.makeText(
                    this@DiagnosticsActivity, R.string.diagnostics_failed,
                    Toast.LENGTH_LONG,
                ).show()
            } finally {
                // Re-enables both buttons however the load ended, so copy and refresh stay usable.
                loading = false
                content.copyDiagnostics.isEnabled = true
                content.refreshDiagnostics.isEnabled = true
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow finishes this activity; other menu items go to the superclass.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
