// Stand-in for Firebase Analytics, which is not served here: it sends nothing and keeps each
// logged event in memory, where a run or a test reads it from loggedEvents.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    data class Event(val name: String, val parameters: Map<String, Any?>)

    val loggedEvents: MutableList<Event> = mutableListOf()

    fun logEvent(name: String, parameters: Bundle?) {
        val values = parameters?.keySet()?.associateWith { key -> parameters.get(key) }.orEmpty()
        loggedEvents += Event(name, values)
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
