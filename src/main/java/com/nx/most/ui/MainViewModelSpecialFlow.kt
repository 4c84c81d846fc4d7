package com.nx.most.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Wraps each emitted routing value one to one, keeping the source flow's order and emission count.
 */
fun Flow<MainViewModel.Routing>.toRoutingInfo(): Flow<MainViewModel.RoutingInfo> =
    map { v -> MainViewModel.RoutingInfo(v) }
