/*
 * Заменитель ядра Xray (stand-in) для разработки и тестов, НЕ настоящий Xray.
 *
 * Настоящее ядро — внешняя программа, которой нет в доступных реестрах пакетов, поэтому здесь
 * маленькая замена с тем же интерфейсом запуска: `xray run -c stdin:` (конфиг JSON из stdin,
 * другой путь после -c — из файла) и `xray version`. Она:
 *  - печатает строку запуска, а на конфиге, который не может принять (неизвестный протокол или
 *    транспорт, занятый порт…), — строку `Failed to start: …` и выходит с кодом 23;
 *  - слушает на 127.0.0.1 входы socks (с логином и паролем, если заданы) и http (CONNECT и
 *    обычные запросы); вход tun принимается, но устройство не создаётся — об этом пишет строка лога;
 *  - VLESS, VMess, Trojan, Shadowsocks, Hysteria, WireGuard и прочие протоколы серверов НЕ говорит:
 *    для исходящего через сервер лишь проверяет, что сервер принимает TCP-соединение (для
 *    UDP-протоколов не проверяет), а сам запрос всегда соединяет с целью НАПРЯМУЮ, как freedom;
 *  - выбирает тег исходящего по простым правилам routing (domain/ip/port/network/inboundTag;
 *    geosite/geoip/ext и protocol не сопоставляет), blackhole закрывает соединение;
 *  - считает байты по тегам исходящих и отдаёт их на адресе metrics в /debug/vars в виде
 *    expvar Xray: {"stats":{"outbound":{"тег":{"uplink":N,"downlink":N}}}};
 *  - пишет лог в файлы log.error/log.access конфига или в stdout, в формате строк Xray.
 * UDP (socks UDP ASSOCIATE) не поддерживается.
 */
package stubs.xray

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

const val VERSION = "26.10.31"

fun main(args: Array<String>) {
    when (args.firstOrNull()) {
        "version", "-version" -> banner()
        "run" -> run(args.drop(1))
        else -> {
            println("Usage: xray run -c stdin: | xray version")
            exitProcess(1)
        }
    }
}

private fun banner() {
    println("Xray $VERSION (core stand-in: routes every request directly) Kotlin/JVM")
    println("A unified platform for anti-censorship.")
}

/** Ошибка конфига или запуска: печатается как `Failed to start: …`. */
class StartException(message: String) : Exception(message)

private fun run(args: List<String>) {
    banner()
    /**
     * Only the first -c value is read, and -confdir is not looked at; Xray accepts several config
     * files and merges them.
     */
    val i = args.indexOfFirst { it == "-c" || it == "-config" || it == "--config" }
    val source = args.getOrNull(i + 1)?.takeIf { i >= 0 } ?: "stdin:"
    try {
        val text = if (source == "stdin:") System.`in`.readBytes().toString(Charsets.UTF_8) else File(source).readText()
        val root = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrElse {
            throw StartException("main: failed to load config files: [$source] > infra/conf/serial: failed to parse json config > ${it.message?.lineSequence()?.first()}")
        }
        val core = Core(root)
        core.start()
        println("Xray $VERSION started")
        System.out.flush()
    } catch (e: StartException) {
        println("Failed to start: ${e.message}")
        System.out.flush()
        exitProcess(23)
    }
    // Работаем, пока процесс не остановят.
    Thread.sleep(Long.MAX_VALUE)
}

// ---- конфиг -------------------------------------------------------------------------------

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
fun JsonObject.arr(key: String): List<JsonElement> = (this[key] as? JsonArray).orEmpty()

/** Строка или массив строк («a,b» тоже делится). */
fun JsonObject.strings(key: String): List<String> = when (val v = this[key]) {
    is JsonArray -> v.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    is JsonPrimitive -> v.contentOrNull.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
    else -> emptyList()
}

class Outbound(val tag: String, val protocol: String, val server: Pair<String, Int>?, val tcp: Boolean) {
    val up = AtomicLong()
    val down = AtomicLong()
}

private val INBOUNDS = setOf("socks", "http", "tun", "dokodemo-door")
private val OUTBOUNDS = setOf(
    "freedom", "blackhole", "dns", "loopback", "vless", "vmess", "trojan", "shadowsocks", "socks", "http",
    "hysteria", "wireguard",
)
private val NETWORKS = setOf("tcp", "raw", "ws", "grpc", "httpupgrade", "xhttp", "splithttp", "kcp", "mkcp", "hysteria")

class Core(private val root: JsonObject) {
    val log = Log(root.obj("log") ?: JsonObject(emptyMap()))
    val outbounds = LinkedHashMap<String, Outbound>()
    private val rules = root.obj("routing")?.arr("rules").orEmpty().filterIsInstance<JsonObject>()
    private val balancers = root.obj("routing")?.arr("balancers").orEmpty().filterIsInstance<JsonObject>()
        .associate { it.str("tag").orEmpty() to it.strings("selector") }

    fun start() {
        root.arr("outbounds").forEachIndexed { n, el ->
            val o = el as? JsonObject ?: throw conf("invalid outbound #$n")
            outbounds.getOrPut(o.str("tag").orEmpty()) { outbound(o) }
        }
        if (outbounds.isEmpty()) outbounds[""] = Outbound("", "freedom", null, true)
        val inbounds = root.arr("inbounds").map { it as? JsonObject ?: throw conf("invalid inbound") }
        for (o in inbounds) {
            val protocol = o.str("protocol").orEmpty()
            if (protocol !in INBOUNDS) throw conf("failed to load inbound detour config > infra/conf: unknown config id: $protocol")
        }
        for (o in inbounds) {
            val tag = o.str("tag").orEmpty()
            // dokodemo-door passes the protocol check but only gets a log line here, while Xray
            // forwards its connections to the configured address.
            when (o.str("protocol")) {
                "tun" -> log.warning("stand-in: inbound tun «$tag» accepted, no TUN device is created")
                "socks", "http" -> {
                    // Only a plain number is accepted here; Xray also takes a port range written
                    // as a string.
                    val port = (o["port"] as? JsonPrimitive)?.intOrNull?.takeIf { it in 1..65535 }
                        ?: throw conf("invalid port in inbound «$tag»")
                    val server = listen(port)
                    val settings = o.obj("settings") ?: JsonObject(emptyMap())
                    val proxy = Inbound(this, tag, o.str("protocol")!!, settings)
                    thread(name = "in-$tag", isDaemon = true) {
                        while (true) {
                            val s = runCatching { server.accept() }.getOrNull() ?: break
                            thread(isDaemon = true) { proxy.serve(s) }
                        }
                    }
                    log.info("app/proxyman/inbound: listening TCP on 127.0.0.1:$port")
                }
                else -> log.warning("stand-in: inbound ${o.str("protocol")} «$tag» is not served")
            }
        }
        root.obj("metrics")?.str("listen")?.let { metrics(it) }
        log.warning("core: Xray $VERSION started")
    }

    private fun conf(msg: String) = StartException("main: failed to load config files: [stdin:] > infra/conf: $msg")

    private fun outbound(o: JsonObject): Outbound {
        val tag = o.str("tag").orEmpty()
        val protocol = o.str("protocol").orEmpty()
        if (protocol !in OUTBOUNDS) throw conf("failed to load outbound detour config > infra/conf: unknown config id: $protocol")
        val stream = o.obj("streamSettings")
        val network = stream?.str("network")?.lowercase() ?: "tcp"
        when (network) {
            "http", "h2" -> throw conf("The feature HTTP transport (without header padding, etc.) is removed, please migrate to XHTTP H2 & H3")
            "quic" -> throw conf("The feature QUIC transport (without web service, etc.) is removed, please migrate to XHTTP H3")
            !in NETWORKS -> throw conf("unknown transport protocol: $network")
        }
        val s = o.obj("settings") ?: JsonObject(emptyMap())
        // Адрес сервера — в vnext/servers/peers или прямо в settings, как в разных версиях Xray.
        val entry = (s.arr("vnext") + s.arr("servers")).firstOrNull() as? JsonObject ?: s
        val peer = s.arr("peers").firstOrNull() as? JsonObject
        val server = if (peer != null) peer.str("endpoint")?.let {
            it.substringBeforeLast(':').removePrefix("[").removeSuffix("]") to (it.substringAfterLast(':').toIntOrNull() ?: 0)
        } else entry.str("address")?.let { it to ((entry["port"] as? JsonPrimitive)?.intOrNull ?: 0) }
        if (protocol !in setOf("freedom", "blackhole", "dns", "loopback") && server == null) {
            throw conf("failed to build outbound config with tag $tag > no server address")
        }
        val tcp = protocol !in setOf("hysteria", "wireguard") && network !in setOf("kcp", "mkcp", "hysteria")
        return Outbound(tag, protocol, server, tcp)
    }

    private fun listen(port: Int): ServerSocket = try {
        ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress("127.0.0.1", port))
        }
    } catch (e: Exception) {
        // Any bind failure is reported as «address already in use», while Xray shows the actual
        // system error.
        throw StartException(
            "main: failed to start server > app/proxyman/inbound: failed to listen TCP on $port > " +
                "transport/internet: failed to listen on address: 127.0.0.1:$port > " +
                "listen tcp 127.0.0.1:$port: bind: address already in use",
        )
    }

    private fun metrics(listen: String) {
        val host = listen.substringBeforeLast(':').ifEmpty { "127.0.0.1" }.removePrefix("[").removeSuffix("]")
        val port = listen.substringAfterLast(':').toIntOrNull() ?: throw conf("invalid metrics listen: $listen")
        val server = try {
            HttpServer.create(InetSocketAddress(host, port), 16)
        } catch (e: Exception) {
            throw StartException("main: failed to start server > app/metrics: failed to listen on $listen > listen tcp $listen: bind: address already in use")
        }
        // Counters are kept and served whether or not the config has a stats section or policy
        // flags, and the JSON holds only stats. Xray counts outbound traffic only when stats and
        // the statsOutboundUplink/Downlink policy are on, and its expvar output also carries
        // memstats and cmdline.
        server.createContext("/debug/vars") { ex ->
            val body = buildJsonObject {
                put("stats", buildJsonObject {
                    put("outbound", buildJsonObject {
                        for (o in outbounds.values) put(o.tag, buildJsonObject {
                            put("downlink", o.down.get())
                            put("uplink", o.up.get())
                        })
                    })
                })
            }.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    /** Тег исходящего для запроса: первое совпавшее правило, иначе первый исходящий. */
    fun route(inbound: String, host: String, port: Int): Outbound {
        val rule = rules.firstOrNull { matches(it, inbound, host, port) }
        val tag = rule?.str("outboundTag") ?: rule?.str("balancerTag")?.let { b ->
            val selector = balancers[b].orEmpty()
            // This stub always takes the first matching tag in config order, while Xray's default
            // balancer strategy picks among the matching outbounds at random.
            outbounds.keys.firstOrNull { k -> selector.any { k.startsWith(it) } }
        }
        return tag?.let { outbounds[it] } ?: outbounds.values.first()
    }

    private fun matches(r: JsonObject, inbound: String, host: String, port: Int): Boolean {
        val known = setOf("type", "outboundTag", "balancerTag", "ruleTag", "domain", "ip", "port", "network", "inboundTag")
        // A rule with any key outside this set, such as source or user, never matches here; Xray
        // evaluates those conditions.
        if (r.keys.any { it !in known }) return false
        // Domain names are never resolved for ip rules here, whatever the routing domainStrategy
        // says; Xray resolves them under IPIfNonMatch or IPOnDemand.
        val ip = literal(host)
        return (r["inboundTag"] == null || inbound in r.strings("inboundTag")) &&
            (r["network"] == null || "tcp" in r.strings("network")) &&
            (r["port"] == null || r.strings("port").any { portIn(it, port) }) &&
            (r["domain"] == null || (ip == null && r.strings("domain").any { domainIn(it, host.lowercase()) })) &&
            (r["ip"] == null || (ip != null && r.strings("ip").any { cidrIn(it, ip) }))
    }
}

fun portIn(spec: String, port: Int): Boolean {
    val a = spec.substringBefore('-').trim().toIntOrNull() ?: return false
    val b = spec.substringAfter('-', spec).trim().toIntOrNull() ?: return false
    return port in a..b
}

fun domainIn(rule: String, host: String): Boolean = when {
    rule.startsWith("domain:") -> rule.removePrefix("domain:").let { host == it || host.endsWith(".$it") }
    rule.startsWith("full:") -> host == rule.removePrefix("full:")
    rule.startsWith("regexp:") -> runCatching { Regex(rule.removePrefix("regexp:")).containsMatchIn(host) }.getOrDefault(false)
    rule.startsWith("keyword:") -> rule.removePrefix("keyword:") in host
    ':' in rule -> false // geosite:, ext: — базы сайтов заменитель не читает
    else -> rule in host
}

fun cidrIn(rule: String, ip: InetAddress): Boolean {
    val net = literal(rule.substringBefore('/')) ?: return false
    val a = net.address
    val b = ip.address
    if (a.size != b.size) return false
    val bits = rule.substringAfter('/', "").toIntOrNull() ?: (a.size * 8)
    for (i in 0 until bits) {
        val mask = 0x80 shr (i % 8)
        if ((a[i / 8].toInt() and mask) != (b[i / 8].toInt() and mask)) return false
    }
    return true
}

/** Адрес из IP-литерала без обращения к DNS; null для имени. */
fun literal(host: String): InetAddress? {
    val h = host.removePrefix("[").removeSuffix("]")
    val ip4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$").matches(h) && h.split('.').all { it.toInt() <= 255 }
    return if (ip4 || (':' in h && h.all { it.isLetterOrDigit() || it == ':' || it == '.' || it == '%' })) {
        runCatching { InetAddress.getByName(h) }.getOrNull()
    } else null
}

// ---- лог -----------------------------------------------------------------------------------

class Log(cfg: JsonObject) {
    private val levels = listOf("debug", "info", "warning", "error")
    private val level = cfg.str("loglevel")?.lowercase() ?: "warning"
    private val error = cfg.str("error")?.takeIf { it.isNotBlank() && it != "none" }?.let { File(it) }
    private val access = cfg.str("access")?.takeIf { it.isNotBlank() }?.let { if (it == "none") null else File(it) }
    private val accessOn = cfg.str("access") != "none"
    private val stamp = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SSSSSS")

    fun debug(msg: String) = write("debug", msg)
    fun info(msg: String) = write("info", msg)
    fun warning(msg: String) = write("warning", msg)

    private fun write(at: String, msg: String) {
        if (level == "none" || levels.indexOf(at) < levels.indexOf(level).coerceAtLeast(0)) return
        out(error, "[${at.replaceFirstChar { it.uppercase() }}] $msg")
    }

    fun access(msg: String) {
        if (accessOn) out(access, msg)
    }

    @Synchronized
    private fun out(file: File?, line: String) {
        val text = "${LocalDateTime.now().format(stamp)} $line"
        if (file == null) {
            println(text)
            System.out.flush()
        } else {
            runCatching { file.appendText(text + "\n") }
        }
    }
}

// ---- входы ---------------------------------------------------------------------------------

class Inbound(private val core: Core, private val tag: String, private val protocol: String, settings: JsonObject) {
    private val accounts = settings.arr("accounts").filterIsInstance<JsonObject>()
        .map { (it.str("user") ?: it.str("username")).orEmpty() to (it.str("pass") ?: it.str("password")).orEmpty() }
    /**
     * Accounts are used only for socks; an http inbound with accounts accepts any client here,
     * while Xray demands basic authentication.
     */
    private val password = protocol == "socks" && (settings.str("auth") == "password" || accounts.isNotEmpty())

    fun serve(client: Socket) = client.use {
        runCatching {
            val input = client.getInputStream()
            val out = client.getOutputStream()
            if (protocol == "socks") socks(client, input, out) else http(client, input, out)
        }.onFailure { core.log.debug("proxy/$protocol: connection ends > ${it.message}") }
    }

    private fun socks(client: Socket, input: InputStream, out: OutputStream) {
        // Only SOCKS5 is served, and other versions are closed silently; the socks inbound of Xray
        // also accepts SOCKS4 and 4a.
        if (input.read() != 5) return
        val methods = readN(input, input.read())
        val method = if (password) 2 else 0
        if (method.toByte() !in methods) {
            out.write(byteArrayOf(5, 0xFF.toByte()))
            core.log.info("proxy/socks: failed to read request > socks: no matching auth method")
            return
        }
        out.write(byteArrayOf(5, method.toByte()))
        if (password) {
            input.read()
            val user = String(readN(input, input.read()))
            val pass = String(readN(input, input.read()))
            val ok = accounts.any { it.first == user && it.second == pass }
            out.write(byteArrayOf(1, if (ok) 0 else 1))
            if (!ok) {
                core.log.info("proxy/socks: failed to read request > socks: invalid user or password")
                return
            }
        }
        val head = readN(input, 4)
        val host = when (head[3].toInt()) {
            1 -> InetAddress.getByAddress(readN(input, 4)).hostAddress
            4 -> InetAddress.getByAddress(readN(input, 16)).hostAddress
            3 -> String(readN(input, input.read()), Charsets.US_ASCII)
            else -> return
        }
        val port = readN(input, 2).let { ((it[0].toInt() and 0xFF) shl 8) or (it[1].toInt() and 0xFF) }
        if (head[1].toInt() != 1) {
            // UDP ASSOCIATE и BIND заменитель не умеет.
            out.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0))
            core.log.info("proxy/socks: unsupported command ${head[1]} (stand-in serves CONNECT only)")
            return
        }
        // Как и Xray, отвечаем «успех» до соединения с целью.
        out.write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 0))
        out.flush()
        relay(client, input, out, host, port, null)
    }

    private fun http(client: Socket, input: InputStream, out: OutputStream) {
        val lines = generateSequence { line(input) }.takeWhile { it.isNotEmpty() }.toList()
        val first = lines.firstOrNull()?.split(' ') ?: return
        if (first.size < 3) return
        if (first[0].equals("CONNECT", true)) {
            val host = first[1].substringBeforeLast(':').removePrefix("[").removeSuffix("]")
            val port = first[1].substringAfterLast(':').toIntOrNull() ?: 443
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            out.flush()
            relay(client, input, out, host, port, null)
            return
        }
        // Обычный запрос: абсолютный URL превращаем в путь, соединение — на один запрос.
        val url = runCatching { java.net.URI(first[1]) }.getOrNull() ?: return
        val host = url.host?.removePrefix("[")?.removeSuffix("]") ?: return
        val port = if (url.port > 0) url.port else 80
        val path = (url.rawPath.ifEmpty { "/" }) + (url.rawQuery?.let { "?$it" } ?: "")
        val head = buildString {
            append("${first[0]} $path ${first[2]}\r\n")
            for (l in lines.drop(1)) {
                val name = l.substringBefore(':').trim().lowercase()
                if (name.startsWith("proxy-") || name == "connection" || name == "keep-alive") continue
                append(l).append("\r\n")
            }
            append("Connection: close\r\n\r\n")
        }
        relay(client, input, out, host, port, head.toByteArray())
    }

    /** Соединяет клиента с целью напрямую и считает байты на теге выбранного исходящего. */
    private fun relay(client: Socket, input: InputStream, out: OutputStream, host: String, port: Int, first: ByteArray?) {
        val o = core.route(tag, host, port)
        val dest = "tcp:$host:$port"
        core.log.access("from ${client.inetAddress.hostAddress}:${client.port} accepted $dest [$tag >> ${o.tag}]")
        // The blackhole response setting is ignored and the connection always just closes; Xray
        // can answer with an HTTP 403 first.
        if (o.protocol == "blackhole") return
        val server = o.server
        if (server != null && o.tcp && o.protocol !in setOf("freedom", "dns", "loopback")) {
            // Сервер протокола заменитель не говорит, но недоступный сервер даёт отказ, как в Xray.
            val failed = runCatching { Socket().use { it.connect(InetSocketAddress(server.first, server.second), 4_000) } }.exceptionOrNull()
            if (failed != null) {
                core.log.warning(
                    "app/proxyman/outbound: failed to process outbound traffic > proxy/${o.protocol}/outbound: " +
                        "failed to find an available destination > common/retry: all retry attempts failed > " +
                        "dial tcp ${server.first}:${server.second}: ${reason(failed)}",
                )
                return
            }
        }
        val remote = Socket()
        try {
            remote.connect(InetSocketAddress(host, port), 10_000)
        } catch (e: Exception) {
            core.log.info("app/proxyman/outbound: failed to process outbound traffic > proxy/freedom: failed to open connection to $dest > dial tcp $host:$port: ${reason(e)}")
            remote.close()
            return
        }
        remote.use {
            val rOut = remote.getOutputStream()
            if (first != null) {
                rOut.write(first)
                o.up.addAndGet(first.size.toLong())
            }
            val up = thread(isDaemon = true) {
                runCatching { copy(input, rOut, o.up) }
                runCatching { remote.shutdownOutput() }
            }
            runCatching { copy(remote.getInputStream(), out, o.down) }
            runCatching { client.shutdownOutput() }
            up.join(30_000)
        }
    }

    private fun reason(e: Throwable): String = when (e) {
        is java.net.ConnectException -> "connect: connection refused"
        is java.net.SocketTimeoutException -> "i/o timeout"
        is java.net.UnknownHostException -> "lookup ${e.message}: no such host"
        else -> e.message ?: e.javaClass.simpleName
    }

    private fun copy(from: InputStream, to: OutputStream, count: AtomicLong) {
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = from.read(buf)
            if (n < 0) break
            to.write(buf, 0, n)
            to.flush()
            count.addAndGet(n.toLong())
        }
    }

    private fun line(input: InputStream): String? {
        val b = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (b.isEmpty()) null else b.toString()
            if (c == '\n'.code) return b.toString().trimEnd('\r')
            b.append(c.toChar())
        }
    }

    private fun readN(input: InputStream, n: Int): ByteArray {
        if (n < 0) throw java.io.EOFException()
        return input.readNBytes(n).also { if (it.size < n) throw java.io.EOFException() }
    }
}
