/*
 * Checks the Russian day headers from dayTitle against the real clock: today, yesterday, a date
 * this year without its year, and a date last year with it.
 */
package com.nx.most.ui

import java.util.Calendar
import kotlin.test.Test
import kotlin.test.assertEquals

class DayTitleTest {
    /**
     * Moves back n calendar days from the current moment, keeping the time of day.
     */
    private fun daysAgo(n: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -n) }.timeInMillis

    private fun date(year: Int, month: Int, day: Int) =
        Calendar.getInstance().apply { clear(); set(year, month, day, 12, 0) }.timeInMillis

    @Test
    fun `day headers name today and yesterday, and show the year only for other years`() {
        assertEquals("Сегодня", dayTitle(System.currentTimeMillis()))
        assertEquals("Вчера", dayTitle(daysAgo(1)))
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // 1–2 января само 1 января — «Сегодня» или «Вчера», поэтому проверка без года пропускается.
        if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) > 2) assertEquals("1 января", dayTitle(date(year, Calendar.JANUARY, 1)))
        // A date in the previous year gets its year appended.
        assertEquals("5 марта ${year - 1}", dayTitle(date(year - 1, Calendar.MARCH, 5)))
    }
}
