/*
 * Checks subFacts, which turns a subscription into traffic, expiry and update facts with warning
 * flags, measured against a fixed now in milliseconds.
 */
package com.nx.most.pc

import com.nx.most.data.Subscription
import kotlin.test.Test
import kotlin.test.assertEquals

class SubscriptionsPageTest {
    @Test
    fun factsWarnAboutTrafficAndExpiry() {
        val now = 1_700_000_000_000L
        val gb = 1L shl 30
        // Traffic used is upload plus download, 1 + 8 = 9 GiB of 10; expire is in seconds, 36
        // hours after now.
        val sub = Subscription(id = "s", name = "Провайдер", url = "https://example.com/sub",
            total = 10 * gb, upload = gb, download = 8 * gb, expire = now / 1000 + 36 * 3600, updatedAt = 0)
        val (traffic, expiry, updated) = subFacts(sub, now)
        // 9 из 10 ГБ — уже 90 %, срок — неполных два дня, считается двумя.
        assertEquals(true to true, traffic.warning to traffic.usage)
        assertEquals(true, expiry.warning)
        assertEquals(true, expiry.text.startsWith("Ещё 2 дня"))
        assertEquals("Ещё не обновлялась", updated.text)

        // With 2 of 10 GiB used and 30 days left, no fact warns.
        val calm = subFacts(sub.copy(download = gb, expire = now / 1000 + 30 * 86400), now)
        assertEquals(listOf(false, false, false), calm.map { it.warning })
        // An expiry one second before now reads as expired.
        assertEquals(true, subFacts(sub.copy(expire = now / 1000 - 1), now)[1].text.startsWith("Истекла"))
        // Без сведений о трафике и сроке остаётся только время обновления.
        assertEquals(1, subFacts(Subscription(id = "b", name = "B", url = "https://b"), now).size)
    }
}
