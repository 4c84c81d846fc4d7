package com.nx.most.vpn

/**
 * One-shot events from the VPN layer to the UI, kept separate from [VpnState].
 */
sealed interface VpnEvent {
    /** Connecting needs admin rights. */
    data object NeedAdmin : VpnEvent
}
