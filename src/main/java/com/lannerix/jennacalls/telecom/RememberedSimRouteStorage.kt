/*
 * Key-value persistence behind the route store, with an enabled flag; disabling also erases stored
 * entries.
 */
package com.lannerix.jennacalls.telecom

internal interface RememberedSimRouteStorage {
    fun isEnabled(): Boolean

    fun enable()

    fun disableAndClear()

    fun read(key: String): String?

    fun write(values: Map<String, String>)

    fun remove(keys: List<String>)
}
