/*
 * Lifecycle states of the VPN connection; Connected records server and start time, Failed carries
 * a message.
 */
package com.nx.most.vpn

sealed interface VpnState {
    data object Disconnected : VpnState
    data object Connecting : VpnState
    data class Connected(
        val since: Long,
        val serverId: String,
        val serverName: String,
    ) : VpnState
    data object Stopping : VpnState
    data class Failed(val message: String) : VpnState
}
