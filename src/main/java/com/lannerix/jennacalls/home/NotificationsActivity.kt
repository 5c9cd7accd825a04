/*
 * Shows a sub-page whose toolbar carries the notifications title and an up arrow that closes the
 * activity. onCreate inflates the shared sub-page layout. It pads the root for the status bar and
 * the content area for the navigation bar, then installs the toolbar as the action bar. This
 * onCreate puts nothing into the content area.
 */
package com.lannerix.jennacalls.home

import android.os.Bundle
import android.view.MenuItem
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.databinding.ActivityHomeSubpageBinding
import com.lannerix.jennacalls.ui.AccentThemedActivity
import com.lannerix.jennacalls.ui.SystemBarInsets

class NotificationsActivity : AccentThemedActivity() {
    private lateinit var binding: ActivityHomeSubpageBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeSubpageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBarInsets.applyStatusBarInset(binding.root)
        SystemBarInsets.applyNavigationBarInset(binding.content)
        setSupportActionBar(binding.toolbar)
        // The built-in title is hidden, so only the toolbarTitle view shows a title.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        binding.toolbarTitle.setText(R.string.notifications)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_left)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow arrives as android.R.id.home, and finish returns to the previous screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
