/*
 * Builds the Servers tab in Compose. ServersScreen collects the view model's flows and derives
 * several things from them: the sorted section groups, whether any filter is active, and the found
 * groups. It passes these, together with its own MutableState holders, down to the top bar, the
 * list body and the dialog host. Filter state (query, favourites, alive, protocols) and the open
 * dialog are shared by reference, so the search button, the chips, the no-results reset and the
 * list all read and write the same holders. The list shows found groups while any filter is active
 * and the favourites, manual and per-subscription sections otherwise. Any part of the screen can
 * request a dialog by setting the shared dialog state, and ServersDialogs shows the matching one.
 */
package com.nx.most.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material.icons.rounded.SignalWifiBad
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.nx.most.data.AppSettings
import com.nx.most.data.ServerFilter
import com.nx.most.data.ServerProfile
import com.nx.most.data.Subscription
import com.nx.most.data.protocolLabel
import com.nx.most.ui.theme.screen
import com.nx.most.util.serversCount
import com.nx.most.vpn.VpnState

/**
 * Вкладка «Серверы»: избранные, свои серверы и подписки, поиск с фильтрами, проверка задержки и
 * меню добавления. [menuOpen] — открыто ли меню «+», им управляет AppRoot.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServersScreen(
    vm: MainViewModel,
    snackbar: SnackbarHostState,
    onScanQr: () -> Unit,
    onPasteClipboard: () -> Unit,
    menuOpen: Boolean,
    onMenuOpen: (Boolean) -> Unit,
) {
    // Each flow becomes a State object, and most are passed down as State so children read the
    // current value themselves. Only vpn is unwrapped with by, because just its connected server
    // id is used.
    val servers = vm.servers.collectAsStateWithLifecycle()
    val subs = vm.subscriptions.collectAsStateWithLifecycle()
    val settings = vm.settings.collectAsStateWithLifecycle()
    val latencies = vm.latencies.collectAsStateWithLifecycle()
    val testing = vm.testing.collectAsStateWithLifecycle()
    val testTotal = vm.testTotal.collectAsStateWithLifecycle()
    val refreshing = vm.refreshing.collectAsStateWithLifecycle()
    val vpn by vm.vpnState.collectAsStateWithLifecycle()
    // Search visibility, the query and both toggles use rememberSaveable, so they survive
    // configuration changes. The protocol set, the overflow menu flag and the dialog use plain
    // remember, so they reset when the activity is recreated.
    val searchOpen = rememberSaveable { mutableStateOf(false) }
    val query = rememberSaveable { mutableStateOf("") }
    val onlyFavorites = rememberSaveable { mutableStateOf(false) }
    val onlyAlive = rememberSaveable { mutableStateOf(false) }
    val protocols = remember { mutableStateOf(emptySet<String>()) }
    val menu = remember { mutableStateOf(false) }
    val dialog = remember { mutableStateOf<ServersDialog?>(null) }
    val listState = rememberLazyListState()
    val pullState = rememberPullToRefreshState()
    // exitUntilCollapsed links the large top bar's collapse to list scrolling through the
    // nestedScroll modifier applied to the Scaffold below.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()

    // A test run counts as in progress whenever the testing set is non-empty. The same set drives
    // the subtitle counter and the progress ring.
    val busy = testing.value.isNotEmpty()
    val favoriteIds = settings.value.favoriteIds
    // Пока идёт проверка, проверяемые серверы держат прежнюю задержку, и список не прыгает.
    val frozen = remember(busy) {
        // remember keyed on busy captures the testing set and the latencies once, when a run
        // starts, and replaces them with an empty FrozenOrder when it ends. It is not rebuilt
        // while the testing set shrinks during the run.
        if (busy) FrozenOrder(testing.value, latencies.value) else FrozenOrder(emptySet(), emptyMap())
    }
    // With sorting off the key is null and sortedServers returns the repository order unchanged.
    // With it on, each server's key comes from FrozenOrder.sortKey applied to the live latency
    // map.
    val sortKey: ((ServerProfile) -> Int)? =
        if (settings.value.sortByLatency) { s -> orderServer(frozen, latencies, s) } else null
    // Groups are cut from the already sorted list, so the favourites, manual and subscription
    // sections all inherit the latency order.
    val groups = serverGroups(sortedServers(sortKey, servers.value), favoriteIds, subs.value)
    // Any non-blank query, either toggle or at least one protocol chip switches the list into
    // found-groups mode. A query made only of spaces does not.
    val filtering = currentQuery(query).isNotBlank() || isOnlyFavorites(onlyFavorites) ||
        isOnlyAlive(onlyAlive) || currentProtocols(protocols).isNotEmpty()
    // Matching uses the trimmed query, so a padded query matches like the bare word. In normal
    // mode found stays empty and matchesFilters is never called.
    val found = if (!filtering) emptyList() else foundGroups(groups, subs.value) {
        matchesFilters(it, query.value.trim(), onlyFavorites.value, onlyAlive.value, protocols.value, favoriteIds, latencies.value)
    }
    // Counts matched servers, not group sizes: groups that matched 3 of 5 and 1 of 2 give 4.
    val foundCount = found.sumOf { it.third.first.size }
    // Progress wins over filtering, which wins over the plain count. With testTotal 10 and 3
    // servers still in testing, the subtitle reads 7 of 10 checked even while a search is active.
    val subtitle = when {
        busy -> "Проверено ${testTotal.value - testing.value.size} из ${testTotal.value}"
        filtering -> "Найдено: " + foundCount.serversCount()
        else -> servers.value.size.serversCount()
    }

    // WindowInsets(0) keeps the scaffold from adding system-bar insets to the content padding, so
    // the padding covers only its own slots, such as the top bar.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            ServersTopBar(
                scrollBehavior, menuOpen, onMenuOpen, subtitle, busy, filtering, servers, searchOpen,
                query, onlyFavorites, onlyAlive, protocols, testTotal, testing, vm, found, foundCount,
                groups.favorites, groups.ordered, subs, refreshing, menu, settings, latencies, dialog,
            )
        },
        snackbarHost = { ServersSnackbarHost(snackbar) },
        floatingActionButton = { ServersFabMenu(menuOpen, onMenuOpen, onPasteClipboard, onScanQr, dialog) },
        containerColor = MaterialTheme.colorScheme.screen,
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        ServersScreenContent(
            menuOpen, onMenuOpen, query, onlyFavorites, onlyAlive, vm, pullState, searchOpen, favoriteIds,
            latencies, servers, protocols, refreshing, listState, settings.value.selectedId,
            (vpn as? VpnState.Connected)?.serverId, testing, filtering, found, groups.favorites,
            groups.manual, settings, subs, groups.bySub, LocalUriHandler.current, dialog, padding,
        )
    }
    // The dialog host sits outside the Scaffold. It reads the same dialog state that the overflow
    // menu, the FAB menu and the subscription cards write.
    ServersDialogs(vm, dialog)
}

/**
 * Свои серверы и подписки в порядке списка. [Groups.ordered] идёт так же, как секции на экране:
 * сначала свои, затем подписки по порядку; серверы подписки, которой нет, не показываются.
 */
internal fun serverGroups(sorted: List<ServerProfile>, favoriteIds: Set<String>, subs: List<Subscription>): Groups {
    // Servers with no subscriptionId form the manual section.
    val manual = sorted.filter { it.subscriptionId == null }
    // The !! cannot fail, because the filter just before it keeps only servers with a non-null
    // subscriptionId.
    val bySub = sorted.filter { it.subscriptionId != null }.groupBy { it.subscriptionId!! }
    // Example: sorted [a manual, b in S1, c in S2, d in X] with subs [S2, S1] gives ordered [a, c,
    // b]. Server d has no matching subscription and is left out of ordered, though it stays in
    // bySub. Favourites are filtered from sorted, so they keep the sort order.
    return Groups(manual, bySub, manual + subs.flatMap { bySub[it.id].orEmpty() }, sorted.filter { it.id in favoriteIds })
}

/**
 * Найденное по группам: (ключ группы, заголовок, найденные серверы и размер группы). Группы без
 * найденных серверов не попадают в список.
 */
internal fun foundGroups(
    groups: Groups,
    subs: List<Subscription>,
    matches: (ServerProfile) -> Boolean,
): List<Triple<String, String, Pair<List<ServerProfile>, Int>>> =
    (listOf(Triple("manual", "Мои серверы", groups.manual)) + subs.map { Triple(it.id, it.name, groups.bySub[it.id].orEmpty()) })
        .map { (route, title, list) -> Triple(route, title, list.filter(matches) to list.size) }
        .filter { it.third.first.isNotEmpty() }

/**
 * These small accessors read or assign one shared holder each. The filter and search helpers below
 * go through them instead of touching .value directly.
 */
private fun setMenuOpen(menu: MutableState<Boolean>, value: Boolean) { menu.value = value }

private fun isSearchOpen(searchOpen: MutableState<Boolean>) = searchOpen.value

private fun setSearchOpen(searchOpen: MutableState<Boolean>, value: Boolean) { searchOpen.value = value }

private fun currentQuery(query: MutableState<String>) = query.value

private fun setQuery(query: MutableState<String>, value: String) { query.value = value }

private fun isOnlyFavorites(onlyFavorites: MutableState<Boolean>) = onlyFavorites.value

private fun setOnlyFavorites(onlyFavorites: MutableState<Boolean>, value: Boolean) { onlyFavorites.value = value }

private fun isOnlyAlive(onlyAlive: MutableState<Boolean>) = onlyAlive.value

private fun setOnlyAlive(onlyAlive: MutableState<Boolean>, value: Boolean) { onlyAlive.value = value }

private fun currentProtocols(protocols: MutableState<Set<String>>) = protocols.value

private fun setProtocols(protocols: MutableState<Set<String>>, value: Set<String>) { protocols.value = value }

/**
 * Called by the sort key once per server during each sort, always reading the latest latency map.
 */
private fun latencyMap(latencies: State<Map<String, Int>>) = latencies.value

/**
 * Read inside the indicator's progress lambda, so the animated fraction is taken when the
 * indicator draws, not when progressContent composes.
 */
private fun progressValue(progress: State<Float>) = progress.value

// Сбросить все фильтры к исходному состоянию.
internal fun resetFilters(
    query: MutableState<String>,
    onlyFavorites: MutableState<Boolean>,
    onlyAlive: MutableState<Boolean>,
    protocols: MutableState<Set<String>>,
) {
    // Each call writes an independent holder, and after all four the filtering check in
    // ServersScreen is false. searchOpen is left untouched, so the panel stays open with cleared
    // fields.
    setQuery(query, "")
    setOnlyFavorites(onlyFavorites, false)
    setOnlyAlive(onlyAlive, false)
    setProtocols(protocols, emptySet())
}

// Закрытие поиска вместе со сбросом фильтров (кнопка-лупа ведёт сюда).
private fun closeSearch(
    searchOpen: MutableState<Boolean>,
    query: MutableState<String>,
    onlyFavorites: MutableState<Boolean>,
    onlyAlive: MutableState<Boolean>,
    protocols: MutableState<Set<String>>,
) {
    // Closing always clears the filters as well, so a hidden search panel can never leave the list
    // filtered.
    setSearchOpen(searchOpen, false)
    resetFilters(query, onlyFavorites, onlyAlive, protocols)
}

/**
 * The ids follow the screen's top-to-bottom order. Because ordered holds every shown server, a
 * favourite's id appears once in the favourites part and again in its own group.
 */
private fun displayOrder(favorites: List<ServerProfile>, ordered: List<ServerProfile>): List<String> =
    (favorites + ordered).map { it.id }

internal fun sortedServers(sortKey: ((ServerProfile) -> Int)?, list: List<ServerProfile>): List<ServerProfile> =
    if (sortKey == null) {
        list
    } else {
        // sortedBy is stable, so servers with equal keys keep their repository order.
        list.sortedBy { sortKey(it) }
    }

/**
 * FrozenOrder receives the live latency map and alone decides each server's key.
 */
private fun orderServer(frozen: FrozenOrder, latencies: State<Map<String, Int>>, s: ServerProfile): Int =
    frozen.sortKey(s, latencyMap(latencies))

@Composable
private fun subtitleText(subtitle: String) {
    Text(subtitle)
}

@Composable
private fun searchButton(
    searchOpen: MutableState<Boolean>,
    query: MutableState<String>,
    onlyFavorites: MutableState<Boolean>,
    onlyAlive: MutableState<Boolean>,
    protocols: MutableState<Set<String>>,
) {
    // The same button toggles: the first tap opens search, the next closes it and resets the
    // filters.
    IconButton(
        onClick = {
            if (isSearchOpen(searchOpen)) {
                closeSearch(searchOpen, query, onlyFavorites, onlyAlive, protocols)
            } else {
                setSearchOpen(searchOpen, true)
            }
        },
    ) {
        searchIcon(searchOpen)
    }
}

@Composable
private fun searchIcon(searchOpen: MutableState<Boolean>) {
    // The icon and its content description both follow the open state, so the spoken label matches
    // the action the icon shows.
    Icon(
        if (isSearchOpen(searchOpen)) Icons.Rounded.SearchOff else Icons.Rounded.Search,
        if (isSearchOpen(searchOpen)) "Закрыть поиск" else "Поиск",
    )
}

@Composable
private fun progressContent(progress: State<Float>) {
    Box(contentAlignment = Alignment.Center) {
        // The determinate ring has a close glyph centred over it, so a single button both shows
        // progress and offers stopping.
        CircularProgressIndicator(
            progress = { progressValue(progress) },
            modifier = Modifier.size(28.dp),
            strokeWidth = 2.5.dp,
        )
        Icon(Icons.Rounded.Close, "Остановить проверку", modifier = Modifier.size(16.dp))
    }
}

// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun busyTipContent(vm: MainViewModel, progress: State<Float>) {
    // Tapping the ring asks the view model to stop testing. The progress is only displayed here;
    // it is computed in ServersTopBarActions.
    IconButton(onClick = { vm.stopTests() }) { progressContent(progress) }
}

// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun foundTipContent(vm: MainViewModel, found: List<Triple<*, *, Pair<List<ServerProfile>, *>>>, foundCount: Int) {
    // Tests every profile contained in the found groups
    IconButton(onClick = { vm.test(found.flatMap { g -> g.third.first.map { it.id } }) }, enabled = foundCount > 0) {
        Icon(Icons.Rounded.Wifi, "Проверить найденные")
    }
}

// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun allTipContent(vm: MainViewModel, favorites: List<ServerProfile>, ordered: List<ServerProfile>, servers: State<List<ServerProfile>>) {
    // Tests in the same order the list shows, favourites merged in by displayOrder, while the
    // enabled check looks only at the full server list.
    IconButton(onClick = { vm.testAll(displayOrder(favorites, ordered)) }, enabled = servers.value.isNotEmpty()) {
        Icon(Icons.Rounded.Wifi, "Проверить все")
    }
}

// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun refreshTipContent(vm: MainViewModel, refreshing: State<Boolean>) {
    // Disabled while a refresh is running, so this button cannot start a second refreshAll.
    // Pull-to-refresh shows its indicator from the same refreshing state.
    IconButton(onClick = { vm.refreshAll() }, enabled = !refreshing.value) {
        Icon(Icons.Rounded.Refresh, "Обновить подписки")
    }
}

// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun moreMenuTipContent(menu: MutableState<Boolean>) {
    // Opens the DropdownMenu declared next to this button in ServersTopBarActions, which reads the
    // same menu holder.
    IconButton(onClick = { setMenuOpen(menu, true) }) { Icon(Icons.Rounded.MoreVert, "Ещё") }
}

/**
 * copy keeps every other setting and flips only sortByLatency, so repeated taps alternate it on
 * and off.
 */
private fun toggleSortByLatency(settings: AppSettings): AppSettings =
    settings.copy(sortByLatency = !settings.sortByLatency)

private fun sortByLatencyClick(vm: MainViewModel, menu: MutableState<Boolean>) {
    // Closes the menu, then asks the view model to flip the flag. ServersScreen re-sorts when the
    // settings flow emits the new value.
    setMenuOpen(menu, false); vm.updateSettings(false) { toggleSortByLatency(it) }
}

@Composable
private fun sortByLatencyCheck(settings: State<AppSettings>) {
    // The check mark appears only while sorting by latency is on; otherwise the trailing slot
    // stays empty.
    if (settings.value.sortByLatency) Icon(Icons.Rounded.Check, null)
}

// ─────────────────────────────────────────────────────────────────────────────
private fun deleteUnreachableClick(vm: MainViewModel, menu: MutableState<Boolean>) {
    // The menu item that calls this is enabled only when at least one latency equals
    // LatencyTester.Unavailable.
    setMenuOpen(menu, false); vm.deleteUnreachable()
}

@Composable
private fun ServersTopBarActions(
    vm: MainViewModel,
    servers: State<List<ServerProfile>>,
    settings: State<AppSettings>,
    subs: State<List<Subscription>>,
    latencies: State<Map<String, Int>>,
    testing: State<Set<String>>,
    testTotal: State<Int>,
    found: List<Triple<String, String, Pair<List<ServerProfile>, Int>>>,
    foundCount: Int,
    filtering: Boolean,
    busy: Boolean,
    ordered: List<ServerProfile>,
    favorites: List<ServerProfile>,
    refreshing: State<Boolean>,
    searchOpen: MutableState<Boolean>,
    query: MutableState<String>,
    onlyFavorites: MutableState<Boolean>,
    onlyAlive: MutableState<Boolean>,
    protocols: MutableState<Set<String>>,
    menu: MutableState<Boolean>,
    dialog: MutableState<ServersDialog?>,
) {
    // Поиск — только по непустому списку (или уже открытый, чтобы было куда нажать ✕).
    if (servers.value.isNotEmpty() || searchOpen.value) {
        // The tooltip text mirrors the icon's content description for the current open state.
        val searchTip = if (searchOpen.value) "Закрыть поиск" else "Поиск"
        Tip(searchTip) { searchButton(searchOpen, query, onlyFavorites, onlyAlive, protocols) }
    }
    // Exactly one test action is shown: stop while busy, test found while filtering, test all
    // otherwise. Busy is checked first, so starting a test from search results turns the same slot
    // into the stop button.
    if (busy) {
        // Пока идёт проверка — видна остановка. Прогресс — доля проверенных серверов.
            val progress = animateFloatAsState(
                targetValue = if (testTotal.value > 0)
                    (testTotal.value - testing.value.size).toFloat() / testTotal.value else 0f,
                label = "testProgress",
            )
        // Example: testTotal 8 with 2 servers still in testing targets 0.75, animated from the
        // previous value. A testTotal of 0 gives 0 instead of dividing by zero.
        Tip("Остановить проверку") { busyTipContent(vm, progress) }
    } else if (filtering) {
        Tip("Проверить найденные") { foundTipContent(vm, found, foundCount) }
    } else {
        Tip("Проверить все") {
            allTipContent(vm, favorites, ordered, servers)
        }
    }
    // Refresh is offered only when there is at least one subscription to refresh.
    if (subs.value.isNotEmpty()) {
        Tip("Обновить подписки") { refreshTipContent(vm, refreshing) }
    }
    // ⋯ (overflow): крайняя правая.
    Box {
        // The Box anchors the DropdownMenu to the overflow button, so the menu opens at that
        // button.
        Tip("Ещё") { moreMenuTipContent(menu) }
        // expanded follows the local menu holder. Tapping outside sets it false, just as each
        // item's click does before acting.
        DropdownMenu(
            expanded = menu.value,
            onDismissRequest = { menu.value = false },
        ) {
            DropdownMenuItem(
                text = { Text("Сортировать по задержке") },
                onClick = { sortByLatencyClick(vm, menu) },
                trailingIcon = { sortByLatencyCheck(settings) },
                leadingIcon = { Icon(Icons.AutoMirrored.Rounded.Sort, null) },
            )
            // Recomputed whenever the menu content composes, so the item becomes enabled as soon
            // as a test reports an unavailable server.
            val anyFailed = latencies.value.values.any { it == LatencyTester.Unavailable }
            DropdownMenuItem(
                text = { Text("Удалить недоступные") },
                onClick = { deleteUnreachableClick(vm, menu) },
                leadingIcon = { Icon(Icons.Rounded.SignalWifiBad, null) },
                enabled = anyFailed,
            )
            // This item only opens the confirmation dialog. The deletion itself runs in
            // deleteAllConfirmed.
            DropdownMenuItem(
                text = { Text("Удалить всё") },
                onClick = { menu.value = false; dialog.value = ServersDialog.DeleteAll },
                leadingIcon = { Icon(Icons.Rounded.DeleteSweep, null) },
                // Удалить нечего, когда и список серверов, и список подписок пусты.
                    // Деактивируем, а не убираем: пункт остаётся видимым.
                    enabled = servers.value.isNotEmpty() || subs.value.isNotEmpty(),
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun ServersTopBar(
    scrollBehavior: TopAppBarScrollBehavior,
    fabExpanded: Boolean,
    onFabExpandedChange: (Boolean) -> Unit,
    subtitle: String,
    busy: Boolean,
    filtering: Boolean,
    serversState: State<List<ServerProfile>>,
    searchOpenState: MutableState<Boolean>,
    queryState: MutableState<String>,
    onlyFavoritesState: MutableState<Boolean>,
    onlyAliveState: MutableState<Boolean>,
    protocolsState: MutableState<Set<String>>,
    testTotalState: State<Int>,
    testingState: State<Set<String>>,
    vm: MainViewModel,
    found: List<Triple<String, String, Pair<List<ServerProfile>, Int>>>,
    foundCount: Int,
    favorites: List<ServerProfile>,
    ordered: List<ServerProfile>,
    subsState: State<List<Subscription>>,
    refreshingState: State<Boolean>,
    menuState: MutableState<Boolean>,
    settingsState: State<AppSettings>,
    latenciesState: State<Map<String, Int>>,
    dialogState: MutableState<ServersDialog?>,
) {
    // The Box lets the scrim cover exactly the bar's bounds through matchParentSize.
    Box(contentAlignment = Alignment.TopStart) {
        // The ...State parameters are passed by name onto ServersTopBarActions, which takes them
        // without the suffix.
        LargeFlexibleTopAppBar(
            title = { Text("Серверы") },
            subtitle = { subtitleText(subtitle) },
            actions = {
                ServersTopBarActions(
                    busy = busy,
                    filtering = filtering,
                    servers = serversState,
                    searchOpen = searchOpenState,
                    query = queryState,
                    onlyFavorites = onlyFavoritesState,
                    onlyAlive = onlyAliveState,
                    protocols = protocolsState,
                    testTotal = testTotalState,
                    testing = testingState,
                    vm = vm,
                    found = found,
                    foundCount = foundCount,
                    favorites = favorites,
                    ordered = ordered,
                    subs = subsState,
                    refreshing = refreshingState,
                    menu = menuState,
                    settings = settingsState,
                    latencies = latenciesState,
                    dialog = dialogState,
                )
            },
            colors = screenBarColors(),
            scrollBehavior = scrollBehavior,
        )
        // Tapping the scrim collapses the add menu.
        val onDismiss = remember(onFabExpandedChange) {
            { onFabExpandedChange(false) }
        }
        // The bar needs its own scrim because it is composed in the Scaffold's topBar slot. That
        // slot is outside the content Box that holds the other scrim, so together they cover the
        // whole screen while the add menu is expanded.
        Scrim(visible = fabExpanded, onDismiss = onDismiss, modifier = Modifier.matchParentSize())
    }
}

@Composable
private fun ServersSnackbarHost(snackbar: SnackbarHostState) {
    SnackbarHost(hostState = snackbar)
}

@Composable
private fun ServersFabMenu(
    fabExpanded: Boolean,
    onFabExpandedChange: (Boolean) -> Unit,
    onPasteClipboard: () -> Unit,
    onScanQr: () -> Unit,
    dialogState: MutableState<ServersDialog?>,
) {
    // remember without keys keeps one lambda for this composable's lifetime. That is sound because
    // dialogState is the same remembered holder on every composition.
    val onAddSubscription = remember {
        {
            dialogState.value = ServersDialog.AddSubscription
        }
    }
    val onPasteLinks = remember {
        {
            dialogState.value = ServersDialog.PasteLinks
        }
    }
    // Expanded state and its change callback come from the caller, so the FAB menu and both scrims
    // stay in step with menuOpen.
    AddMenu(
        expanded = fabExpanded,
        onExpandedChange = onFabExpandedChange,
        onPasteClipboard = onPasteClipboard,
        onScanQr = onScanQr,
        onAddSubscription = onAddSubscription,
        onPasteLinks = onPasteLinks,
    )
}

private fun onQueryChange(queryState: MutableState<String>, query: String) {
    // Stores the raw text. Trimming happens only when filters are matched, so the field keeps what
    // was typed.
    queryState.value = query
}

// Adds the protocol to the filter set, or removes it if it is already there.
private fun toggleProtocol(protocolsState: MutableState<Set<String>>, p: String) {
    // With {A} and p = A the set becomes empty; with p = B it becomes {A, B}. A new set is
    // assigned each time, which is what notifies readers of the state.
    protocolsState.value =
        if (p in protocolsState.value) protocolsState.value - p else protocolsState.value + p
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun BoxScope.RefreshIndicator(pullState: PullToRefreshState, refreshingState: State<Boolean>) {
    // Drawn at the top centre of the PullToRefreshBox and driven by the same pullState and
    // refreshing flag as the box.
    PullToRefreshDefaults.LoadingIndicator(
        state = pullState,
        isRefreshing = refreshingState.value,
        modifier = Modifier.align(Alignment.TopCenter),
    )
}

@Composable
private fun LazyItemScope.NoResultsItem(
    queryState: MutableState<String>,
    onlyFavoritesState: MutableState<Boolean>,
    onlyAliveState: MutableState<Boolean>,
    protocolsState: MutableState<Set<String>>,
) {
    // The keys are remembered holders that stay the same across compositions, so this lambda is
    // created once and reads current values when invoked.
    val onReset = remember(queryState, onlyFavoritesState, onlyAliveState) {
        { resetFilters(queryState, onlyFavoritesState, onlyAliveState, protocolsState) }
    }
    // The reset clears the query, both toggles and the protocols but leaves the search panel open.
    NoResults(onReset)
}

@Composable
private fun LazyItemScope.FoundSectionHeader(title: String, list: List<*>, total: Int) {
    // Shows the plain count when every server in the group matched, otherwise matched of total,
    // for example 2 of 7.
    SectionHeader(
        title = title,
        subtitle = if (list.size == total) total.serversCount()
        else list.size.toString() + " из " + total,
    )
}

@Composable
private fun favoritesHeader(favorites: List<ServerProfile>) {
    // The favourites header has no click action, so unlike the manual and subscription sections it
    // cannot collapse.
    SectionHeader(
        title = "Избранное",
        subtitle = favorites.size.serversCount(),
        leading = Icons.Rounded.Star,
    )
}

@Composable
private fun manualHeader(manual: List<ServerProfile>, collapsed: Boolean, vm: MainViewModel) {
    // Toggles the group id "manual", the same key serversLazyContent looks up in collapsedGroups.
    SectionHeader(
        "Мои серверы",
        manual.size.serversCount(),
        expanded = !collapsed,
        onClick = remember(vm) { { vm.toggleGroup("manual") } },
    )
}

private fun requestDelete(sub: Subscription, dialog: MutableState<ServersDialog?>) {
    // Deletion is deferred to the confirmation dialog, which carries the subscription so it can
    // show its name and later pass its id.
    dialog.value = ServersDialog.DeleteSubscription(sub)
}

private fun openUrl(uriHandler: UriHandler, vm: MainViewModel, url: String) {
    // Any exception from openUri, such as no app being able to handle the link, is caught and
    // reported through vm.message instead of escaping the click handler.
    runCatching { uriHandler.openUri(url) }
        .onFailure { vm.message("Не удалось открыть ссылку") }
}

@Composable
private fun subscriptionItem(
    sub: Subscription, list: List<ServerProfile>, collapsed: Boolean,
    vm: MainViewModel, uriHandler: UriHandler,
    refreshing: State<Boolean>,
    dialog: MutableState<ServersDialog?>,
) {
    // hasItems is false for an empty or collapsed subscription. Its rows use offset 1, which makes
    // the card position 0 of the group's combined shape.
    SubscriptionCard(
        sub = sub, count = list.size,
        hasItems = list.isNotEmpty() && !collapsed,
        expanded = !collapsed, refreshing = refreshing.value,
        onToggle = remember(vm, sub) { { vm.toggleGroup(sub.id) } },
        onRefresh = remember(vm, sub) { { vm.refreshOne(sub.id) } },
        onCopy = remember(vm, sub) { { vm.copy("Подписка", sub.url) } },
        onDelete = remember(sub) { { requestDelete(sub, dialog) } },
        onOpenUrl = remember(uriHandler, vm) { { url -> openUrl(uriHandler, vm, url) } },
    )
}

/**
 * Строки серверов группы: [offset] сдвигает позицию в общей форме группы (у подписки первая
 * позиция — её карточка), [keyPrefix] разводит ключи одного сервера в разных секциях.
 */
private fun LazyListScope.serverItems(list: List<ServerProfile>, row: RowContext, offset: Int, keyPrefix: String = "") {
    // Rows get position i + offset out of list.size + offset. For a subscription with 3 servers
    // and offset 1, the rows are 1, 2 and 3 of 4, with the card at 0. Keys are the prefix plus the
    // id, so a favourite is fav-id in the favourites section and id in its own group, and the two
    // keys do not clash.
    itemsIndexed(list, key = { i, s -> serverItemKey(keyPrefix, i, s) }) { i, s ->
        ServerCard(s, row, i + offset, list.size + offset, Modifier.animateItem())
    }
}

private fun LazyListScope.serversLazyContent(
    selectedId: String?, connectedId: String?, favoriteIds: Set<String>,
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
    dialog: MutableState<ServersDialog?>,
) {
    // One RowContext snapshot is built per list pass and carries selection, connection, testing
    // and latency data to every ServerCard.
    val row = RowContext(selectedId, connectedId, testing.value, favoriteIds, latencies.value, vm)
    // Filtering mode replaces every section, favourites included, with the found groups.
    if (filtering) {
        if (found.isEmpty()) {
            // foundGroups drops groups with no matches, so an empty found list means nothing
            // matched at all.
            item(key = "no-results") { NoResultsItem(query, onlyFavorites, onlyAlive, protocols) }
        }
        found.forEach { (route, groupTitle, value) ->
            val (list, total) = value
            // Keys use the route, which is "manual" or a subscription id, so each found group's
            // header and gap stay unique.
            item(key = "found-$route") { FoundSectionHeader(groupTitle, list, total) }
            // Found rows use no prefix and offset 0, so each row's key equals its key in the
            // normal sections. Favourites are not shown in this mode, so no duplicate key arises.
            serverItems(list, row, 0)
            item(key = "found-gap-$route") { Spacer(Modifier.height(10.dp)) }
        }
    } else {
        // Each section is emitted only when it is non-empty. The favourites section never
        // collapses.
        if (favorites.isNotEmpty()) {
            item(key = "fav-header") { favoritesHeader(favorites) }
            serverItems(favorites, row, 0, keyPrefix = "fav-")
            item(key = "fav-gap") { Spacer(Modifier.height(6.dp)) }
        }
        if (manual.isNotEmpty()) {
            // Collapse state lives in settings. A collapsed section still emits its header and gap
            // but no server rows.
            val collapsed = "manual" in settings.value.collapsedGroups
            item(key = "manual-header") { manualHeader(manual, collapsed, vm) }
            if (!collapsed) serverItems(manual, row, 0)
            item(key = "manual-gap") { Spacer(Modifier.height(8.dp)) }
        }
        // Every subscription gets a card, even one with no servers, so its refresh and delete
        // actions stay reachable.
        subs.value.forEach { sub ->
            val list = bySub[sub.id].orEmpty()
            val collapsed = sub.id in settings.value.collapsedGroups
            item(key = "sub-${sub.id}") { subscriptionItem(sub, list, collapsed, vm, uriHandler, refreshing, dialog) }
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
    // Case-insensitive match against name, address and protocol label. An empty query skips this
    // check.
    if (query.isNotEmpty()) {
        val matches = server.name.contains(query, true) ||
                server.address.contains(query, true) ||
                server.protocolLabel.contains(query, true)
        if (!matches) return false
    }
    if (onlyFavorites && server.id !in favoriteIds) return false
    // Protocol chips carry labels (ServerFilter.protocolsOf), so the label is what is compared.
    if (protocols.isNotEmpty() && server.protocolLabel !in protocols) return false
    // Splits the lookup into whether a latency was recorded and its value. Alive therefore
    // requires both a measurement and a value other than Unavailable, so an untested server is
    // dropped while onlyAlive is on.
    val (measured, latency) = latencies[server.id]?.let { true to it } ?: (false to null)
    if (onlyAlive && (!measured || latency == LatencyTester.Unavailable)) return false
    // Active filters combine with AND: a server is kept only after passing every check above.
    return true
}

// Pull-to-refresh content of ServersScreen: an empty-state view when there are no servers or
// subscriptions, otherwise the server list.
@Composable
private fun BoxScope.pullToRefreshContent(
    onFabExpandedChange: (Boolean) -> Unit,
    listState: LazyListState,
    selectedId: String?,
    connectedId: String?,
    testing: State<Set<String>>,
    favoriteIds: Set<String>,
    latencies: State<Map<String, Int>>,
    vm: MainViewModel,
    filtering: Boolean,
    filtered: List<Triple<String, String, Pair<List<ServerProfile>, Int>>>,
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
    dialog: MutableState<ServersDialog?>,
) {
    // The empty state appears only when there are no servers and no subscriptions. Its action
    // opens the add menu through the same callback the FAB uses.
    if (servers.value.isEmpty() && subs.value.isEmpty()) {
        EmptyState(
            { onFabExpandedChange(true) },
        )
    } else {
        // The large bottom padding lets the last rows scroll clear of anything floating over the
        // bottom of the list, such as the FAB.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(
                start = 16.dp, top = 4.dp, end = 16.dp,
                bottom = 128.dp,
            ),
        ) {
            serversLazyContent(
                selectedId, connectedId, favoriteIds, vm, filtering, filtered, favorites, manual,
                testing, latencies, query, onlyFavorites, onlyAlive, protocols, settings, subs,
                bySub, uriHandler, refreshing, dialog,
            )
        }
    }
}

// Body of the servers screen inside the scaffold padding, with the scrim drawn over it.
@OptIn(ExperimentalMaterial3Api::class)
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
    connectedId: String?,
    testing: State<Set<String>>,
    filtering: Boolean,
    found: List<Triple<String, String, Pair<List<ServerProfile>, Int>>>,
    favorites: List<ServerProfile>,
    manual: List<ServerProfile>,
    settings: State<AppSettings>,
    subs: State<List<Subscription>>,
    bySub: Map<String, List<ServerProfile>>,
    uriHandler: UriHandler,
    dialog: MutableState<ServersDialog?>,
    padding: PaddingValues,
) {
    Box(Modifier.fillMaxSize().padding(padding)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Search panel, shown only while search is open. The favorite and alive toggles
            // are hidden (null) while they are off and there is nothing to filter by.
            if (searchOpen.value) {
                // A toggle that is on stays visible even when its source becomes empty, for
                // example the favourite ids, so the user can still switch it off.
                SearchPanel(
                    query = query.value,
                    onQueryChange = { onQueryChange(query, it) },
                    onlyFavorites = onlyFavorites.value.takeIf { it || favoriteIds.isNotEmpty() },
                    onToggleFavorites = { onlyFavorites.value = !onlyFavorites.value },
                    onlyAlive = onlyAlive.value.takeIf { it || latencies.value.isNotEmpty() },
                    onToggleAlive = { onlyAlive.value = !onlyAlive.value },
                    protocolLabels = ServerFilter.protocolsOf(servers.value),
                    protocols = protocols.value,
                    onToggleProtocol = { p -> toggleProtocol(protocols, p) },
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }

            // Pull-to-refresh is disabled while search is open, so dragging down over results
            // never calls refreshAll.
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = { vm.refreshAll() },
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = pullState,
                enabled = !searchOpen.value,
                indicator = { RefreshIndicator(pullState, refreshing) },
            ) {
                pullToRefreshContent(
                    onFabExpandedChange, listState, selectedId, connectedId, testing, favoriteIds,
                    latencies, vm, filtering, found, query, onlyFavorites, onlyAlive, favorites, manual,
                    settings, subs, bySub, refreshing, uriHandler, servers, protocols, dialog,
                )
            }
        }
        // The scrim is drawn after the column in the same Box, so it is placed over the whole
        // content while the FAB menu is expanded.
        Scrim(visible = fabExpanded, onDismiss = { onFabExpandedChange(false) },
            modifier = Modifier.fillMaxSize())
    }
}

// Диалоги вкладки: добавление подписки, вставка ссылок и подтверждения удаления.
@Composable
private fun ServersDialogs(vm: MainViewModel, dialog: MutableState<ServersDialog?>) {
    // Every dismiss path sets the dialog state to null, which removes the dialog on the next
    // composition.
    val dismiss = { dialog.value = null }
    // The when over a single value shows at most one dialog at a time. DeleteSubscription is
    // matched with is because it carries a subscription, while the other cases are compared by
    // equality.
    when (val d = dialog.value) {
        ServersDialog.AddSubscription -> AddSubscriptionDialog(
            onConfirm = { url, name -> addSubscriptionConfirmed(vm, dialog, url, name) },
            onDismiss = dismiss,
        )
        ServersDialog.PasteLinks -> PasteLinksDialog(onConfirm = { importTextConfirmed(vm, dialog, it) }, onDismiss = dismiss)
        ServersDialog.DeleteAll -> ConfirmDialog(
            title = "Удалить всё?",
            text = "Все серверы и подписки будут удалены.",
            confirm = "Удалить",
            onConfirm = { deleteAllConfirmed(vm, dialog) },
            onDismiss = dismiss,
        )
        is ServersDialog.DeleteSubscription -> ConfirmDialog(
            title = "Удалить подписку?",
            text = "«${d.sub.name}» и её серверы будут удалены.",
            confirm = "Удалить",
            onConfirm = { deleteSubscriptionConfirmed(vm, d, dialog) },
            onDismiss = dismiss,
        )
        // null means no dialog is open, so nothing is shown.
        null -> Unit
    }
}

// Dialog confirm handlers: each closes the dialog, then hands the result to the view model.
private fun addSubscriptionConfirmed(
    vm: MainViewModel,
    dialog: MutableState<ServersDialog?>,
    url: String,
    name: String,
) {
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
    // Only the id goes to the view model; the dialog kept the whole subscription so it could show
    // its name.
    vm.deleteSubscription(d.sub.id)
}

// Stable list key for a server row: the section prefix followed by the server id.
private fun serverItemKey(keyPrefix: String, i: Int, s: ServerProfile): Any = keyPrefix + s.id
