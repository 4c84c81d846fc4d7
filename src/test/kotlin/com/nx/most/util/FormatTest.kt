/*
 * Checks that plural picks the Russian form by the last digits, with 11–14 taking the «many» form.
 * formatBytes steps by 1024, uses a decimal comma and shows negatives as 0 Б; with floorMiB = 2 it
 * shows 512 KiB as 0,5 МБ.
 */
package com.nx.most.util

import kotlin.test.Test
import kotlin.test.assertEquals

class FormatTest {
    @Test
    fun `russian plural forms and byte sizes`() {
        assertEquals(
            listOf("1 день", "3 дня", "5 дней", "11 дней", "21 день", "22 дня", "111 дней", "0 дней"),
            listOf(1, 3, 5, 11, 21, 22, 111, 0).map { plural(it, "день", "дня", "дней") },
        )
        assertEquals(
            listOf("512 Б", "1,5 КБ", "1 МБ", "150 МБ", "0 Б", "0,5 МБ"),
            listOf(formatBytes(512), formatBytes(1536), formatBytes(1_048_576), formatBytes(150L shl 20), formatBytes(-5),
                formatBytes(512 * 1024, floorMiB = 2)),
        )
    }
}
