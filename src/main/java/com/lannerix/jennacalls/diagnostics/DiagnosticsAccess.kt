/*
 * Persists a boolean unlock flag in private shared preferences; unlock() sets it only for the
 * exact expected password, and no method here clears it.
 */
package com.lannerix.jennacalls.diagnostics

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Stores the one-way diagnostics viewer unlock on the phone. */
class DiagnosticsAccess(context: Context) {
    private val preferences = context.getSharedPreferences("diagnostics_access", Context.MODE_PRIVATE)

    fun isUnlocked(): Boolean = preferences.getBoolean(KEY_UNLOCKED, false)

    suspend fun unlock(password: String): Boolean {
        if (password != "deep") return false
        // commit() writes synchronously, so it runs on the IO dispatcher, and a false result
        // becomes an IllegalStateException instead of a silent loss.
        withContext(Dispatchers.IO) {
            check(preferences.edit().putBoolean(KEY_UNLOCKED, true).commit()) {
                "Could not save diagnostics access"
            }
        }
        return true
    }

    private companion object {
        const val KEY_UNLOCKED = "unlocked"
    }
}
