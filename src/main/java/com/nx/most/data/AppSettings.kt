package com.nx.most.data

import kotlinx.serialization.Serializable

/** Всё, что пользователь настраивает. */
@Serializable
data class AppSettings(
    val selectedId: String? = null,
    val torrentDirect: Boolean = true,
    val blockQuic: Boolean = true,
    val dns: DnsPreset = DnsPreset.PROVIDER,
    val ipv6: Boolean = false,
    val bypassApps: Set<String> = emptySet(),
    // ── Раздельное туннелирование (per-app) ──
    val splitEnabled: Boolean = true,
    val splitMode: SplitMode = SplitMode.BYPASS,
    val proxyApps: Set<String> = emptySet(),
    // Движок туннеля.
    val engine: TunEngine = TunEngine.XRAY,
    // Тема приложения.
    val theme: ThemeMode = ThemeMode.SYSTEM,
    // Dynamic color (Material You). Свой акцент — когда выключен.
    val dynamicColor: Boolean = false,
    // Свой акцент (используется, когда dynamicColor = false).
    val accent: AccentColor = AccentColor.MONO,
    // Чистый чёрный фон (AMOLED).
    val pureBlack: Boolean = false,
    // Сортировать список серверов по пингу.
    val sortByLatency: Boolean = false,
    // Свой device-id устройства.
    val deviceId: String = "",
    // Отправлять данные устройства в запросе подписки.
    val sendDeviceInfo: Boolean = false,
    // Для какого клиента маскировать запрос подписки.
    val subscriptionClient: SubscriptionClient = SubscriptionClient.V2RAYNG,
    // Обновлять подписки через сервер.
    val subscriptionsViaServer: Boolean = true,
    // Ключ XUDP.
    val xudpKey: String = "",
    // Автоподключение VPN при запуске приложения.
    val autoConnect: Boolean = false,
    // Разрешение на уведомления уже запрашивалось.
    val notificationsAsked: Boolean = false,
    // Применять routing-правила провайдера.
    val providerRouting: Boolean = true,
    // Импортированные routing-правила.
    val importedRouting: String? = null,
    // Избранные серверы (id).
    val favoriteIds: Set<String> = emptySet(),
    // Свёрнутые секции списка серверов.
    val collapsedGroups: Set<String> = emptySet(),
    // Периодически обновлять подписки в фоне.
    val backgroundUpdate: Boolean = true,
    // Показывать уведомления об итогах авто-обновления подписок.
    val subscriptionAlerts: Boolean = true,
    val logLevel: LogLevel = LogLevel.WARNING,
    // Версия схемы настроек.
    val version: Int = 0,
)
