package com.nx.most.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.nx.most.data.AppSettings
import com.nx.most.data.ServerFilter
import com.nx.most.data.ServerProfile
import com.nx.most.data.Subscription

// Body of the servers screen inside the scaffold padding, with the scrim drawn over it.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun ServersScreenContent(
    fabExpanded: Boolean,
    onFabExpandedChange: (Boolean) -> Unit,
    query: MutableState<String>,
    onlyFavorites: MutableState<Boolean>,
    onlyAlive: MutableState<Boolean>,
    vm: MainViewModel,
    pullState: PullToRefreshState,
    searchOpen: MutableState<Boolean>,
    favoriteIds: Set<String>,
    latencies: State<Map<String, Int>>,
    servers: State<List<ServerProfile>>,
    protocols: MutableState<Set<String>>,
    refreshing: State<Boolean>,
    listState: LazyListState,
    selectedId: String?,
    connectedId: String,
    testing: State<Boolean>,
    filtering: Boolean,
    found: List<ServerProfile>,
    favorites: List<ServerProfile>,
    manual: List<ServerProfile>,
    settings: State<AppSettings>,
    subs: State<List<Subscription>>,
    bySub: Map<String?, List<ServerProfile>>,
    uriHandler: UriHandler,
    dialog: MutableState<ServersDialog?>,
    padding: PaddingValues,
) {
    Column(modifier = Modifier.fillMaxSize().padding(padding)) {
        // Search panel, shown only while search is open. The favorite and alive toggles
        // are hidden (null) while they are off and there is nothing to filter by.
        if (searchOpen.value) {
            SearchPanel(
                query = query.value,
                onQueryChange = { query.value = it },
                onlyFavorites = onlyFavorites.value.takeIf { it || favoriteIds.isNotEmpty() },
                onToggleFavorites = { onlyFavorites.value = !onlyFavorites.value },
                onlyAlive = onlyAlive.value.takeIf { it || latencies.value.isNotEmpty() },
                onToggleAlive = { onlyAlive.value = !onlyAlive.value },
                protocolCounts = ServerFilter.protocolsOf(servers.value),
                protocols = protocols.value,
                onToggleProtocol = { p ->
                    protocols.value = if (p in protocols.value) protocols.value - p else protocols.value + p
                },
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }

        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { vm.refreshAll() },
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = pullState,
            enabled = !searchOpen.value,
            indicator = {
                PullToRefreshDefaults.LoadingIndicator(
                    state = pullState,
                    isRefreshing = refreshing.value,
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            },
        ) {
            val grouped = subs.sections(bySub, found, favorites, manual)

            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().then(Modifier.rightFade(10.dp)),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 120.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                grouped.forEach { section ->
                    item {
                        // The GitHub removal action is offered only on the section without a
                        // subscription and only while GitHub servers are included in settings.
                        val github = if (section.sub == null) settings.value.includeGithub else false
                        SectionHeader(
                            title = section.title,
                            count = section.servers.size,
                            sub = section.sub,
                            githubAction = if (github) {
                                {
                                    vm.removeGithubServers()
                                    // Unit is returned explicitly so the lambda's type stays () ->
                                    // Unit whatever removeGithubServers returns.
                                    Unit
                                }
                            } else {
                                null
                            },
                        )
                    }

                    // Keys combine the section key with the server id, so a server listed in two
                    // sections (for example favorites and its subscription) gets a distinct key in
                    // each. The index is not part of the key, so a duplicate id within one section
                    // would collide and LazyColumn throws on duplicate keys.
                    itemsIndexed(section.servers, key = { i, s -> serverItemKey(section.key, i, s) }) { i, s ->
                        if (!ServerFilter.matches(s, onlyFavorites.value, favoriteIds,
                                onlyAlive.value, latencies.value,
                                query.value, protocols.value)) {
                            return@itemsIndexed
                        }
                        ServerCard(
                            server = s,
                            selected = s.id == selectedId,
                            connected = s.id == connectedId,
                            testing = testing.value,
                            favorite = s.id in favoriteIds,
                            earlyHeader = section.sub != null && s.ssUot && i == 0,
                            groupTop = i == 0,
                            groupBottom = i == section.servers.size - 1,
                            groupSingle = section.servers.size == 1,
                            modifier = Modifier.animateItem(),
                        )
                    }
                }
            }
        }
    }
    // The scrim is drawn after the column in the same scope, so it is placed over the whole
    // content while the FAB menu is expanded.
    Scrim(open = fabExpanded, onClose = { onFabExpandedChange(false) },
        modifier = Modifier.fillMaxSize())
}

// Dialog confirm handlers: each closes the dialog, then hands the result to the view model.
private fun addSubscriptionConfirmed(
    vm: MainViewModel,
    dialog: MutableState<ServersDialog?>,
    url: String,
    name: String,
) {
    // The dialog is cleared before the view model call, so it is closed even if that call throws.
    dialog.value = null
    vm.addSubscription(url, name)
}

private fun importTextConfirmed(vm: MainViewModel, dialog: MutableState<ServersDialog?>, text: String) {
    dialog.value = null
    vm.importText(text)
}

private fun deleteAllConfirmed(vm: MainViewModel, dialog: MutableState<ServersDialog?>) {
    dialog.value = null
    vm.deleteAll()
}

private fun deleteSubscriptionConfirmed(
    vm: MainViewModel,
    d: ServersDialog.DeleteSubscription,
    dialog: MutableState<ServersDialog?>,
) {
    dialog.value = null
    vm.deleteSubscription(d.sub.id)
}

// Stable list key for a server row: the section prefix followed by the server id.
private fun serverItemKey(keyPrefix: String, i: Int, s: ServerProfile): Any = keyPrefix + s.id
