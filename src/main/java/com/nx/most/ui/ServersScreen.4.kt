package com.nx.most.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.nx.most.util.serversCount

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun ServersTopBar(
    scrollBehavior: TopAppBarScrollBehavior,
    fabExpanded: Boolean,
    onFabExpandedChange: (Boolean) -> Unit,
    subtitle: String,
    busy: Boolean,
    filtering: Boolean,
    serversState: State<*>,
    searchOpenState: MutableState<*>,
    queryState: MutableState<String>,
    onlyFavoritesState: MutableState<Boolean>,
    onlyAliveState: MutableState<Boolean>,
    protocolsState: MutableState<Set<String>>,
    testTotalState: State<*>,
    testingState: State<*>,
    vm: MainViewModel,
    found: List<*>,
    foundCount: Int,
    favorites: List<*>,
    ordered: List<*>,
    subsState: State<*>,
    refreshingState: State<Boolean>,
    menuState: MutableState<*>,
    settingsState: State<*>,
    latenciesState: State<*>,
    dialogState: MutableState<ServersDialog>,
) {
    Box(contentAlignment = Alignment.TopStart) {
        LargeFlexibleTopAppBar(
            title = { Text("Серверы") },
            subtitle = { ServersBarSubtitle(subtitle) },
            actions = {
                ServersBarActions(
                    busy = busy,
                    filtering = filtering,
                    serversState = serversState,
                    searchOpenState = searchOpenState,
                    queryState = queryState,
                    onlyFavoritesState = onlyFavoritesState,
                    onlyAliveState = onlyAliveState,
                    protocolsState = protocolsState,
                    testTotalState = testTotalState,
                    testingState = testingState,
                    vm = vm,
                    found = found,
                    foundCount = foundCount,
                    favorites = favorites,
                    ordered = ordered,
                    subsState = subsState,
                    refreshingState = refreshingState,
                    menuState = menuState,
                    settingsState = settingsState,
                    latenciesState = latenciesState,
                    dialogState = dialogState,
                )
            },
            colors = screenBarColors(),
            scrollBehavior = scrollBehavior,
        )
        // Tapping the scrim collapses the add menu.
        val onDismiss = remember(onFabExpandedChange) {
            { onFabExpandedChange(false) }
        }
        // The scrim is drawn after the app bar inside the same Box, so it lies on top of it and
        // receives taps while the add menu is open; matchParentSize keeps it to the bar's bounds.
        Scrim(open = fabExpanded, onClose = onDismiss, modifier = Modifier.matchParentSize())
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
    dialogState: MutableState<ServersDialog>,
) {
    // The remembered lambdas have no keys, so they keep the first dialogState; a new state object
    // passed later would not receive the dialog change.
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
    AddMenu(
        expanded = fabExpanded,
        onExpandedChange = onFabExpandedChange,
        onPasteClipboard = onPasteClipboard,
        onScanQr = onScanQr,
        onAddSubscription = onAddSubscription,
        onPasteLinks = onPasteLinks,
    )
}

/**
 * Replaces the whole query string; filtering reacts to the state value, not to this call.
 */
private fun onQueryChange(queryState: MutableState<String>, query: String) {
    queryState.value = query
}

// Adds the protocol to the filter set, or removes it if it is already there.
private fun toggleProtocol(protocolsState: MutableState<Set<String>>, p: String) {
    // Sets are immutable here, so a new set is assigned each time; this replacement is what lets
    // observers of the state see the change.
    protocolsState.value =
        if (p in protocolsState.value) protocolsState.value - p else protocolsState.value + p
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun BoxScope.RefreshIndicator(pullState: PullToRefreshState, refreshingState: State<Boolean>) {
    // Aligned to the top centre of the enclosing Box, so this must be called from a Box that spans
    // the list area.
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
    // protocolsState is not a remember key, so if a different protocols state object is passed,
    // the remembered reset lambda keeps clearing the old one.
    val onReset = remember(queryState, onlyFavoritesState, onlyAliveState) {
        { resetFilters(queryState, onlyFavoritesState, onlyAliveState, protocolsState) }
    }
    NoResults(onReset)
}

@Composable
private fun LazyItemScope.FoundSectionHeader(title: String, list: List<*>, total: Int) {
    SectionHeader(
        title = title,
        count = if (list.size == total) serversCount(total)
        else list.size.toString() + " из " + total,
    )
}
