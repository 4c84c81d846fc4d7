package com.nx.most.ui

import com.nx.most.data.AppSettings
import com.nx.most.data.GeoTags
import com.nx.most.data.ServerProfile
import com.nx.most.data.Subscription

// Picks the selected server (or the first one) and the subscription it belongs to.
internal fun routingKey(
    s: AppSettings,
    list: List<ServerProfile>,
    subs: List<Subscription>,
    g: GeoTags?,
): MainViewModel.RoutingKey {
    // A stale selectedId falls back to the first server; with an empty list there is no server and
    // no subscription.
    val active = list.firstOrNull { it.id == s.selectedId } ?: list.firstOrNull()
    // A server without a matching subscription yields a null subscription.
    return MainViewModel.RoutingKey(
        s.importedRouting, s.providerRouting, subs.find { it.id == active?.subscriptionId }, g,
    )
}
