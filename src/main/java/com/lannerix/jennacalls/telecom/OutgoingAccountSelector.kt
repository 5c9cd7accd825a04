/*
 * Chooses which calling account an outgoing call should use, given the available accounts, the
 * system default and a remembered route for the recipient. It also reports whether that remembered
 * route points at an account that no longer exists. select handles the remembered route first and
 * passes the remaining cases to selectWithoutRememberedRoute, which falls back to
 * singleAccountAction. The object holds no state.
 */
package com.lannerix.jennacalls.telecom

internal object OutgoingAccountSelector {
    fun select(
        rememberFeatureEnabled: Boolean,
        availableAccounts: List<PhoneAccountIdentity>,
        defaultAccount: PhoneAccountIdentity?,
        rememberedRoute: RememberedSimRoute?,
    ): OutgoingAccountPolicyResult {
        // With no accounts the call goes out without a handle, and nothing is marked stale because
        // no route was checked.
        if (availableAccounts.isEmpty()) {
            return result(OutgoingAccountAction.PlaceWithoutAccount, rememberedRouteIsStale = false)
        }

        // A remembered account is matched by fingerprint, not by full identity. If no current
        // account has that fingerprint, the route is reported stale and the choice falls back as
        // if nothing were remembered. For example, two accounts with remembering on give a chooser
        // with rememberSelection = true.
        if (rememberFeatureEnabled && rememberedRoute is RememberedSimRoute.Account) {
            val identity = availableAccounts.findByFingerprint(rememberedRoute.accountFingerprint)
            if (identity != null) {
                return result(OutgoingAccountAction.PlaceWithAccount(identity), rememberedRouteIsStale = false)
            }

            return selectWithoutRememberedRoute(
                rememberFeatureEnabled,
                availableAccounts,
                defaultAccount,
                rememberedRouteIsStale = true,
            )
        }

        // Ask-every-time forces the chooser only when there is a real choice. With one account it
        // falls through, and that account is used. rememberSelection is false, so a pick made here
        // is not stored over the ask-every-time route.
        if (
            rememberFeatureEnabled &&
            rememberedRoute is RememberedSimRoute.AskEveryTime &&
            availableAccounts.size > 1
        ) {
            return result(
                OutgoingAccountAction.ShowAccountChooser(rememberSelection = false),
                rememberedRouteIsStale = false,
            )
        }

        return selectWithoutRememberedRoute(
            rememberFeatureEnabled,
            availableAccounts,
            defaultAccount,
            rememberedRouteIsStale = false,
        )
    }

    private fun selectWithoutRememberedRoute(
        rememberFeatureEnabled: Boolean,
        availableAccounts: List<PhoneAccountIdentity>,
        defaultAccount: PhoneAccountIdentity?,
        rememberedRouteIsStale: Boolean,
    ): OutgoingAccountPolicyResult =
        when {
            // The default account counts only while remembering is off, and only if it is still
            // among the available accounts. Otherwise the number of accounts decides.
            !rememberFeatureEnabled && defaultAccount != null ->
                availableAccounts.findIdentity(defaultAccount)?.let {
                    result(OutgoingAccountAction.PlaceWithAccount(it), rememberedRouteIsStale)
                } ?: availableAccounts.singleAccountAction(rememberFeatureEnabled, rememberedRouteIsStale)
            else -> availableAccounts.singleAccountAction(rememberFeatureEnabled, rememberedRouteIsStale)
        }

    /**
     * One account is used directly. Two or more show the chooser, which offers to remember the
     * pick only when remembering is enabled.
     */
    private fun List<PhoneAccountIdentity>.singleAccountAction(
        rememberFeatureEnabled: Boolean,
        rememberedRouteIsStale: Boolean,
    ): OutgoingAccountPolicyResult =
        if (size == 1) {
            result(OutgoingAccountAction.PlaceWithAccount(first()), rememberedRouteIsStale)
        } else {
            result(
                OutgoingAccountAction.ShowAccountChooser(rememberSelection = rememberFeatureEnabled),
                rememberedRouteIsStale,
            )
        }

    private fun List<PhoneAccountIdentity>.findByFingerprint(fingerprint: String): PhoneAccountIdentity? =
        firstOrNull { it.fingerprint == fingerprint }

    /**
     * Matches on full equality, unlike findByFingerprint.
     */
    private fun List<PhoneAccountIdentity>.findIdentity(identity: PhoneAccountIdentity): PhoneAccountIdentity? =
        firstOrNull { it == identity }

    private fun result(
        action: OutgoingAccountAction,
        rememberedRouteIsStale: Boolean,
    ): OutgoingAccountPolicyResult = OutgoingAccountPolicyResult(action, rememberedRouteIsStale)
}
