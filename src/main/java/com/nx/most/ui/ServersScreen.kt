package com.nx.most.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nx.most.data.ServerProfile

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

// Сбросить все фильтры к исходному состоянию.
private fun resetFilters(
    query: MutableState<String>,
    onlyFavorites: MutableState<Boolean>,
    onlyAlive: MutableState<Boolean>,
    protocols: MutableState<Set<String>>,
) {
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
    setSearchOpen(searchOpen, false)
    // Resetting here, rather than on reopen, means the panel always opens with empty filters.
    resetFilters(query, onlyFavorites, onlyAlive, protocols)
}

/**
 * Favorites come first; a favorite that is also in ordered appears twice in the returned ids, with
 * no de-duplication.
 */
private fun displayOrder(favorites: List<ServerProfile>, ordered: List<ServerProfile>): List<String> =
    (favorites + ordered).map { it.id }

private fun servers(sortKey: ((ServerProfile) -> Int)?, list: List<ServerProfile>): List<ServerProfile> =
    if (sortKey == null) {
        list
    } else {
        list.sortedBy { sortKey(it) }
    }

/**
 * The latency map is read on every key call, so sorting uses whatever latencies are current at
 * that moment.
 */
private fun orderServer(f: FrozenOrder, latencies: State<Map<String, Int>>, s: ServerProfile): Int =
    f.sortKey(s, latencyMap(latencies))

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
    IconButton(
        onClick = {
            if (isSearchOpen(searchOpen)) {
                // Closing search always clears the query and every filter, so no filter left set
                // while the panel is hidden keeps narrowing the list.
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
    // Icon and description are chosen from the same flag so the spoken label always matches the
    // shown glyph.
    Icon(
        if (isSearchOpen(searchOpen)) Icons.Rounded.SearchOff else Icons.Rounded.Search,
        if (isSearchOpen(searchOpen)) "Закрыть поиск" else "Поиск",
    )
}

@Composable
private fun progressContent(progress: State<Float>) {
    Box(contentAlignment = Alignment.Center) {
        // Passing progress as a lambda defers the state read to the indicator, so progress updates
        // need not recompose this Box.
        CircularProgressIndicator(
            progress = { progressValue(progress) },
            modifier = Modifier.size(28.dp),
            strokeWidth = 2.5.dp,
        )
        // The 16dp icon sits centred inside the 28dp ring and labels the whole control as stopping
        // the check.
        Icon(Icons.Rounded.Close, "Остановить проверку", modifier = Modifier.size(16.dp))
    }
}
