/*
 * Shows a settings screen with one switch that turns the remembered SIM route store on or off, and
 * keeps that switch consistent with the phone permissions it needs. onCreate builds the views,
 * then renderRememberSimSetting copies the store's flag into the switch and picks the description
 * text. onResume re-renders so that permissions changed outside the app are reflected. Turning the
 * switch on without both permissions leaves the store unchanged and launches the permission
 * request, and its result then decides the stored flag.
 */
package com.lannerix.jennacalls.home

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.databinding.ActivityHomeSubpageBinding
import com.lannerix.jennacalls.databinding.ContentCallingBinding
import com.lannerix.jennacalls.telecom.RememberedSimRouteStore
import com.lannerix.jennacalls.ui.AccentThemedActivity
import com.lannerix.jennacalls.ui.SystemBarInsets

class CallingActivity : AccentThemedActivity() {

  private lateinit var binding: ActivityHomeSubpageBinding
  private lateinit var contentBinding: ContentCallingBinding
  private lateinit var rememberedSimRouteStore: RememberedSimRouteStore
  /**
   * True only while renderRememberSimSetting sets the switch, so the change listener ignores those
   * programmatic updates instead of writing them back to the store.
   */
  private var isRenderingSetting = false

  private val phonePermissionLauncher =
    registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
      onPhonePermissionsResult(results)
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    binding = ActivityHomeSubpageBinding.inflate(layoutInflater)
    contentBinding = ContentCallingBinding.inflate(layoutInflater, binding.content, true)
    rememberedSimRouteStore = RememberedSimRouteStore(this)

    setContentView(binding.root)

    SystemBarInsets.applyStatusBarInset(binding.root)
    SystemBarInsets.applyNavigationBarInset(binding.content)

    setSupportActionBar(binding.toolbar)
    supportActionBar?.setDisplayShowTitleEnabled(false)
    binding.toolbarTitle.setText(R.string.calling)
    supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_left)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    renderRememberSimSetting()
    contentBinding.rememberSimSwitch.setOnCheckedChangeListener { _, isChecked ->
      onRememberSimSettingChanged(isChecked)
    }
    contentBinding.rememberSimSetting.setOnClickListener {
      // When the store is on but a permission is missing, tapping the row asks again for
      // permissions rather than toggling the switch off.
      if (rememberedSimRouteStore.isEnabled() && !hasRequiredPhonePermissions()) {
        phonePermissionLauncher.launch(REQUIRED_PHONE_PERMISSIONS)
      } else {
        contentBinding.rememberSimSwitch.toggle()
      }
    }
  }

  override fun onResume() {
    super.onResume()
    renderRememberSimSetting()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) {
      finish()
      return true
    }
    return super.onOptionsItemSelected(item)
  }

  private fun renderRememberSimSetting() {
    isRenderingSetting = true
    // Setting isChecked fires the change listener synchronously, which is why the flag surrounds
    // this line.
    contentBinding.rememberSimSwitch.isChecked = rememberedSimRouteStore.isEnabled()
    isRenderingSetting = false

    contentBinding.rememberSimDescription.setText(
      if (rememberedSimRouteStore.isEnabled() && !hasRequiredPhonePermissions()) {
        R.string.remember_sim_permission_required_description
      } else {
        R.string.remember_sim_per_contact_description
      }
    )
  }

  private fun onRememberSimSettingChanged(isEnabled: Boolean) {
    if (isRenderingSetting) {
      return
    }

    if (!isEnabled) {
      rememberedSimRouteStore.setEnabled(false)
      return
    }

    if (hasRequiredPhonePermissions()) {
      rememberedSimRouteStore.setEnabled(true)
      return
    }

    // Snaps the switch back to the stored value, which is still off, before the permission dialog
    // opens.
    renderRememberSimSetting()
    phonePermissionLauncher.launch(REQUIRED_PHONE_PERMISSIONS)
  }

  private fun onPhonePermissionsResult(results: Map<String, Boolean>) {
    // An empty results map passes all { it }, so the fresh permission check must also succeed.
    val granted = results.values.all { it } && hasRequiredPhonePermissions()
    val currentlyEnabled = rememberedSimRouteStore.isEnabled()
    if (granted) {
      rememberedSimRouteStore.setEnabled(true)
    } else if (!currentlyEnabled) {
      rememberedSimRouteStore.setEnabled(false)
    }
    renderRememberSimSetting()

    if (!granted) {
      Toast.makeText(this, R.string.remember_sim_permissions_denied, Toast.LENGTH_LONG).show()
    }
  }

  private fun hasRequiredPhonePermissions(): Boolean =
    REQUIRED_PHONE_PERMISSIONS.all { permission ->
      ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

  companion object {
    private val REQUIRED_PHONE_PERMISSIONS =
      arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS)
  }
}
