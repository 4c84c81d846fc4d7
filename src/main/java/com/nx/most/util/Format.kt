package com.nx.most.util

import com.nx.most.BuildConfig
import com.nx.most.data.SubscriptionFetcher
import java.util.Locale

/**
 * The Russian locale writes a comma as the decimal separator, which the ",0 " replacement below
 * depends on.
 */
private val ru = Locale.forLanguageTag("ru")
private val UNITS = listOf("Б", "КБ", "МБ", "ГБ", "ТБ")

/**
 * Размер в байтах для людей: «512 Б», «1,5 МБ». [floorMiB] — наименьшая единица по номеру
 * в ряду Б, КБ, МБ…: 2 показывает даже малый расход в мегабайтах.
 */
fun formatBytes(bytes: Long, floorMiB: Int = 0): String {
    // Negative sizes are shown as 0 bytes.
    var value = bytes.coerceAtLeast(0).toDouble()
    var unit = 0
    // Scaling stops at ТБ. floorMiB forces division even below 1024: formatBytes(300_000, 2) gives
    // 300000 / 1048576 ≈ 0.29, shown as "0,3 МБ".
    while (unit < UNITS.lastIndex && (value >= 1024 || unit < floorMiB)) {
        value /= 1024
        unit++
    }
    // Bytes and values of 100 or more are truncated to whole numbers. A trailing ",0" is dropped,
    // so 1024 bytes shows as "1 КБ", not "1,0 КБ".
    return if (unit == 0 || value >= 100) "${value.toLong()} ${UNITS[unit]}"
    else String.format(ru, "%.1f %s", value, UNITS[unit]).replace(",0 ", " ")
}

/** Длительность [ms] как на часах: «05:07», «1:02:03». */
fun formatDuration(ms: Long): String {
    // Milliseconds are truncated and negative durations become 00:00.
    val s = (ms / 1000).coerceAtLeast(0)
    // Hours never roll into days: 90 000 s is shown as "25:00:00".
    return if (s >= 3600) String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    else String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60)
}

/** Сколько прошло, [ms] назад: «только что», «5 минут назад», «2 дня назад». */
fun formatAgo(ms: Long): String {
    val min = ms / 60_000
    return when {
        min < 1 -> "только что"
        min < 60 -> plural(min.toInt(), "минуту", "минуты", "минут") + " назад"
        // Hours are floored: 150 minutes reads as "2 часа назад".
        min < 24 * 60 -> plural((min / 60).toInt(), "час", "часа", "часов") + " назад"
        else -> plural((min / (24 * 60)).toInt(), "день", "дня", "дней") + " назад"
    }
}

/** Число со словом в нужной форме: plural(3, "день", "дня", "дней") — «3 дня». */
fun plural(n: Int, one: String, few: String, many: String): String {
    val d = n % 10
    val dd = n % 100
    val word = when {
        // 11–14 take the "many" form even though they end in 1–4, so 11 gives "11 дней" and 21
        // gives "21 день". Negative n also falls to "many", because % keeps the sign.
        dd in 11..14 -> many
        d == 1 -> one
        d in 2..4 -> few
        else -> many
    }
    return "$n $word"
}

/** «1 сервер», «3 сервера», «5 серверов». */
fun Int.serversCount(): String = plural(this, "сервер", "сервера", "серверов")

/** Ссылка, которую можно открыть снаружи, по тем же правилам, что у сервера подписки; иначе null. */
fun normalizeUrl(raw: String?): String? = SubscriptionFetcher.webLink(raw)

/** Версия программы, ядра и системы — первая строка отчётов и сохранённых журналов. */
fun buildInfoLine(): String =
    "T1s ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) · Xray ${BuildConfig.XRAY_VERSION} · " +
        "${System.getProperty("os.name")} ${System.getProperty("os.version")} ${System.getProperty("os.arch")} · " +
        "Java ${System.getProperty("java.version")}"
