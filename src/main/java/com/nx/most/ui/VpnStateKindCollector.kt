/*
 * Adapter that forwards only each state's runtime class to a downstream collector.
 */
package com.nx.most.ui

import com.nx.most.vpn.VpnState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.reflect.KClass

internal class VpnStateKindCollector(
    private val collector: FlowCollector<KClass<out VpnState>>,
) : FlowCollector<VpnState> {
    override suspend fun emit(value: VpnState) {
        // This is the runtime class, so it is always a concrete subtype.
        collector.emit(value::class)
    }
}
