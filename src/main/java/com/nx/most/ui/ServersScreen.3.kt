package com.nx.most.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Top bar actions in fixed order: search, then check or stop, then refresh, with the overflow menu
 * always last on the right.
 */
@Composable
private fun ServersTopBarActions(
    vm: MainViewModel,
    servers: State<List<ServerProfile>>,
    settings: State<AppSettings>,
    subs: State<List<Subscription>>,
    latencies: State<Map<String, Int>>,
    testing: State<Set<String>>,
    testTotal: State<Int>,
    found: List<ServerProfile>,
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
        val searchTip = if (searchOpen.value) "Закрыть поиск" else "Поиск"
        Tip(searchTip) { searchTipContent(searchOpen, query, onlyFavorites, onlyAlive, protocols) }
    }
    // Progress is the share already checked, (total − still testing) / total; for example, 10
    // servers with 3 still in testing gives 0.7. A zero total yields 0 and is never used as a
    // divisor.
    if (busy) {
        // Пока идёт проверка — видна остановка. Прогресс — доля проверенных серверов.
            val progress = animateFloatAsState(
                targetValue = if (testTotal.value > 0)
                    (testTotal.value - testing.value.size).toFloat() / testTotal.value else 0f,
                label = "testProgress",
            )
        Tip("Остановить проверку") { busyTipContent(vm, progress) }
    } else if (filtering) {
        // While a filter is active, the check covers only the servers found, not the full list.
        Tip("Проверить найденные") { foundTipContent(vm, found, foundCount) }
    } else {
        Tip("Проверить все") {
            allTipContent(vm, favorites, ordered, servers)
        }
    }
    // Refresh is offered only when at least one subscription exists.
    if (subs.value.isNotEmpty()) {
        Tip("Обновить подписки") { refreshTipContent(vm, refreshing) }
    }
    // ⋯ (overflow): крайняя правая.
    Box {
        Tip("Ещё") { moreMenuTipContent(menu) }
        // Visibility follows menu state, and dismissing resets it to false.
        DropdownMenu(
            expanded = menu.value,
            onDismissRequest = { menu.value = false },
        ) {
            DropdownMenuItem(
                text = {},
                onClick = { firstMenuItemClick(vm, menu) },
                trailingIcon = { menuItemTrailingContent(settings) },
                leadingIcon = {},
            )
            // A latency of -1 marks a server whose check failed. The second item is enabled only
            // when at least one such server exists.
            val anyFailed = latencies.value.values.any { it == -1 }
            DropdownMenuItem(
                text = {},
                onClick = { secondMenuItemClick(vm, menu) },
                leadingIcon = {},
                enabled = anyFailed,
            )
            // This item only closes the menu and opens the DeleteAll dialog; nothing is deleted
            // here.
            DropdownMenuItem(
                text = {},
                onClick = { menu.value = false; dialog.value = ServersDialog.DeleteAll },
                leadingIcon = {},
                // Удалить нечего, когда и список серверов, и список подписок пусты.
                    // Деактивируем, а не убираем: пункт остаётся видимым.
                    enabled = servers.value.isNotEmpty() || subs.value.isNotEmpty(),
            )
        }
    }
}
