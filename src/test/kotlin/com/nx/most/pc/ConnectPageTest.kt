/*
 * Imports three links into a fresh model from pagesUi and rebuilds the page's list through
 * serverGroups after each change to the PcUi filter. It checks that search, protocol, favourite
 * and alive filters each narrow the shown names, while a group's total stays whole.
 */
package com.nx.most.pc

import kotlin.test.Test
import kotlin.test.assertEquals

class ConnectPageTest {
    @Test
    fun filtersNarrowTheList() {
        val ui = pagesUi()
        val vm = ui.vm
        vm.importText(
            "vless://11111111-1111-1111-1111-111111111111@10.0.0.1:443?type=tcp&security=none#Alpha\n" +
                "trojan://secret-pass@10.0.0.2:443?security=tls&sni=example.com#Beta\n" +
                "vless://22222222-2222-2222-2222-222222222222@10.0.0.3:443?type=tcp&security=none#Gamma%20%D1%91%D0%B6",
        )
        // Так страница строит список: группы из серверов модели под фильтром из PcUi.
        fun shown() = serverGroups(vm.servers.value, vm.subscriptions.value, ui.filter,
            vm.settings.value.favoriteIds, vm.latencies.value).flatMap { g -> g.items.map { it.name } }
        // Unfiltered, the three servers form a single group with total 3.
        val groups = serverGroups(vm.servers.value, vm.subscriptions.value, ui.filter,
            vm.settings.value.favoriteIds, vm.latencies.value)
        assertEquals(listOf(3), groups.map { it.total })
        assertEquals(listOf("Alpha", "Beta", "Gamma ёж"), shown())

        // Spaces around the query are dropped, and case and ё/е are ignored, so it matches only
        // «Gamma ёж».
        ui.query = "  ЕЖ "
        assertEquals(listOf("Gamma ёж"), shown())
        // The total still counts all three servers of the group, not just the one that passes the
        // query.
        assertEquals(3, serverGroups(vm.servers.value, vm.subscriptions.value, ui.filter,
            vm.settings.value.favoriteIds, vm.latencies.value).single().total)

        // Filters are cleared before each case, so only one filter acts at a time.
        ui.resetFilters()
        ui.protocols = setOf("Trojan")
        assertEquals(listOf("Beta"), shown())

        ui.resetFilters()
        vm.toggleFavorite(vm.servers.value.first { it.name == "Alpha" }.id)
        ui.onlyFavorites = true
        assertEquals(listOf("Alpha"), shown())
        // Ни один сервер ещё не проверен — «отвечают» не проходит никто, групп не остаётся.
        ui.onlyAlive = true
        assertEquals(emptyList(), shown())
    }
}
