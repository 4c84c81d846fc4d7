package com.nx.most.ui

import com.nx.most.data.GeoSources
import com.nx.most.data.ProviderRouting

// Transforms the combined input to a RoutingInfo.
internal fun routingInfoOf(k: MainViewModel.RoutingKey): MainViewModel.RoutingInfo {
    // Null here means no provider routing applies.
    val active = ProviderRouting.available(k.imported, k.subscription)
    // Non-main geo sources of the active profile whose file is not loaded yet.
    val missing = active?.let { a ->
        GeoSources.forProfile(a.profile)
            .filter { !it.main && k.geo?.files?.containsKey(it.file) != true }
    }.orEmpty()
    // Missing is empty when no provider routing is available, as well as when every file is
    // already loaded.
    return MainViewModel.RoutingInfo(
        active, k.enabled, ProviderRouting.apply(active, k.geo), missing,
    )
}
