package com.nx.most.data

import kotlinx.serialization.Serializable

/** Подписка провайдера: ссылка и то, что сервер подписки прислал при последнем обновлении. */
@Serializable
data class Subscription(
    val id: String,
    val name: String,
    val url: String,
    /** Время последнего удачного обновления, мс; 0 — ещё не обновлялась. */
    val updatedAt: Long = 0,
    val upload: Long? = null,
    val download: Long? = null,
    /** Лимит трафика в байтах. */
    val total: Long? = null,
    /** Окончание подписки, секунды Unix. */
    val expire: Long? = null,
    /** Причина последнего неудачного обновления. */
    val lastError: String? = null,
    val announce: String? = null,
    val supportUrl: String? = null,
    val webPageUrl: String? = null,
    /** Ссылка на профиль маршрутизации провайдера. */
    val routing: String? = null,
    val updateIntervalHours: Int? = null,
)
