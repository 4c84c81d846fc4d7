package com.nx.most.ui

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Название дня для разделителя ленты: «Сегодня», «Вчера» или дата; год — только не текущий. */
fun dayTitle(time: Long): String {
    val day = Calendar.getInstance().apply { timeInMillis = time }
    val today = Calendar.getInstance()
    val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
    fun Calendar.same(o: Calendar) = get(Calendar.YEAR) == o.get(Calendar.YEAR) &&
        get(Calendar.DAY_OF_YEAR) == o.get(Calendar.DAY_OF_YEAR)
    return when {
        day.same(today) -> "Сегодня"
        day.same(yesterday) -> "Вчера"
        else -> SimpleDateFormat(
            if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR)) "d MMMM" else "d MMMM yyyy",
            Locale.forLanguageTag("ru"),
        ).format(Date(time))
    }
}
