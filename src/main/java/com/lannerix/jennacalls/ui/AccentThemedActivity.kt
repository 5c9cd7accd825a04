/*
 * Applies the stored accent's theme overlay before the activity is created, then recreates the
 * activity on resume if the stored accent has changed since.
 */
package com.lannerix.jennacalls.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

abstract class AccentThemedActivity : AppCompatActivity() {
    private lateinit var appliedAccent: AppAccent

    /**
     * Subclasses override this to get the dark overlay instead of the light one.
     */
    protected open val usesDarkAccentPalette: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        appliedAccent = AccentPreferences.get(this)
        val accentOverlay = if (usesDarkAccentPalette) {
            appliedAccent.darkThemeOverlay
        } else {
            appliedAccent.themeOverlay
        }
        // The overlay must be applied before super.onCreate so that views inflated afterwards
        // resolve the accent's attributes.
        theme.applyStyle(accentOverlay, true)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Compares against the accent captured in onCreate, so a change made on another screen
        // takes effect when the user returns here.
        if (AccentPreferences.get(this) != appliedAccent) {
            recreate()
        }
    }
}
