package com.lannerix.jennacalls.telecom

/** The account decision plus store maintenance discovered while evaluating it. */
internal data class OutgoingAccountPolicyResult(
    val action: OutgoingAccountAction,
    val rememberedRouteIsStale: Boolean,
)
