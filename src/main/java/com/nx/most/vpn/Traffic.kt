package com.nx.most.vpn

/**
 * Byte counters plus transfer rates for the current connection; every value defaults to 0.
 */
data class Traffic(
    val up: Long = 0,
    val down: Long = 0,
    val upSpeed: Long = 0,
    val downSpeed: Long = 0,
)
