package com.nx.most.vpn

/** Always-on and lockdown flags of the VPN. */
data class Protection(
    val alwaysOn: Boolean,
    val lockdown: Boolean,
)
