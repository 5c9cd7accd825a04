package com.lannerix.jennacalls.telecom

/** What OutgoingAccountSelector decided to do with an outgoing call's account. */
internal sealed interface OutgoingAccountAction {
    data object PlaceWithoutAccount : OutgoingAccountAction

    data class PlaceWithAccount(val account: PhoneAccountIdentity) : OutgoingAccountAction

    data class ShowAccountChooser(val rememberSelection: Boolean) : OutgoingAccountAction
}
