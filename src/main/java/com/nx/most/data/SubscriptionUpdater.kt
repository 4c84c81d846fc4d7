package com.nx.most.data

/**
 * Нужен ли пин: сервер разрешает небезопасное соединение, а SHA-256 сертификата не задан.
 */
val ServerProfile.needsPin: Boolean
    get() = allowInsecure && pinnedPeerCertSha256.isBlank()
