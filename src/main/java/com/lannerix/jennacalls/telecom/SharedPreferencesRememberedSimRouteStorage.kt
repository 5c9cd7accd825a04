/*
 * Implements route storage on one private SharedPreferences file, keeping the enabled flag under
 * its own key beside the route entries. Every change is applied asynchronously with apply(). Batch
 * writes and batch removals each commit as a single edit.
 */
package com.lannerix.jennacalls.telecom

import android.content.Context

internal class SharedPreferencesRememberedSimRouteStorage(
    context: Context,
) : RememberedSimRouteStorage {
    private val preferences = context.getSharedPreferences(
        RememberedSimRouteStore.PREFERENCES_FILE_NAME,
        Context.MODE_PRIVATE,
    )

    override fun isEnabled(): Boolean = preferences.getBoolean(ENABLED_KEY, false)

    override fun enable() {
        preferences.edit().putBoolean(ENABLED_KEY, true).apply()
    }

    /**
     * clear() also drops the enabled flag, which then reads as false through the default in
     * isEnabled.
     */
    override fun disableAndClear() {
        preferences
            .edit()
            .clear()
            .apply()
    }

    override fun read(key: String): String? = preferences.getString(key, null)

    override fun write(values: Map<String, String>) {
        val editor = preferences.edit()
        values.forEach { (key, value) -> editor.putString(key, value) }
        editor.apply()
    }

    override fun remove(keys: List<String>) {
        val editor = preferences.edit()
        keys.forEach(editor::remove)
        editor.apply()
    }

    private companion object {
        const val ENABLED_KEY = "enabled"
    }
}
