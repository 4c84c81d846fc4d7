/*
 * Works out warning states for a subscription's expiry time and traffic limit, decides whether a
 * state deserves a notification, and builds its Russian-language title and text. A caller gets the
 * current states from expireState and trafficState, decodes the stored state saved under key(kind,
 * id), asks shouldNotify, then saves nextStored with encode. Each state keeps only an anchor and a
 * severity rank, so refreshes at the same level stay silent until the anchor moves or the rank
 * grows.
 */
package com.nx.most.data

import com.nx.most.util.formatBytes
import com.nx.most.util.plural
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Предупреждения о сроке и лимите трафика подписки.
 *
 * Хранится только смысловое состояние (якорь и тяжесть), а не каждое обновление.
 */
object SubscriptionAlerts {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private const val DAY = 24 * 60 * 60 * 1_000L

    enum class Kind { EXPIRE, TRAFFIC }

    /** Кодируемое состояние: anchor - срок окончания (секунды) или лимит (байты), rank - тяжесть. */
    data class State(val kind: Kind, val anchor: Long, val rank: Int)

    data class Message(val title: String, val text: String)

    fun expireState(sub: Subscription, now: Long): State? {
        val expire = sub.expire?.takeIf { it > 0 } ?: return null
        /**
         * The expiry is stored in seconds while now is in milliseconds, so it is scaled before
         * subtracting.
         */
        val msLeft = expire * 1000 - now
        /**
         * Example: 36 hours left gives msLeft of 1.5 DAY and rank 1, 10 hours gives rank 2, and a
         * past expiry gives rank 3.
         */
        val rank = when {
            msLeft <= 0 -> 3            // уже закончилась
            msLeft <= DAY -> 2          // до конца суток
            msLeft <= 3 * DAY -> 1      // до трёх суток
            else -> 0
        }
        return State(Kind.EXPIRE, expire, rank)
    }

    fun trafficState(sub: Subscription): State? {
        val total = sub.total?.takeIf { it > 0 } ?: return null
        val used = (sub.upload ?: 0) + (sub.download ?: 0)
        val rank = when {
            used >= total -> 2          // лимит исчерпан
            // Example: with a total of 10 GB, 9.5 GB used gives rank 1 and 10 GB or more gives
            // rank 2.
            used >= total * 0.9 -> 1    // 90%+
            else -> 0
        }
        return State(Kind.TRAFFIC, total, rank)
    }

    /** Оба состояния подписки. */
    fun states(sub: Subscription, now: Long): List<State> =
        listOfNotNull(expireState(sub, now), trafficState(sub))

    private fun sameAnchor(kind: Kind, a: Long, b: Long): Boolean = when (kind) {
        // Expiry anchors less than a day apart count as the same period, so a small shift of the
        // end time keeps the history, while traffic limits must match exactly.
        Kind.EXPIRE -> kotlin.math.abs(a - b) < 86_400L // секунды, 1 сутки допуска
        Kind.TRAFFIC -> a == b
    }

    /**
     * Надо ли предупредить: есть проблема (rank > 0), и она новая или тяжелее прежней.
     * Повтор того же уровня или переход назад не шумят. Смена периода
     * (другой якорь - например продлили или пакет обнулился) — сброс истории.
     */
    fun shouldNotify(previous: State?, current: State): Boolean =
        current.rank > 0 &&
            (previous == null || !sameAnchor(current.kind, previous.anchor, current.anchor) || current.rank > previous.rank)

    /**
     * Новое сохраняемое состояние. Если уведомить нужно было, но уведомление не показали,
     * остаётся прежнее состояние, чтобы попытка повторилась; иначе сохраняется текущее.
     */

    fun nextStored(previous: State?, current: State, notified: Boolean): State? =
        when {
            // Keeping the previous state when a due notification was not shown makes shouldNotify
            // return true again on the next check.
            shouldNotify(previous, current) && !notified -> previous
            else -> current
        }

    /**
     * The kind is not written into the string; it lives in the storage key and is passed back to
     * decode.
     */
    fun encode(s: State): String = "${s.anchor}:${s.rank}"

    /**
     * Returns null for a missing value, a part count other than two, or a non-numeric part, for
     * example "1700:2:1" or "abc:1"; the rank is not range-checked.
     */
    fun decode(kind: Kind, value: String?): State? {
        val parts = value?.split(':') ?: return null
        if (parts.size != 2) return null
        val anchor = parts[0].toLongOrNull() ?: return null
        val rank = parts[1].toIntOrNull() ?: return null
        return State(kind, anchor, rank)
    }

    fun key(kind: Kind, subscriptionId: String): String = "${kind.name.lowercase()}:$subscriptionId"

    fun message(
        sub: Subscription,
        state: State,
        now: Long,
        zone: TimeZone = TimeZone.getDefault(),
    ): Message {
        val name = "«${sub.name}»"
        return when (state.kind) {
            Kind.EXPIRE -> {
                val endMs = state.anchor * 1000
                val fmt = SimpleDateFormat("d MMMM", Locale.forLanguageTag("ru")).apply { timeZone = zone }
                val date = fmt.format(Date(endMs))
                val time = SimpleDateFormat("HH:mm", Locale.forLanguageTag("ru")).apply { timeZone = zone }.format(Date(endMs))
                // Rank 3 means already expired, rank 2 means ending within a day, and anything
                // else gets the days-left text.
                when (state.rank) {
                    3 -> Message(
                        "Подписка закончилась",
                        "$name больше не действует — продлите её у провайдера",
                    )
                    // An end within 24 hours falls either on the current calendar day in the zone
                    // or on the next one.
                    2 -> Message(
                        "Подписка заканчивается",
                        "$name закончится ${if (sameDay(now, endMs, zone)) "сегодня" else "завтра"} в $time",
                    )
                    else -> {
                        // Rounds up to whole days: 25 hours left gives 2, and coerceAtLeast(1)
                        // keeps an end very close to now from showing 0.
                        val days = ((endMs - now + DAY - 1) / DAY).toInt().coerceAtLeast(1)
                        Message(
                            "Подписка скоро закончится",
                            "$name действует ещё ${plural(days, "день", "дня", "дней")} — до $date",
                        )
                    }
                }
            }
            Kind.TRAFFIC -> {
                val used = (sub.upload ?: 0) + (sub.download ?: 0)
                val total = state.anchor
                val body = "${formatBytes(used, 2)} из ${formatBytes(total)}"
                if (state.rank >= 2) {
                    Message(
                        "Трафик закончился",
                        "$name: израсходовано $body. Продлите подписку или дождитесь обновления лимита",
                    )
                } else {
                    // Integer percent clamped so a near-limit message reads 90 to 99, for example
                    // 9.95 of 10 gives 99.
                    val percent = (used * 100 / total).coerceIn(90, 99)
                    Message("Трафик почти израсходован", "$name: использовано $body ($percent%)")
                }
            }
        }
    }

    /**
     * Compares the calendar day of two instants as seen in the given zone.
     */
    private fun sameDay(a: Long, b: Long, zone: TimeZone): Boolean {
        val ca = Calendar.getInstance(zone).apply { timeInMillis = a }
        val cb = Calendar.getInstance(zone).apply { timeInMillis = b }
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
            ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
    }
}
