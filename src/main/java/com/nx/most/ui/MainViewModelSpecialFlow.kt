/*
 * Turns a flow of optional active provider routing into RoutingInfo values, one for each emitted
 * item.
 */
package com.nx.most.ui

import com.nx.most.data.ProviderRouting
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun Flow<ProviderRouting.Active?>.toRoutingInfo(): Flow<MainViewModel.RoutingInfo> =
    map { v -> MainViewModel.RoutingInfo(v) }
