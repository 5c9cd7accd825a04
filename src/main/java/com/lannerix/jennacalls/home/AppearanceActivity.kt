/*
 * Shows a settings subpage where the user picks an accent, a fallback avatar style and a call
 * answer style, each stored through its own preferences object. onCreate inflates the shared
 * subpage shell, nests the appearance content inside it, wires the three rows to onClick and fills
 * in each row's current label. onClick opens a dialog for the tapped row that lists every enum
 * entry, preselects the stored one and writes the chosen entry back. The accent dialog recreates
 * the activity, while the other two refresh their row label in place.
 */
package com.lannerix.jennacalls.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.databinding.ActivityHomeSubpageBinding
import com.lannerix.jennacalls.databinding.ContentAppearanceBinding
import com.lannerix.jennacalls.telecom.CallAnswerMethod
import com.lannerix.jennacalls.telecom.CallAnswerMethodPreferences
import com.lannerix.jennacalls.ui.AccentPreferences
import com.lannerix.jennacalls.ui.AccentThemedActivity
import com.lannerix.jennacalls.ui.AppAccent
import com.lannerix.jennacalls.ui.SystemBarInsets
import com.lannerix.jennacalls.ui.avatar.FallbackAvatarOption
import com.lannerix.jennacalls.ui.avatar.FallbackAvatarPreferences
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class AppearanceActivity : AccentThemedActivity(), View.OnClickListener {
    private lateinit var binding: ActivityHomeSubpageBinding
    private lateinit var contentBinding: ContentAppearanceBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeSubpageBinding.inflate(layoutInflater)
        // Passing binding.content as parent with attachToRoot true nests the appearance rows in
        // the shell, so the navigation-bar inset applied to binding.content below also pads them.
        contentBinding = ContentAppearanceBinding.inflate(layoutInflater, binding.content, true)
        setContentView(binding.root)
        SystemBarInsets.applyStatusBarInset(binding.root)
        SystemBarInsets.applyNavigationBarInset(binding.content)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        binding.toolbarTitle.setText(R.string.appearance)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_left)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        contentBinding.accentSetting.setOnClickListener(this)
        contentBinding.fallbackAvatarSetting.setOnClickListener(this)
        contentBinding.answerStyleSetting.setOnClickListener(this)
        // Each render reads the stored value, so the rows show current settings on first launch
        // and again after recreate(), which reruns onCreate.
        renderCurrentAccent()
        renderCurrentFallbackAvatar()
        renderCurrentAnswerStyle()
    }

    /**
     * Only the three row ids are handled; any other view id falls through and does nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.accent_setting -> showAccentDialog()
            R.id.fallback_avatar_setting -> showFallbackAvatarDialog()
            R.id.answer_style_setting -> showAnswerStyleDialog()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow simply finishes this activity, returning to whatever screen
        // started it.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun renderCurrentAccent() {
        contentBinding.currentAccent.setText(AccentPreferences.get(this).labelResource)
    }

    private fun showAccentDialog() {
        val options = AppAccent.entries
        val labels = options.map { accent -> getString(accent.labelResource) }.toTypedArray()
        // Example: if the stored accent is the third entry, selectedIndex is 2 and that radio item
        // starts checked. If the stored value were not among the entries, indexOf would give -1
        // and no item would be checked.
        val selectedIndex = options.indexOf(AccentPreferences.get(this))
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.accent)
            .setSingleChoiceItems(labels, selectedIndex) { dialog: DialogInterface, which: Int ->
                val selectedAccent = options[which]
                dialog.dismiss()
                // Picking the accent that is already stored only closes the dialog, avoiding a
                // needless rebuild. No render call is needed here because recreate() runs
                // onCreate, which renders the new label.
                if (selectedAccent != AccentPreferences.get(this)) {
                    AccentPreferences.set(this, selectedAccent)
                    // The accent is part of the theme, so the activity has to be rebuilt
                    recreate()
                }
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    private fun renderCurrentFallbackAvatar() {
        contentBinding.currentFallbackAvatar.setText(FallbackAvatarPreferences.get(this).labelResource)
    }

    private fun showFallbackAvatarDialog() {
        val options = FallbackAvatarOption.entries
        val labels = options.map { option -> getString(option.labelResource) }.toTypedArray()
        val selectedIndex = options.indexOf(FallbackAvatarPreferences.get(this))
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.fallback_avatar)
            .setSingleChoiceItems(labels, selectedIndex) { dialog: DialogInterface, which: Int ->
                FallbackAvatarPreferences.set(this, options[which])
                // The stored value is written before rendering so the label reads the new choice.
                // Unlike the accent, this setting is written even when the same option is picked
                // again.
                renderCurrentFallbackAvatar()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    private fun renderCurrentAnswerStyle() {
        contentBinding.currentAnswerStyle.setText(CallAnswerMethodPreferences.get(this).labelResource)
    }

    private fun showAnswerStyleDialog() {
        val options = CallAnswerMethod.entries
        val labels = options.map { method -> getString(method.labelResource) }.toTypedArray()
        val selectedIndex = options.indexOf(CallAnswerMethodPreferences.get(this))
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.answer_style)
            .setSingleChoiceItems(labels, selectedIndex) { dialog: DialogInterface, which: Int ->
                CallAnswerMethodPreferences.set(this, options[which])
                // Same order as the avatar dialog: save first, then render, so the row label shows
                // the method just chosen.
                renderCurrentAnswerStyle()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }
}
