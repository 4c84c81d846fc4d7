package com.nx.most.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.nx.most.data.Subscription
import com.nx.most.util.serversCount

enum class ServerSort {
    Default,
    LatencyAsc,
    LatencyDesc,
    NameAsc,
    NameDesc,
    ProtocolAsc
}

data class ServersLatencySettings(
    val mode: LatencyTestMode,
    val timeoutMs: Int,
    val maxConcurrent: Int,
    val completeAfterFailures: Int
) {
    constructor(settings: AppSettings) : this(
        settings.latencyTestMode,
        settings.latencyTimeoutMs,
        settings.latencyMaxConcurrent,
        settings.latencyCompleteAfterFailures,
    )
}

@Composable
private fun favoritesHeader(favorites: List<ServerProfile>) {
    SectionHeader(
        title = "Избранное",
        subtitle = serversCount(favorites.size),
        leading = Icons.Rounded.Star,
    )
}

@Composable
private fun manualHeader(manual: List<ServerProfile>, collapsed: Boolean, vm: MainViewModel) {
    SectionHeader(
        "Мои серверы",
        serversCount(manual.size),
        expanded = !collapsed,
        onClick = remember(vm) { { vm.toggleGroup("manual") } },
    )
}

private fun requestDelete(sub: Subscription, dialog: MutableState<ServersDialog>) {
    dialog.value = ServersDialog.DeleteSubscription(sub)
}

private fun openUrl(uriHandler: UriHandler, vm: MainViewModel, url: String) {
    // A failure to open the link is turned into a user message instead of being thrown out of the
    // click handler.
    runCatching { uriHandler.openUri(url) }
        .onFailure { vm.message("Не удалось открыть ссылку") }
}

@Composable
private fun subscriptionItem(
    sub: Subscription, list: List<ServerProfile>, collapsed: Boolean,
    vm: MainViewModel, uriHandler: UriHandler,
    refreshing: State<Boolean>,
    dialog: MutableState<ServersDialog>,
) {
    SubscriptionCard(
        sub = sub, serversCount = list.size,
        bestVisible = list.isNotEmpty() && !collapsed,
        expanded = !collapsed, refreshing = refreshing.value,
        onToggleExpanded = remember(vm, sub) { { vm.toggleGroup(sub.id) } },
        onUpdate = remember(vm, sub) { { vm.refreshOne(sub.id) } },
        onCopy = remember(vm, sub) { { vm.copy("Подписка", sub.url) } },
        onDelete = remember(sub) { { requestDelete(sub, dialog) } },
        onOpen = remember(uriHandler, vm) { { url -> openUrl(uriHandler, vm, url) } },
    )
}

fun LazyListScope.serversLazyContent(
    selectedId: String, connectedId: String, favoriteIds: Set<String>,
    vm: MainViewModel,
    filtering: Boolean,
    found: List<Triple<String, String, Pair<List<ServerProfile>, Int>>>,
    favorites: List<ServerProfile>,
    manual: List<ServerProfile>,
    testing: State<Set<String>>,
    latencies: State<Map<String, Int>>,
    query: MutableState<String>, onlyFavorites: MutableState<Boolean>,
    onlyAlive: MutableState<Boolean>, protocols: MutableState<Set<String>>,
    settings: State<AppSettings>, subs: State<List<Subscription>>,
    bySub: Map<String, List<ServerProfile>>, uriHandler: UriHandler,
    refreshing: State<Boolean>,
    dialog: MutableState<ServersDialog>,
) {
    // Testing and latency values are read once here, so the rows built below use this snapshot.
    val row = RowContext(selectedId, connectedId, testing.value, favoriteIds, latencies.value, vm)
    if (filtering) {
        if (found.isEmpty()) {
            // The no-results row is added only while filtering; the unfiltered branch shows empty
            // sections by leaving them out.
            item(key = "no-results") { noResultsHeader(query, onlyFavorites, onlyAlive, protocols) }
        }
        found.forEach { (route, groupTitle, value) ->
            val (list, total) = value
            item(key = "found-$route") { foundHeader(groupTitle, list, total) }
            // Found groups pass no key prefix, so each route's list must not repeat a server id
            // already shown under another route.
            serverItems(list, row, 0)
            item(key = "found-gap-$route") { Spacer(Modifier.height(10.dp)) }
        }
    } else {
        if (favorites.isNotEmpty()) {
            item(key = "fav-header") { favoritesHeader(favorites) }
            // Favorites also appear in their own groups, so the "fav-" prefix keeps their row keys
            // from clashing with the same servers listed later.
            serverItems(favorites, row, 0, keyPrefix = "fav-")
            item(key = "fav-gap") { Spacer(Modifier.height(6.dp)) }
        }
        if (manual.isNotEmpty()) {
            // The group id "manual" shares collapsedGroups with subscription ids, so no
            // subscription may use that id.
            val collapsed = "manual" in settings.value.collapsedGroups
            item(key = "manual-header") { manualHeader(manual, collapsed, vm) }
            if (!collapsed) serverItems(manual, row, 0)
            item(key = "manual-gap") { Spacer(Modifier.height(8.dp)) }
        }
        subs.value.forEach { sub ->
            val list = bySub[sub.id].orEmpty()
            val collapsed = sub.id in settings.value.collapsedGroups
            item(key = "sub-${sub.id}") { subscriptionItem(sub, list, collapsed, vm, uriHandler, refreshing, dialog) }
            // Subscription rows get offset 1, unlike the manual and favorite rows, which use 0.
            if (!collapsed) serverItems(list, row, offset = 1)
            item(key = "gap-${sub.id}") { Spacer(Modifier.height(8.dp)) }
        }
    }
}

internal fun matchesFilters(
    server: ServerProfile, query: String, onlyFavorites: Boolean,
    onlyAlive: Boolean, protocols: Set<String>,
    favoriteIds: Set<String>, latencies: Map<String, Int>,
): Boolean {
    if (query.isNotEmpty()) {
        val matches = server.name.contains(query, true) ||
                server.server.contains(query, true) ||
                server.protocol.uppercase().contains(query)
        if (!matches) return false
    }
    if (onlyFavorites && server.id !in favoriteIds) return false
    if (protocols.isNotEmpty() && server.protocol !in protocols) return false
    // A server with no latency entry counts as unmeasured, which is kept apart from a measured
    // result equal to LatencyTester.Unavailable.
    val (measured, latency) = latencies[server.id]?.let { true to it } ?: (false to null)
    // With onlyAlive set, a server is dropped when it was never measured and also when its
    // measurement was Unavailable.
    if (onlyAlive && (!measured || latency == LatencyTester.Unavailable)) return false
    return true
}
