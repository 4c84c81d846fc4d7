/*
 * Lists the subscription formats the app can request from a link, each with a display title and a
 * Russian description, serializable with kotlinx.serialization.
 */
package com.nx.most.data

import kotlinx.serialization.Serializable

/**
 * Какой формат запрашиваем у ссылки подписки.
 */
@Serializable
enum class SubscriptionClient(val title: String, val description: String) {
    V2RAYNG("v2rayNG", "Ссылки или JSON Xray — понимают все панели. По умолчанию"),
    CLASH("Clash Meta (mihomo)", "YAML Clash — если провайдер отдаёт серверы только для Clash"),
    MOST("T1s", "Честное имя приложения. Часть панелей его не знает и может не отдать серверы"),
}
