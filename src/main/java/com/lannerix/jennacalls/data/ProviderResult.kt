/*
 * Outcome of a provider load: a value, a missing permission, or a thrown error.
 */
package com.lannerix.jennacalls.data

sealed interface ProviderResult<out T> {
    data class Success<T>(val value: T) : ProviderResult<T>
    data object PermissionRequired : ProviderResult<Nothing>
    data class Failure(val error: Throwable) : ProviderResult<Nothing>
}
