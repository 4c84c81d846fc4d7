/*
 * Builds the Russian captions for the settings screen from subscriptions, routing state, log
 * level, geo-file status and crash times. Each function takes state that has already been computed
 * and returns a string. Several reuse one another: backgroundSummary calls intervalText,
 * routingSummary calls allViaVpn, profileSummary calls actionTitle, and ruleValues calls
 * displayValue. Dates are formatted with a Russian-locale SimpleDateFormat that is created on each
 * call.
 */
package com.nx.most.ui

import com.nx.most.core.GeoFiles
import com.nx.most.data.AppSettings
import com.nx.most.data.LogLevel
import com.nx.most.data.RoutingRule
import com.nx.most.data.RuleAction
import com.nx.most.data.Subscription
import com.nx.most.util.plural

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Подпись к фоновому обновлению подписок. */
fun backgroundSummary(enabled: Boolean, subscriptions: List<Subscription>): String {
    if (!enabled) return "Подписки обновляются, только когда приложение открыто"
    if (subscriptions.isEmpty()) return "Подписки будут обновляться сами, даже когда приложение закрыто"
    // A missing interval defaults to 6 hours, and every interval is clamped to 1..720. For
    // example, intervals null, 12 and 12 give the distinct list [6, 12], so the caption falls back
    // to the providers' schedule. Intervals 12 and 12 give a single value, which goes to
    // intervalText.
    val hours = subscriptions.map { (it.updateIntervalHours ?: 6).coerceIn(1, 720) }.distinct()
    val period = if (hours.size == 1) "Раз в ${intervalText(hours.single())}"
    else "По расписанию провайдеров"
    return "$period, даже когда приложение закрыто"
}

fun intervalText(hours: Int): String = when {
    hours == 1 -> "час"
    hours == 24 -> "сутки"
    // Whole multiples of 24 are counted in days, so 48 hours becomes plural(2, …) and the maximum
    // of 720 becomes plural(30, …).
    hours % 24 == 0 -> plural(hours / 24, "день", "дня", "дней")
    else -> plural(hours, "час", "часа", "часов")
}

/** Откуда берутся действующие правила маршрутизации. */
fun routingSummary(info: MainViewModel.RoutingInfo, settings: AppSettings): String {
    val active = info.active
    // The disabled check comes first, so a switched-off state is reported even when an active
    // source exists.
    return when {
        !info.enabled -> "Выключены — ${allViaVpn(settings)}"
        active == null -> "Провайдер не прислал правил — ${allViaVpn(settings)}"
        active.subscription != null -> "Действуют правила из подписки «${active.subscription.name}»"
        else -> "Действуют правила, добавленные ссылкой"
    }
}

fun logLevelSummary(level: LogLevel): String = when (level) {
    LogLevel.ERROR -> "Только ошибки"
    LogLevel.WARNING -> "Предупреждения и ошибки · по умолчанию"
    LogLevel.INFO -> "Подробно · каждое соединение"
    LogLevel.DEBUG -> "Отладка · включая DNS-запросы"
}

fun actionTitle(action: RuleAction): String = when (action) {
    RuleAction.DIRECT -> "напрямую"
    RuleAction.PROXY -> "через VPN"
    RuleAction.BLOCK -> "блокировать"
}

/** Сводка языком результата: что и сколько правил делает этот профиль. */
fun profileSummary(info: MainViewModel.RoutingInfo, updating: Boolean): String {
    // With no active profile the caption is empty. Missing geo files take precedence over the rule
    // counts.
    val active = info.active ?: return ""
    if (info.missing.isNotEmpty()) {
        return if (updating) "Скачиваются геобазы провайдера…"
        else "Геобазы провайдера не скачаны — часть правил не работает"
    }
    val rules = info.applied?.rules ?: emptyList()
    val parts = buildList {
        // Each rule counts its domains plus its IPs: a DIRECT rule with 3 domains and 2 IPs adds
        // "напрямую 5". The last part describes where unmatched traffic goes.
        for (rule in rules) add("${actionTitle(rule.action)} ${rule.domains.size + rule.ips.size}")
        add(if (active.profile.globalProxy) "остальное через VPN" else "остальное напрямую")
    }
    return parts.joinToString(" · ").replaceFirstChar { it.uppercase() }
}

/** Состояние геобаз: идёт ли обновление, ошибка или дата последнего обновления. */
fun geoSummary(status: GeoFiles.Status): String {
    // Takes the newest timestamp across all files, or null when there are none. The when block
    // still prefers updating, then error, over that date.
    val last = status.files.values.maxOfOrNull { it.at }
    return when {
        status.updating -> "Обновление…"
        status.error != null -> "Не удалось обновить: ${status.error}"
        last != null ->
            "Обновлены ${SimpleDateFormat("d MMMM", Locale.forLanguageTag("ru")).format(Date(last))} · нажмите, чтобы обновить"
        else -> "Встроенные в приложение · нажмите, чтобы обновить"
    }
}

/** Время сбоя для строки отчёта: «3 марта, 14:05». */
fun formatCrashTime(time: Long): String =
    SimpleDateFormat("d MMMM, HH:mm", Locale.forLanguageTag("ru")).format(Date(time))

/** `ext:geosite.dat:ctrip` → `geosite:ctrip`. */
private fun displayValue(value: String, ip: Boolean): String {
    // Keeps only the part after the last colon and prefixes it according to the IP flag.
    if (value.startsWith("ext:")) return "${if (ip) "geoip" else "geosite"}:${value.substringAfterLast(':')}"
    if (value.startsWith("domain:")) return value.removePrefix("domain:")
    return value
}

fun ruleValues(rule: RoutingRule, limit: Int = 40): String {
    val all = rule.domains.map { displayValue(it, false) } + rule.ips.map { displayValue(it, true) }
    val shown = all.take(limit).joinToString(", ")
    // With the default limit of 40 and 45 values, the first 40 are shown, followed by "и ещё 5".
    return if (all.size > limit) "$shown и ещё ${all.size - limit}" else shown
}
