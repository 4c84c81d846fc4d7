/*
 * Downloads a subscription over HTTP or HTTPS through a replaceable HttpTransport, following at
 * most five redirects that stay on http/https and never drop from https to http. Each hop rebuilds
 * its request headers with headers, and transport IOExceptions are turned into FetchException by
 * describe. A 2xx response goes to result, which parses servers with LinkParser and reads provider
 * metadata from response headers, falling back to `#key: value` lines in the body. Every failure
 * reaches the caller as FetchException, whose network flag marks connection problems.
 */
package com.nx.most.data

import android.os.Build
import com.nx.most.BuildConfig
import com.nx.most.net.BodyTooLargeException
import com.nx.most.net.DirectTransport
import com.nx.most.net.HttpResponse
import com.nx.most.net.HttpTransport
import java.io.IOException
import java.net.ConnectException
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import javax.net.ssl.SSLException

/**
 * Скачивает подписку по ссылке, следуя перенаправлениям, и разбирает из ответа серверы и сведения провайдера.
 */
object SubscriptionFetcher {

    /**
     * Version strings sent in the User-Agent when the V2RAYNG or CLASH client is chosen.
     */
    const val V2RAYNG_VERSION = "2.3.14"
    const val MIHOMO_VERSION = "1.19.33"
    /**
     * 10 MiB, passed to the transport as the body limit; a BodyTooLargeException from it becomes a
     * non-network error in describe.
     */
    private const val MAX_BODY = 10 * 1_048_576

    /**
     * The loop makes MAX_REDIRECTS + 1 = 6 requests: the first one plus five redirects.
     */
    private const val MAX_REDIRECTS = 5

    /** Ключ ссылки маршрутизации из тела; `\u0000` не даёт ему совпасть с именем заголовка из строки `#`. */
    private const val ROUTING_LINE = "\u0000routing"

    /** Коды ответа, к ошибке по которым дописывается подсказка про сведения об устройстве. */
    private val DEVICE_INFO_CODES = setOf(400, 401, 403, 404, 406)

    /** Подсказка, где включаются сведения об устройстве. */
    const val DEVICE_INFO_HINT =
        "если провайдер ограничивает число устройств, включите «Сведения об устройстве» " +
            "(Настройки → Подписки)"

    /**
     * The when has no else, so adding a SubscriptionClient value will not compile until it gets a
     * User-Agent here.
     */
    fun userAgent(client: SubscriptionClient): String = when (client) {
        SubscriptionClient.V2RAYNG -> "v2rayNG/$V2RAYNG_VERSION"
        SubscriptionClient.CLASH -> "clash.meta/v$MIHOMO_VERSION"
        SubscriptionClient.MOST -> "T1s/${BuildConfig.VERSION_NAME}"
    }

    /**
     * Extends IOException so that describe can return an existing FetchException unchanged. Only
     * describe sets network to true; HTTP status, redirect and parsing errors leave it false.
     */
    class FetchException(
        message: String,
        val network: Boolean = false,
        cause: Throwable? = null,
    ) : IOException(message, cause)

    /**
     * A null field means the value was missing or failed the checks in result.
     */
    class Result(
        val servers: List<ServerProfile>,
        val title: String?,
        val upload: Long?,
        val download: Long?,
        val total: Long?,
        val expire: Long?,
        val announce: String?,
        val supportUrl: String?,
        val webPageUrl: String?,
        val routing: String?,
        /** Интервал обновления в часах, от 1 до 720. */
        val updateIntervalHours: Int?,
    )

    suspend fun fetch(
        url: String,
        subscriptionId: String,
        settings: AppSettings,
        transport: HttpTransport = DirectTransport,
    ): Result {
        /**
         * Other URL protocols are rethrown as MalformedURLException, so they get the same message
         * as text that cannot be parsed.
         */
        val origin = try {
            URL(url.trim()).also {
                if (it.protocol != "https" && it.protocol != "http") throw MalformedURLException()
            }
        } catch (e: MalformedURLException) {
            throw FetchException("Некорректная ссылка подписки")
        }

        // Подсказка про сведения об устройстве — только если они выключены, а ссылка на HTTPS.
        fun hinted(message: String): String =
            if (!settings.sendDeviceInfo && origin.protocol == "https") "$message — $DEVICE_INFO_HINT" else message

        /**
         * target moves with each redirect, while origin stays fixed for the host check in headers
         * and for hinted.
         */
        var target = origin
        repeat(MAX_REDIRECTS + 1) {
            val response = try {
                // Headers are rebuilt for each hop, so device headers are dropped once a redirect
                // leaves HTTPS or the original host.
                transport.get(target, headers(target, origin, settings), MAX_BODY)
            } catch (e: IOException) {
                throw describe(e)
            }
            // Branches are tried in order: 2xx returns, redirect codes continue the loop, and any
            // other code throws, with the hint added only for codes in DEVICE_INFO_CODES.
            when (response.code) {
                in 200..299 -> return result(response, String(response.body, Charsets.UTF_8), subscriptionId, ::hinted)
                301, 302, 303, 307, 308 -> {
                    // Следуем перенаправлению, но не на другие схемы и не с https на http.
                    val location = response.header("location")?.let { target.runCatching { URL(this, it) }.getOrNull() }
                        ?: throw FetchException("Сервер подписки ответил HTTP ${response.code} без адреса перехода")
                    // Location is resolved against the current target, so a relative "/sub" keeps
                    // its scheme and host. A value that cannot be parsed is treated as missing.
                    if (location.protocol != "https" && location.protocol != "http") {
                        throw FetchException("Сервер подписки перенаправляет на неподдерживаемый адрес")
                    }
                    // This compares with the current hop, not the origin: http→http is allowed,
                    // but after one https hop every later hop must stay on https.
                    if (location.protocol == "http" && target.protocol == "https") {
                        throw FetchException("Сервер подписки перенаправляет с https на http — это небезопасно, подписка не скачана")
                    }
                    target = location
                }
                // For example, 500 gives the plain message, while 403 goes to else and gets the
                // hint if hinted allows it.
                !in DEVICE_INFO_CODES -> throw FetchException("Сервер подписки ответил: HTTP ${response.code}")
                else -> throw FetchException(
                    hinted("Сервер подписки ответил: HTTP ${response.code}"),
                )
            }
        }
        /**
         * Reached only when all six responses were redirects.
         */
        throw FetchException("Сервер подписки зациклил перенаправления")
    }

    internal fun headers(target: URL, origin: URL, settings: AppSettings): List<Pair<String, String>> =
        buildList {
            add("User-Agent" to userAgent(settings.subscriptionClient))
            add("Accept" to "*/*")
            // Сведения об устройстве шлём только по HTTPS и только на хост исходной ссылки.
            if (settings.sendDeviceInfo &&
                target.protocol == "https" &&
                target.host.equals(origin.host, ignoreCase = true) &&
                settings.deviceId.isNotBlank()
            ) {
                // Added only when all four conditions hold; a blank deviceId also leaves these
                // headers out. orEmpty guards against null Build fields.
                add("x-hwid" to settings.deviceId)
                add("x-device-os" to "Windows")
                add("x-ver-os" to Build.VERSION.RELEASE.orEmpty())
                add("x-device-model" to Build.MODEL.orEmpty())
            }
        }

    /**
     * ConnectException and NoRouteToHostException are SocketException subclasses, so they must be
     * checked before the general SocketException branch or they would get its message.
     */
    private fun describe(e: IOException): FetchException = when (e) {
        is FetchException -> e
        is BodyTooLargeException ->
            FetchException("Ответ сервера подписки слишком большой — проверьте ссылку", cause = e)
        is UnknownHostException -> FetchException("Сервер подписки не найден — проверьте интернет", true, e)
        is SocketTimeoutException -> FetchException("Сервер подписки не отвечает", true, e)
        is ConnectException, is NoRouteToHostException ->
            FetchException("Не удалось подключиться к серверу подписки", true, e)
        is SSLException -> FetchException("Ошибка защищённого соединения с сервером подписки", true, e)
        is SocketException -> FetchException("Соединение с сервером подписки оборвалось", true, e)
        else -> FetchException(
            e.message?.takeIf { it.isNotBlank() } ?: "Не удалось скачать подписку", true, e,
        )
    }

    private fun result(
        response: HttpResponse,
        body: String,
        subscriptionId: String,
        hinted: (String) -> String,
    ): Result {
        val text = LinkParser.plainText(body)
        val servers = LinkParser.parseMany(text, subscriptionId)
        // A blank body and a body with no recognized links get different messages, both passed
        // through hinted.
        if (servers.isEmpty()) {
            val message = if (text.isBlank()) {
                hinted("Сервер подписки прислал пустой ответ")
            } else {
                hinted("В подписке нет поддерживаемых серверов")
            }
            throw FetchException(message)
        }

        // Заголовок ответа важнее одноимённой строки `#ключ: значение` в теле.
        val meta = bodyMeta(text)
        // Body keys are stored in lowercase, so the body fallback only matches lowercase names
        // like those used here.
        fun value(name: String): String? = response.header(name) ?: meta[name]

        val info = parseUserInfo(value("subscription-userinfo"))
        val title = decodeText(value("profile-title"), percent = true)

        // Checks: a negative total becomes 0, an expire of 0 or less becomes null, an announce of
        // "0" is dropped and the rest is cut to 500 characters, and an interval outside 1..720 is
        // dropped. Routing reads the header directly, so a `#routing:` body line is ignored and
        // only a bare link line counts.
        return Result(
            servers = servers,
            title = title,
            upload = info["upload"],
            download = info["download"],
            total = info["total"]?.coerceAtLeast(0),
            expire = info["expire"]?.takeIf { it > 0 },
            announce = decodeText(value("announce"), percent = false)?.takeIf { it != "0" }?.take(500),
            supportUrl = webLink(value("support-url")),
            webPageUrl = webLink(value("profile-web-page-url")),
            // Ссылка маршрутизации: из заголовка `routing` или первая такая строка тела.
            routing = (response.header("routing") ?: meta[ROUTING_LINE])?.takeIf { HappRouting.isLink(it) },
            updateIntervalHours = value("profile-update-interval")
                ?.trim()?.toIntOrNull()?.takeIf { it in 1..720 },
        )
    }

    /** Ссылка для открытия снаружи: http(s), tg или голый домен, который дополняется `https://`. */
    private val bareHost = Regex("""^[a-z0-9.-]+\.[a-z]{2,}(/\S*)?$""", RegexOption.IGNORE_CASE)
    internal fun webLink(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        return when {
            value.isEmpty() || value == "0" -> null
            value.startsWith("https://", true) ||
                value.startsWith("http://", true) ||
                value.startsWith("tg://", true) -> value
            bareHost.matches(value) -> "https://$value"
            else -> null
        }
    }

    /**
     * Строки вида `#ключ: значение` в теле подписки; при повторе ключа побеждает первая.
     * Первая ссылка маршрутизации в теле запоминается под [ROUTING_LINE].
     */
    private fun bodyMeta(text: String): Map<String, String> {
        val out = HashMap<String, String>()
        text.lineSequence().map { it.trim() }.forEach { line ->
            if (line.startsWith("#") && line.contains(':')) {
                val key = line.removePrefix("#").substringBefore(':').trim().lowercase(Locale.ROOT)
                val v = line.substringAfter(':').trim()
                if (key.isNotEmpty() && v.isNotEmpty() && !out.containsKey(key)) {
                    out[key] = v
                }
                // A line starting with `#` that has a colon is never checked as a routing link.
                return@forEach
            }
            // A `#` line without a colon also comes here and is checked as a routing link.
            if (HappRouting.isLink(line) && !out.containsKey(ROUTING_LINE)) {
                out[ROUTING_LINE] = line
            }
        }
        return out
    }

    /**
     * Example: "upload=100; download=2.5e9; expire=" gives upload 100 and download 2500000000.
     * expire is dropped because its value is empty, and fractions are truncated, so "1.9" → 1. If
     * a key repeats, toMap keeps the last value.
     */
    private fun parseUserInfo(header: String?): Map<String, Long> {
        if (header.isNullOrBlank()) return emptyMap()
        return header.split(';')
            .mapNotNull { part ->
                val key = part.substringBefore('=').trim().lowercase(Locale.ROOT)
                val value = part.substringAfter('=', "").trim().toDoubleOrNull()?.toLong()
                if (key.isEmpty() || value == null) null else key to value
            }
            .toMap()
    }

    private fun decodeText(raw: String?, percent: Boolean): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        return when {
            // The 7 characters skipped are the "base64:" prefix, matched without regard to case.
            value.startsWith("base64:", true) -> LinkParser.decodeBase64(value.substring(7))
            // Only the title uses percent-decoding; announce is kept as written unless it has the
            // base64 prefix.
            percent -> LinkParser.decode(value)
            else -> value
        }?.trim()?.takeIf { it.isNotEmpty() }
    }

}
