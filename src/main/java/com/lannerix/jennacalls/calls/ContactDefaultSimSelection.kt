/*
 * Represents a contact's default SIM choice: unset, ask every time, one account fingerprint, or
 * conflicting choices.
 */
package com.lannerix.jennacalls.calls

sealed interface ContactDefaultSimSelection {
    data object NotSet : ContactDefaultSimSelection

    data object AskEveryTime : ContactDefaultSimSelection

    data class Account(val accountFingerprint: String) : ContactDefaultSimSelection

    data object Mixed : ContactDefaultSimSelection
}
