/*
 * Persists the fallback avatar choice as its preference string and lets callers observe changes to
 * it. get decodes through FallbackAvatarOption.fromPreferenceValue. Listeners registered here
 * react only to this one key.
 */
package com.lannerix.jennacalls.ui.avatar

import android.content.Context
import android.content.SharedPreferences

object FallbackAvatarPreferences {
    private const val PREFERENCES_NAME = "appearance"
    private const val FALLBACK_AVATAR_KEY = "fallback_avatar_style"

    /**
     * With nothing stored, the null default makes this return FUN_EMOJI.
     */
    fun get(context: Context): FallbackAvatarOption {
        return FallbackAvatarOption.fromPreferenceValue(
            preferences(context).getString(FALLBACK_AVATAR_KEY, null)
        )
    }

    fun set(context: Context, option: FallbackAvatarOption) {
        // apply() updates the in-memory value at once and writes to disk in the background.
        preferences(context).edit()
            .putString(FALLBACK_AVATAR_KEY, option.preferenceValue)
            .apply()
    }

    /**
     * SharedPreferences holds listeners weakly, so the caller must keep a reference and later
     * unregister that same instance.
     */
    fun registerListener(context: Context, listener: Listener) {
        preferences(context).registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterListener(context: Context, listener: Listener) {
        preferences(context).unregisterOnSharedPreferenceChangeListener(listener)
    }

    private fun preferences(context: Context): SharedPreferences {
        // The application context makes every caller reach the same preferences file, whatever
        // Context it passes.
        return context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    abstract class Listener : SharedPreferences.OnSharedPreferenceChangeListener {
        final override fun onSharedPreferenceChanged(
            sharedPreferences: SharedPreferences,
            key: String?
        ) {
            // Changes to other keys in the same file are ignored, and a null key does not trigger
            // either.
            if (key == FALLBACK_AVATAR_KEY) {
                onFallbackAvatarChanged()
            }
        }

        abstract fun onFallbackAvatarChanged()
    }
}
