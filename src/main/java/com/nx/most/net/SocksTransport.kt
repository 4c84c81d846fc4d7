/*
 * Fetches a URL with one GET request through a SOCKS5 proxy that requires a username and password,
 * adding TLS on top of the tunnel for https. get opens a TCP socket to the proxy and runs the
 * SOCKS5 handshake in connect. For https it then upgrades the tunnel with tls. It writes the bytes
 * built by request and parses the reply with readResponse. The socket currently in use is kept in
 * an AtomicReference, so the cancel callback closes the raw socket first and the TLS socket once
 * it exists.
 */
package com.nx.most.net

import com.nx.most.util.cancellableIo
import com.nx.most.util.verifyHostname

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPInputStream

import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * HTTP-транспорт через SOCKS5-прокси с входом по логину и паролю;
 * для https поверх туннеля поднимается TLS с проверкой имени сервера.
 */
class SocksTransport(
    private val port: Int,
    private val user: String,
    private val pass: String,
    private val host: String = "127.0.0.1",
    private val sslFactory: SSLSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory,
) : HttpTransport {

    /**
     * Each call opens its own proxy connection and closes it afterwards; nothing is reused between
     * calls, matching the Connection: close header that request always sends.
     */
    override suspend fun get(
        url: URL, headers: List<Pair<String, String>>, maxBody: Int,
    ): HttpResponse {
        // при отмене закрываем текущий сокет — это прерывает блокирующее чтение
        val current = AtomicReference<Socket?>()
        return cancellableIo({ current.get()?.let { runCatching { it.close() } }; Unit }) {
        val https = when (url.protocol) {
            "https" -> true
            "http" -> false
            else -> throw IOException("некорректная ссылка")
        }
        // URL keeps the brackets around IPv6 hosts, so "[::1]" becomes "::1" for literal and the
        // SOCKS address; request adds them back for the Host header.
        val targetHost = url.host.removePrefix("[").removeSuffix("]")
        val targetPort = if (url.port > 0) url.port else url.defaultPort
        val raw = Socket()
        current.set(raw)
        raw.use { s ->
            s.connect(InetSocketAddress(host, port), 5_000)
            s.soTimeout = 20_000
            s.tcpNoDelay = true
            val input = s.getInputStream()
            val out = s.getOutputStream()
            // The SOCKS exchange must finish on the plain streams before TLS starts, because the
            // TLS session runs with the target through the established tunnel.
            connect(input, out, targetHost, targetPort)
            // For https the TLS socket replaces the raw one in current, so a cancel from then on
            // closes the outer socket.
            val socket: Socket = if (https) tls(s, targetHost, targetPort).also { current.set(it) } else s
            socket.use {
                try {
                    val sOut = socket.getOutputStream()
                    sOut.write(request(url, targetHost, targetPort, https, headers))
                    sOut.flush()
                    readResponse(BufferedInputStream(socket.getInputStream()), maxBody)
                } finally {
                    // Runs before socket.use closes the sockets, and resets the raw socket's read
                    // timeout whether the exchange returned or threw.
                    runCatching { s.soTimeout = 0 }
                }
            }
        }
        }
    }

    /** SOCKS5: приветствие с методом логин/пароль → авторизация → CONNECT к цели. */
    private fun connect(input: InputStream, out: OutputStream, target: String, port: Int) {
        val u = user.toByteArray(Charsets.UTF_8)
        val p = pass.toByteArray(Charsets.UTF_8)
        // Both credentials go out with a one-byte length, so each must encode to 1..255 UTF-8
        // bytes; otherwise require throws before anything is written.
        require(u.size in 1..255 && p.size in 1..255)
        // Greeting: version 5, one method offered, method 2 (username/password); the proxy must
        // answer with version 5 and method 2.
        out.write(byteArrayOf(5, 1, 2))
        out.flush()
        val hello = readN(input, 2)
        if (hello[0] != 5.toByte() || hello[1] != 2.toByte())
            throw IOException("SOCKS: прокси не принял вход по паролю")
        // Sub-negotiation version 1 sends length-prefixed fields: user "bob" becomes 1, 3, 'b',
        // 'o', 'b', followed by the password length and bytes.
        out.write(byteArrayOf(1, u.size.toByte()) + u + byteArrayOf(p.size.toByte()) + p)
        out.flush()
        val auth = readN(input, 2)
        // Only the status byte is checked, and any non-zero value counts as a rejected login.
        if (auth[1] != 0.toByte()) throw IOException("SOCKS: неверный пароль прокси")
        // IP literals are sent as raw addresses (type 1 with 4 bytes, type 4 with 16). Anything
        // else goes as a domain name (type 3), so the proxy resolves it and no local lookup
        // happens.
        val address = literal(target)
        val dst = when (address) {
            is Inet4Address -> byteArrayOf(1) + address.address
            is Inet6Address -> byteArrayOf(4) + address.address
            else -> {
                val name = target.toByteArray(Charsets.US_ASCII)
                if (name.isEmpty() || name.size > 255)
                    throw IOException("некорректное имя сервера")
                byteArrayOf(3, name.size.toByte()) + name
            }
        }
        // CONNECT: version 5, command 1, reserved 0, the address, then the port big-endian, so
        // port 443 becomes 0x01, 0xBB.
        out.write(
            byteArrayOf(5, 1, 0) + dst +
                byteArrayOf((port shr 8).toByte(), port.toByte()),
        )
        out.flush()
        val rep = readN(input, 4)
        if (rep[0] != 5.toByte()) throw IOException("SOCKS: некорректный ответ прокси")
        if (rep[1].toInt() != 0) {
            // The byte is signed, so a code such as 0xFF reads as -1 and produces "ошибка -1".
            val reason = REPLIES[rep[1].toInt()] ?: "ошибка ${rep[1].toInt()}"
            throw IOException("SOCKS: $reason")
        }
        // The bound address after the 4-byte header is drained according to its type, so the next
        // read starts at tunnel data. That is 4 or 16 address bytes plus 2 port bytes, or for type
        // 3 a length byte, that many name bytes and the port.
        when (rep[3].toInt()) {
            1 -> readN(input, 4 + 2)
            3 -> {
                val len = input.read()
                if (len < 0) throw EOFException()
                readN(input, len + 2)
            }
            4 -> readN(input, 16 + 2)
            else -> throw IOException("SOCKS: некорректный ответ прокси")
        }
    }

    private fun tls(raw: Socket, targetHost: String, targetPort: Int): SSLSocket {
        val ssl = sslFactory.createSocket(raw, targetHost, targetPort, true) as SSLSocket
        val params = ssl.sslParameters
        // HTTPS endpoint identification makes the handshake itself check the certificate against
        // targetHost, which is also the peer host given to createSocket.
        params.endpointIdentificationAlgorithm = "HTTPS"
        if (literal(targetHost) == null) // SNI — только для имени, не для IP-литерала
            params.serverNames = listOf(SNIHostName(targetHost))
        ssl.sslParameters = params
        ssl.startHandshake()
        // дополнительная проверка имени сервера по сертификату сессии
        if (!verifyHostname(targetHost, ssl.session)) {
            // Because the socket was created with autoClose true, closing it here closes raw as
            // well.
            ssl.close()
            throw SSLPeerUnverifiedException("сертификат выдан не для $targetHost")
        }
        return ssl
    }

    private fun request(
        url: URL, host: String, port: Int, tls: Boolean,
        headers: List<Pair<String, String>>,
    ): ByteArray {
        val path = url.path.ifEmpty { "/" } + (url.query?.let { "?$it" } ?: "")
        // A colon marks an IPv6 literal that needs brackets. The port is left out only when it is
        // the scheme default, so http on 8080 gives "host:8080".
        val hostHeader = (if (host.contains(':')) "[$host]" else host) +
            if (port == if (tls) 443 else 80) "" else ":$port"
        return buildString {
            append("GET ").append(path).append(" HTTP/1.1\r\n")
            append("Host: ").append(hostHeader).append("\r\n")
            headers.forEach { (k, v) ->
                // Host, Connection и Accept-Encoding задаём сами; CR/LF из значений вырезаются
                if (!k.equals("host", true) && !k.equals("connection", true) &&
                    !k.equals("accept-encoding", true)
                ) {
                    append(k).append(": ").append(v.replace("\r", "").replace("\n", "")).append("\r\n")
                }
            }
            // Connection: close is what lets readResponse read a body with neither length nor
            // chunking until the server closes the stream.
            append("Accept-Encoding: gzip\r\n")
            append("Connection: close\r\n\r\n")
        }.toByteArray(Charsets.UTF_8)
    }

    companion object {
        /** Расшифровка кодов ответа SOCKS5 (поле REP). */
        private val REPLIES = mapOf(
            1 to "сбой прокси", 2 to "соединение запрещено", 3 to "сеть недоступна",
            4 to "сервер недоступен", 5 to "соединение отклонено",
            6 to "истекло время ожидания", 7 to "команда не поддерживается",
            8 to "тип адреса не поддерживается",
        )

        /** IP-литерал (IPv4 или IPv6) без DNS-резолва; для имени хоста — null. */
        internal fun literal(host: String): InetAddress? {
            val v4 = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""").matchEntire(host)
            if (v4 != null) {
                val bytes = v4.groupValues.drop(1).map { it.toInt() }
                if (bytes.any { it > 255 }) return null
                return InetAddress.getByAddress(host, ByteArray(4) { bytes[it].toByte() })
            }
            // Only strings made of hex digits, colons and dots, with at least one colon, reach
            // getByName; one that it rejects yields null instead of an exception.
            return if (':' in host && host.matches(Regex("^[0-9a-fA-F:.]+$")))
                runCatching { InetAddress.getByName(host) }.getOrNull() else null
        }

        /** Читает ровно n байт; конец потока раньше — EOFException. */
        internal fun readN(input: InputStream, n: Int): ByteArray {
            val b = ByteArray(n)
            var off = 0
            while (off < n) {
                // read may return fewer bytes than asked, so the loop keeps filling from off until
                // n bytes arrive; n of 0 returns an empty array at once.
                val r = input.read(b, off, n - off)
                if (r < 0) throw EOFException("соединение закрыто")
                off += r
            }
            return b
        }

        /** Строка до LF без завершающего CR; null — поток кончился без данных. */
        private fun readLine(input: InputStream): String? {
            val out = ByteArrayOutputStream()
            while (true) {
                val c = input.read()
                // At end of stream a partial line is still returned; null means the buffer was
                // empty.
                if (c < 0) return if (out.size() == 0) null else out.toString("ISO-8859-1")
                if (c == '\n'.code) return out.toString("ISO-8859-1").removeSuffix("\r")
                // Caps one line at about 64 KiB, so a stream without newlines cannot grow the
                // buffer without bound.
                if (out.size() > 65536) throw IOException("слишком длинная строка ответа")
                out.write(c)
            }
        }

        /**
         * A body is read only for 2xx statuses other than 204. Every other status returns its
         * headers with an empty body and leaves the rest of the stream unread.
         */
        internal fun readResponse(input: InputStream, maxBody: Int): HttpResponse {
            var status: Int
            var headers: Map<String, String>
            // промежуточные ответы 1xx (кроме 101) пропускаются
            do {
                val line = readLine(input) ?: throw EOFException("сервер закрыл соединение")
                // The version may have one or two digits, and the first three-digit code is taken:
                // "HTTP/1.1 404 Not Found" gives 404.
                val m = Regex("""^HTTP/\d(?:\.\d)?\s+(\d{3})""").find(line)
                    ?: throw IOException("некорректный ответ сервера")
                status = m.groupValues[1].toInt()
                val map = HashMap<String, String>()
                while (true) {
                    val h = readLine(input) ?: break
                    if (h.isEmpty()) break
                    val i = h.indexOf(':')
                    if (i > 0) {
                        // Names are lowercased so lookups match any casing. A repeated header
                        // keeps its last value, and lines with no colon, or starting with one, are
                        // dropped.
                        map[h.substring(0, i).trim().lowercase()] = fixLatin1(h.substring(i + 1).trim())
                    }
                }
                headers = map
            } while (status in 100..199 && status != 101)
            if (status in 200..299 && status != 204) {
                // Chunked wins over Content-Length when both appear; with neither, the body is
                // read until the stream ends, up to maxBody.
                val chunked = headers["transfer-encoding"]?.contains("chunked", true) ?: false
                val length = headers["content-length"]?.trim()?.toLongOrNull()
                val raw = when {
                    chunked -> readChunked(input, maxBody)
                    length != null -> {
                        if (length > maxBody) throw BodyTooLargeException()
                        readN(input, length.toInt())
                    }
                    else -> input.readLimited(maxBody)
                }
                val body = if (headers["content-encoding"]?.contains("gzip", true) == true)
                    // The decompressed size is limited to maxBody again, because a small gzip body
                    // can expand far beyond it.
                    GZIPInputStream(ByteArrayInputStream(raw)).use { it.readLimited(maxBody) }
                else raw
                return HttpResponse(status, headers, body)
            }
            return HttpResponse(status, headers, ByteArray(0))
        }

        private fun readChunked(input: InputStream, maxBody: Int): ByteArray {
            val out = ByteArrayOutputStream()
            while (true) {
                val line = readLine(input) ?: throw EOFException("ответ оборвался")
                // The chunk size is hex and may be followed by extensions after ';', so "1a;x=y"
                // gives 26.
                val size = line.substringBefore(';').trim().toIntOrNull(16)
                    ?: throw IOException("некорректный ответ сервера")
                if (size < 0) throw IOException("некорректный ответ сервера")
                if (size == 0) {
                    // пропуск трейлеров до пустой строки
                    while (true) {
                        val t = readLine(input) ?: break
                        if (t.isEmpty()) break
                    }
                    return out.toByteArray()
                }
                // The running total is checked as a Long before each chunk is read, so the limit
                // covers the sum of all chunks.
                if (out.size().toLong() + size > maxBody) throw BodyTooLargeException()
                out.write(readN(input, size))
                // Consumes the CRLF after the chunk data without checking its content.
                readLine(input)
            }
        }
    }
}
