package com.nx.most.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp

// Pull-to-refresh content of ServersScreen: an empty-state view when there are no servers or
// subscriptions, otherwise the server list.
@Composable
private fun BoxScope.pullToRefreshContent(
    onFabExpandedChange: (Boolean) -> Unit,
    listState: LazyListState,
    selectedId: String?,
    connectedId: String?,
    testing: State<Boolean>,
    favoriteIds: Set<String>,
    latencies: State<Map<String, Long>>,
    vm: MainViewModel,
    filtering: Boolean,
    filtered: List<ServerProfile>,
    query: MutableState<String>,
    onlyFavorites: MutableState<Boolean>,
    onlyAlive: MutableState<Boolean>,
    favorites: List<ServerProfile>,
    manual: List<ServerProfile>,
    settings: State<AppSettings>,
    subs: State<List<Subscription>>,
    bySub: Map<String, List<ServerProfile>>,
    refreshing: State<Boolean>,
    uriHandler: UriHandler,
    servers: State<List<ServerProfile>>,
    protocols: MutableState<Set<String>>,
    dialog: MutableState<ServerDialog?>,
) {
    // The empty state shows only when there are neither servers nor subscriptions; a subscription
    // with no servers yet still gets the list, so its row and refresh controls stay reachable.
    if (servers.value.isEmpty() && subs.value.isEmpty()) {
        // The empty-state action opens the floating action button menu rather than adding a server
        // directly.
        EmptyState(
            { onFabExpandedChange(true) },
        )
    } else {
        // The large bottom padding keeps the last rows scrollable above the floating action button
        // instead of hidden beneath it.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(
                start = 16.dp, top = 4.dp, end = 16.dp,
                bottom = 128.dp,
            ),
        ) {
            // Filter state is passed as mutable state so list items can change query, favorites,
            // alive and protocol filters in place.
            serverListItems(
                selectedId, connectedId, favoriteIds, vm, filtering, filtered, favorites, manual,
                testing, latencies, query, onlyFavorites, onlyAlive, protocols, settings, subs,
                bySub, uriHandler, refreshing, dialog,
            )
        }
    }
}
