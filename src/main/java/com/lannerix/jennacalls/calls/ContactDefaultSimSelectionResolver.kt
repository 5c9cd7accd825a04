/*
 * Collapses the remembered SIM routes of several numbers into one ContactDefaultSimSelection,
 * returning Mixed as soon as a route disagrees with the first.
 */
package com.lannerix.jennacalls.calls

import com.lannerix.jennacalls.telecom.RememberedSimRoute

object ContactDefaultSimSelectionResolver {
    fun resolve(routes: List<RememberedSimRoute?>): ContactDefaultSimSelection {
        if (routes.isEmpty()) return ContactDefaultSimSelection.NotSet

        var selection: ContactDefaultSimSelection? = null
        for (route in routes) {
            val routeSelection = selection(route)
            // Data-class equality compares fingerprints, so [Account("a"), Account("a")] gives
            // Account("a"), while [null, AskEveryTime] gives Mixed because null maps to NotSet.
            when (selection) {
                null -> selection = routeSelection
                routeSelection -> Unit
                else -> return ContactDefaultSimSelection.Mixed
            }
        }
        return selection ?: ContactDefaultSimSelection.NotSet
    }

    private fun selection(route: RememberedSimRoute?): ContactDefaultSimSelection =
        when (route) {
            // A number with no remembered route counts as NotSet.
            null -> ContactDefaultSimSelection.NotSet
            is RememberedSimRoute.AskEveryTime -> ContactDefaultSimSelection.AskEveryTime
            is RememberedSimRoute.Account -> ContactDefaultSimSelection.Account(route.accountFingerprint)
        }
}
