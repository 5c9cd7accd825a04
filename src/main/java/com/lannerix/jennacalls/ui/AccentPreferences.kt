/*
 * Stores the chosen accent as a string in a private shared-preferences file and reads it back
 * through AppAccent's parser, so a missing value yields NEUTRAL.
 */
package com.lannerix.jennacalls.ui

import android.content.Context

object AccentPreferences {
    private const val PREFERENCES_NAME = "appearance"
    private const val ACCENT_KEY = "accent"

    fun get(context: Context): AppAccent {
        val preferences = context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        return AppAccent.fromPreferenceValue(preferences.getString(ACCENT_KEY, null))
    }

    /**
     * The value written is the enum's preferenceValue, which is what get later matches against.
     */
    fun set(context: Context, accent: AppAccent) {
        context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(ACCENT_KEY, accent.preferenceValue)
            .apply()
    }
}
