package com.nx.most.core

/**
 * Turn a config/connect failure into something a user can act on. Engine
 * errors arrive as chains joined by " > "; the innermost link is matched
 * against known messages and mapped to a short explanation.
 */
object CoreErrors {

    /**
     * Returns a short message for the user: the innermost cause of the " > " chain, mapped to a
     * known explanation where one matches, otherwise the raw message truncated.
     */
    fun describe(t: Throwable): String {
        if (t is ConfigBuilder.UnsupportedException) return t.message.orEmpty()
        val raw = t.message?.trim().orEmpty()
        // A blank message still yields the exception's class name, so the result is never empty.
        if (raw.isEmpty()) return t.javaClass.simpleName
        // The actionable link is the last segment after the " > " chain.
        val root = raw.substringAfterLast(" > ")

        // The REALITY case checks the full chain for the word, while the key hint is taken from
        // the last link only.
        return when {
            "HTTP transport" in root && "removed" in root ->
                "Транспорт HTTP/2 (h2) удалён из ядра Xray — попросите у провайдера ссылку с XHTTP"
            "QUIC transport" in root && "removed" in root ->
                "Транспорт QUIC удалён из ядра Xray — попросите у провайдера ссылку с XHTTP"
            "vless without TLS" in root ->
                "Ядро Xray запрещает VLESS без TLS или Reality для публичных серверов — нужна другая ссылка"
            "trojan without TLS" in root ->
                "Ядро Xray запрещает Trojan без TLS для публичных серверов — нужна другая ссылка"
            "unknown transport protocol" in root ->
                "Ядро Xray не знает транспорт «${root.substringAfterLast(':').trim()}»"
            "REALITY" in raw && (
                "\"password\"" in root || "publicKey" in root) ->
                "Неверный ключ Reality (pbk) в ссылке на сервер — попросите у провайдера новую ссылку"
            // Only chained messages reach here, so the prefix-stripped text differs from the full
            // raw message shown by the else branch.
            root != raw && ("infra/conf" in raw || "failed to load config" in raw) ->
                "Ядро Xray не приняло настройки сервера: ${root.removePrefix("infra/conf: ").take(200)}"
            else -> raw.take(300)
        }
    }
}
