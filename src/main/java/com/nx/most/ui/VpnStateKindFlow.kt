/*
 * Wraps a state flow; each collect subscribes upstream through VpnStateKindCollector, with no
 * buffering or duplicate filtering.
 */
package com.nx.most.ui

import com.nx.most.vpn.VpnState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.reflect.KClass

/** Emits only the sealed subtype of each state. */
internal class VpnStateKindFlow(private val flow: kotlinx.coroutines.flow.Flow<VpnState>) :
    kotlinx.coroutines.flow.Flow<KClass<out VpnState>> {
    /**
     * Runs in the collector's coroutine.
     */
    override suspend fun collect(collector: FlowCollector<KClass<out VpnState>>) {
        flow.collect(VpnStateKindCollector(collector))
    }
}
