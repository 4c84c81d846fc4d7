package com.nx.most.core

import android.os.SystemClock
import android.util.Log
import com.nx.most.data.Protocol
import com.nx.most.data.ServerProfile
import com.nx.most.net.SocksTransport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.io.use

/**
 * TCP reachability check for a server profile's host and port. Profiles that
 * can't be probed with a TCP connect are treated as reachable.
 */
object Reachability {
    private const val TAG = "MostCore"

    suspend fun reachable(profile: ServerProfile): Boolean {
        // These protocols are not probed.
        if (profile.protocol == Protocol.HYSTERIA2 ||
            profile.protocol == Protocol.XRAY_JSON ||
            profile.protocol == Protocol.WIREGUARD) return true
        // Only TCP transports are probed; xhttp with an h3 alpn is skipped.
        val net = profile.network.ifBlank { "tcp" }
        // An h3 alpn means QUIC over UDP, which a TCP connect cannot probe.
        if (net !in TCP_NETWORKS || (net == "xhttp" && profile.alpn.contains("h3", ignoreCase = true))) return true
        // Brackets around an IPv6 literal are stripped so it parses as an address.
        val host = profile.address.trim().removePrefix("[").removeSuffix("]")
        if (host.isEmpty() || profile.port !in 1..65535) return true  // malformed: treated as reachable
        return withContext(Dispatchers.IO) {
            // An IP literal is used as is; otherwise the host is resolved.
            val hops = SocksTransport.literal(host)?.let { listOf(it) }
                ?: Doh.resolve(host)
                ?: return@withContext true  // resolve failed: treated as reachable
            // Resolution worked but returned nothing, so unlike a failed resolve this counts as
            // unreachable.
            if (hops.isEmpty()) {
                Log.i(TAG, "resolve: no addresses")
                return@withContext false
            }
            connects(hops, profile.port)
        }
    }

    /**
     * Any candidate accepting the TCP connect proves reachable. IPv4 addresses
     * are tried first, at most three, and one deadline bounds the whole walk.
     */
    internal fun connects(addresses: List<InetAddress>, port: Int): Boolean {
        val deadline = SystemClock.elapsedRealtime() + 3_000
        // Example: with five addresses, two IPv4 then one IPv6 are tried; the sort is stable, so
        // resolver order holds within each family.
        for (a in addresses.sortedBy { if (it is Inet4Address) 0 else 1 }.take(3)) {
            val left = deadline - SystemClock.elapsedRealtime()
            if (left <= 0) break
            try {
                // Each attempt gets at most 2 s and never more than the remaining 3 s budget, so
                // the third try may get only 1 s or be skipped.
                Socket().use { it.connect(InetSocketAddress(a, port), minOf(left, 2_000).toInt()) }
                return true
            } catch (e: IOException) {
                // connect failed; try the next address
            } catch (e: IllegalArgumentException) {
                // unusable address or port; try the next address
            }
        }
        // Also reached when the list is empty.
        return false
    }

    private val TCP_NETWORKS = setOf("tcp", "ws", "grpc", "httpupgrade", "xhttp")
}
