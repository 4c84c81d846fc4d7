/*
 * Tests the server list helpers on five fixed servers. sortedServers with FrozenOrder keys sets
 * the latency order, and serverGroups splits the result into manual, per-subscription, favourite
 * and checking-order views. foundGroups with matchesFilters covers search and filters.
 */
package com.nx.most.ui

import com.nx.most.data.Protocol
import com.nx.most.data.ServerProfile
import com.nx.most.data.Subscription
import kotlin.test.Test
import kotlin.test.assertEquals

class ServersScreenTest {
    private fun server(id: String, sub: String? = null, protocol: Protocol = Protocol.VLESS) =
        ServerProfile(id = id, name = "Server $id", protocol = protocol, address = "10.0.0.$id", port = 443, subscriptionId = sub)

    private val subA = Subscription(id = "A", name = "Провайдер", url = "https://example.com/a")
    /**
     * Server 5 points at the subscription «gone», which the subscription list lacks.
     */
    private val list = listOf(server("1"), server("2", "A"), server("3", "A", Protocol.TROJAN), server("4"), server("5", "gone"))

    @Test
    fun latencySortFreezesTestedServersAndGroupsFollowSections() {
        // Server 3's -1 sorts last in its group, and server 5 is never shown.
        val latencies = mapOf("1" to 300, "2" to 100, "3" to -1, "4" to 50, "5" to 20)
        // Без проверки — текущие задержки; неизвестная и отрицательная уходят в конец.
        val idle = FrozenOrder(emptySet(), emptyMap())
        val groups = serverGroups(sortedServers({ idle.sortKey(it, latencies) }, list), setOf("2"), listOf(subA))
        // Manual servers come by latency, 4 at 50 ms before 1 at 300 ms; in A, 2 at 100 ms comes
        // before 3 at -1.
        assertEquals(listOf("4", "1"), groups.manual.map { it.id })
        assertEquals(listOf("2", "3"), groups.bySub.getValue("A").map { it.id })
        // Порядок проверки идёт по секциям; сервер исчезнувшей подписки не показывается.
        assertEquals(listOf("4", "1", "2", "3"), groups.ordered.map { it.id })
        assertEquals(listOf("2"), groups.favorites.map { it.id })

        // Во время проверки «1» держит прежние 10 мс, хотя новый замер — 300.
        val frozen = FrozenOrder(setOf("1", "4"), mapOf("1" to 10))
        val during = serverGroups(sortedServers({ frozen.sortKey(it, latencies) }, list), emptySet(), listOf(subA))
        assertEquals(listOf("1", "4"), during.manual.map { it.id })
        // Без сортировки порядок — как в хранилище.
        assertEquals(listOf("1", "4"), serverGroups(sortedServers(null, list), emptySet(), listOf(subA)).manual.map { it.id })
    }

    @Test
    fun searchKeepsMatchingServersPerGroup() {
        // Server 4 is the only favourite.
        val groups = serverGroups(list, setOf("4"), listOf(subA))
        fun found(query: String = "", fav: Boolean = false, alive: Boolean = false, protocols: Set<String> = emptySet()) =
            foundGroups(groups, listOf(subA)) {
                // Only server 1 has a real measurement, 80 ms; server 2 is marked unavailable, and
                // the rest have none.
                matchesFilters(it, query, fav, alive, protocols, setOf("4"), mapOf("1" to 80, "2" to LatencyTester.Unavailable))
            }.map { (route, title, value) -> Triple(route, title, value.first.map { it.id } to value.second) }

        // Each result holds the route, the title and the matching ids paired with the group's full
        // size, which is 2 for both groups here.
        assertEquals(listOf(Triple("manual", "Мои серверы", listOf("1") to 2)), found("10.0.0.1"))
        assertEquals(listOf(Triple("A", "Провайдер", listOf("3") to 2)), found(protocols = setOf("Trojan")))
        // The query also matches the protocol name, so it finds the Trojan server 3.
        assertEquals(listOf(Triple("A", "Провайдер", listOf("3") to 2)), found("trojan"))
        assertEquals(listOf("4"), found(fav = true).single().third.first)
        // «Отвечают»: без замера и с замером «нет связи» — отсеиваются.
        assertEquals(listOf(Triple("manual", "Мои серверы", listOf("1") to 2)), found(alive = true))
        assertEquals(emptyList(), found("нет такого"))
    }
}
