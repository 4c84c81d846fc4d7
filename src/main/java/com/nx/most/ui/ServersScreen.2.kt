package com.nx.most.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.nx.most.data.AppSettings
import com.nx.most.data.ServerProfile

// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun serversScreenLambda39_0_1_2(vm: MainViewModel, progressDelegate: State<*>) {
    IconButton(onClick = { vm.stopTests() }) { serversScreenLambda39_0_1_2_1(progressDelegate) }
}

// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun serversScreenLambda39_0_1_3(vm: MainViewModel, found: List<Triple<*, *, Pair<List<ServerProfile>, *>>>, foundCount: Int) {
    // Tests every profile contained in the found groups
    IconButton(onClick = { vm.test(found.flatMap { g -> g.third.first.map { it.id } }) }, enabled = foundCount > 0) {
        Icon(Ic.Wifi, StringsHelper.TestVisible)
    }
}

// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun serversScreenLambda39_0_1_4(vm: MainViewModel, favorites: List<ServerProfile>, ordered: List<ServerProfile>, serversDelegate: State<List<ServerProfile>>) {
    // Tests in the same order the list shows, favourites merged in by serversScreenDisplayOrder,
    // while the enabled check looks only at the full server list.
    IconButton(onClick = { vm.testAll(serversScreenDisplayOrder(favorites, ordered)) }, enabled = serversScreenLambda0(serversDelegate).isNotEmpty()) {
        Icon(Ic.Wifi, StringsHelper.TestAll)
    }
}

// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun serversScreenLambda39_0_1_5(vm: MainViewModel, refreshingDelegate: State<Boolean>) {
    // Disabled while a refresh runs, so a second refresh cannot start on top of it.
    IconButton(onClick = { vm.refreshAll() }, enabled = !serversScreenLambda4(refreshingDelegate)) {
        Icon(Ic.Refresh, StringsHelper.Refresh)
    }
}

// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun serversScreenLambda39_0_1_6_0(menuDelegate: MutableState<Boolean>) {
    IconButton(onClick = { serversScreenLambda14(menuDelegate, true) }) { Icon(Ic.MoreVert, StringsHelper.MoreOptionsDesc) }
}

/**
 * Flips the latency sort flag and keeps every other setting as it was, so repeated taps toggle it
 * on and off.
 */
private fun serversScreenLambda39_0_1_6_2_0_0_0(it: AppSettings): AppSettings =
    it.copy(sortByLatency = !it.sortByLatency)

private fun serversScreenLambda39_0_1_6_2_0_0(vm: MainViewModel, menuDelegate: MutableState<Boolean>) {
    // The menu is closed before the settings change is sent, so it does not stay open while the
    // list re-sorts; the false argument is passed through unchanged.
    serversScreenLambda14(menuDelegate, false); vm.updateSettings(false) { serversScreenLambda39_0_1_6_2_0_0_0(it) }
}

@Composable
private fun serversScreenLambda39_0_1_6_2_1(settingsDelegate: State<AppSettings>) {
    // The check mark appears only while latency sorting is on; it has no content description
    // because the menu item text already names the option.
    if (serversScreenLambda2(settingsDelegate).sortByLatency) Icon(Icons.Rounded.Check, null)
}

// ─────────────────────────────────────────────────────────────────────────────
private fun serversScreenLambda39_0_1_6_2_3_0(vm: MainViewModel, menuDelegate: MutableState<Boolean>) {
    // Closes the menu first, then removes the unreachable profiles.
    serversScreenLambda14(menuDelegate, false); vm.deleteUnreachable()
}
