/*
 * Persists per-recipient SIM choices through a pluggable storage, and records them only while the
 * feature is enabled. Each outgoing request expands into several recipient-key aliases. Writes fan
 * out to every alias. Lookup returns the first alias whose stored value decodes and deletes
 * undecodable entries it passes on the way. Every operation runs under a single lock, so reads and
 * cleanups do not interleave.
 */
package com.lannerix.jennacalls.telecom

import android.content.Context

class RememberedSimRouteStore internal constructor(
    private val storage: RememberedSimRouteStorage,
) {
    /**
     * The public constructor backs the store with SharedPreferences from the application context,
     * so holding the store does not retain an activity.
     */
    constructor(context: Context) : this(
        SharedPreferencesRememberedSimRouteStorage(context.applicationContext),
    )

    fun isEnabled(): Boolean = synchronized(OPERATION_LOCK) { storage.isEnabled() }

    fun setEnabled(enabled: Boolean) = synchronized(OPERATION_LOCK) {
        if (enabled) storage.enable() else storage.disableAndClear()
    }

    fun find(request: OutgoingCallRequest): RememberedSimRoute? = synchronized(OPERATION_LOCK) {
        if (!storage.isEnabled()) return@synchronized null

        var route: RememberedSimRoute? = null
        val invalidKeys = mutableListOf<String>()
        // Aliases are tried in the order aliases() returns them; an earlier valid alias wins even
        // if a later one also holds a value.
        for (alias in CallRecipientKey.aliases(request)) {
            val encoded = storage.read(alias.preferenceKey) ?: continue
            val decoded = RememberedSimRouteCodec.decode(alias, encoded)
            if (decoded != null) {
                route = decoded
                break
            }
            // Reached only when a stored value exists but fails to decode; aliases after the first
            // valid one are never checked, so any bad values there stay.
            invalidKeys += alias.preferenceKey
        }

        if (invalidKeys.isNotEmpty()) {
            storage.remove(invalidKeys)
        }
        route
    }

    fun remember(
        request: OutgoingCallRequest,
        account: PhoneAccountIdentity,
    ): Unit = remember(listOf(request), account)

    fun remember(
        requests: List<OutgoingCallRequest>,
        account: PhoneAccountIdentity,
    ) = synchronized(OPERATION_LOCK) {
        if (!storage.isEnabled()) return@synchronized
        // Aliases shared by several requests collapse into one entry, all pointing at the same
        // account; an empty request list writes nothing.
        val values = buildMap {
            requests
                .flatMap { CallRecipientKey.aliases(it) }
                .distinct()
                .forEach { alias ->
                    put(
                        alias.preferenceKey,
                        RememberedSimRouteCodec.encode(
                            RememberedSimRoute.Account(alias, account.fingerprint),
                        ),
                    )
                }
        }
        if (values.isNotEmpty()) {
            storage.write(values)
        }
    }

    fun askEveryTime(requests: List<OutgoingCallRequest>) = synchronized(OPERATION_LOCK) {
        if (!storage.isEnabled()) return@synchronized
        val values = buildMap {
            requests
                .flatMap { CallRecipientKey.aliases(it) }
                .distinct()
                .forEach { alias ->
                    put(
                        alias.preferenceKey,
                        RememberedSimRouteCodec.encode(RememberedSimRoute.AskEveryTime(alias)),
                    )
                }
        }
        if (values.isNotEmpty()) {
            storage.write(values)
        }
    }

    fun forget(request: OutgoingCallRequest): Unit = forget(listOf(request))

    /**
     * Unlike remember and askEveryTime, removal runs even while the feature is disabled.
     */
    fun forget(requests: List<OutgoingCallRequest>) = synchronized(OPERATION_LOCK) {
        val keys = requests
            .flatMap { CallRecipientKey.aliases(it) }
            .map(CallRecipientKey::preferenceKey)
            .distinct()
        if (keys.isNotEmpty()) {
            storage.remove(keys)
        }
    }

    companion object {
        const val PREFERENCES_FILE_NAME = "remembered_sim_routes"
        /**
         * Held in the companion, so separate store instances over the same preferences file still
         * exclude each other.
         */
        private val OPERATION_LOCK = Any()
    }
}
