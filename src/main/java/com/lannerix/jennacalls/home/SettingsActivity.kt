/*
 * Shows the settings sub-page: the shared toolbar layout with a settings title and an up arrow,
 * plus a settings content layout inside its content area. The activity itself is the click
 * listener for all four setting rows. onClick maps the tapped view's id to the activity it starts.
 * Up closes the page.
 */
package com.lannerix.jennacalls.home

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.databinding.ActivityHomeSubpageBinding
import com.lannerix.jennacalls.databinding.ContentSettingsBinding
import com.lannerix.jennacalls.ui.AccentThemedActivity
import com.lannerix.jennacalls.ui.SystemBarInsets

class SettingsActivity : AccentThemedActivity(), View.OnClickListener {
    private lateinit var binding: ActivityHomeSubpageBinding
    private lateinit var contentBinding: ContentSettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeSubpageBinding.inflate(layoutInflater)
        // Passing true attaches the settings content to binding.content, so the outer binding must
        // be inflated first.
        contentBinding = ContentSettingsBinding.inflate(layoutInflater, binding.content, true)
        setContentView(binding.root)
        SystemBarInsets.applyStatusBarInset(binding.root)
        SystemBarInsets.applyNavigationBarInset(binding.content)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        binding.toolbarTitle.setText(R.string.settings)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_left)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // All four rows share this activity's onClick. A new row needs both a listener
        // registration here and a branch in onClick.
        contentBinding.appearanceSetting.setOnClickListener(this)
        contentBinding.callingSetting.setOnClickListener(this)
        contentBinding.accountSetting.setOnClickListener(this)
        contentBinding.diagnosticsSetting.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // The when has no else branch, so a view id not listed here does nothing.
        when (view.id) {
            R.id.appearance_setting -> startActivity(Intent(this, AppearanceActivity::class.java))
            R.id.calling_setting -> startActivity(Intent(this, CallingActivity::class.java))
            R.id.diagnostics_setting -> startActivity(Intent(this, DiagnosticsActivity::class.java))
            R.id.account_setting -> startActivity(Intent(this, AccountActivity::class.java))
        }
    }

    /**
     * Up is handled the same way as on the notifications page: the activity closes and reports the
     * item as consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
