/*
 * Reads and writes the chosen answer method in a private preferences file. It stores each method's
 * preferenceValue string, and CallAnswerMethod.fromPreferenceValue maps that string back.
 */
package com.lannerix.jennacalls.telecom

import android.content.Context

object CallAnswerMethodPreferences {

    fun get(context: Context): CallAnswerMethod {
        val preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE
        )
        return CallAnswerMethod.fromPreferenceValue(
            preferences.getString(ANSWER_METHOD_KEY, null)
        )
    }

    fun set(context: Context, method: CallAnswerMethod) {
        // apply updates the in-memory value at once, so get sees it immediately, but the write to
        // disk happens in the background.
        context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE
        ).edit()
            .putString(ANSWER_METHOD_KEY, method.preferenceValue)
            .apply()
    }

    private const val PREFERENCES_NAME = "call_settings"
    private const val ANSWER_METHOD_KEY = "answer_method"
}
