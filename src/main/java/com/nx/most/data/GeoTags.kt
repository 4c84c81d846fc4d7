package com.nx.most.data

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * Чтение тегов (country code) из geosite.dat, geoip.dat и вспомогательных гео-файлов.
 *
 * geosite.dat — это protos.GeoSiteList (repeated GeoSite entry = 1), где
 * GeoSite { string country_code = 1; ... }. Парсим вручную (без protobuf-либы):
 * читаем только поле 1 каждого entry — его строковый country_code.
 */
class GeoTags(
    val sites: Set<String>,
    val ips: Set<String>,
    // вспомогательные гео-файлы x-<hex>.dat: имя файла -> набор тегов внутри.
    val files: Map<String, Set<String>> = emptyMap(),
) {
    /**
     * A site tag may carry an "@" attribute suffix; only the part before it is checked.
     */
    fun hasSite(tag: String): Boolean = tag.substringBefore('@').lowercase() in sites
    /**
     * A leading "!" is a negation mark and is dropped before the lookup.
     */
    fun hasIp(tag: String): Boolean = tag.removePrefix("!").lowercase() in ips
    fun hasExt(file: String, tag: String): Boolean =
        files[file]?.contains(tag.removePrefix("!").substringBefore('@').lowercase()) == true

    companion object {
        val EXTRA_FILE = Regex("^x-[0-9a-f]{16}\\.dat$")

        fun load(dir: File): GeoTags {
            val sites = scan(File(dir, "geosite.dat"))
            val ips = scan(File(dir, "geoip.dat"))
            val extra = dir.listFiles { f -> EXTRA_FILE.matches(f.name) }
                .orEmpty()
                .associate { it.name to scan(it) }
                .filterValues { it.isNotEmpty() }
            return GeoTags(sites, ips, extra)
        }

        // Файл отображается в память через map(), а не читается в heap целиком;
        // при любой ошибке разбора возвращается пустой набор.
        fun scan(file: File): Set<String> {
            if (!file.isFile) return emptySet()
            // Any exception, including a len past the file end, discards the whole file's tags.
            return runCatching {
                RandomAccessFile(file, "r").use { raf ->
                    val buf = raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, raf.length())
                    val out = HashSet<String>(2048)
                    while (buf.hasRemaining()) {
                        // тег и длина записи GeoSiteList.entry — это тоже varint, как внутри.
                        val tag = varint(buf)
                        // A tag whose low 3 bits are not 2 ends the scan and keeps tags found so
                        // far.
                        if (tag and 7L != 2L) break // не поле wire-type 2 → битый хвост, остановка
                        val len = varint(buf).toInt()
                        // end is taken before any inner read, so a partial or refused country_code
                        // still leaves the cursor at the next entry.
                        val end = buf.position() + len // позиция вычисляется ДО варинта country_code
                        // Only an entry with field 1 and wire type 2 (tag 10) is read; its first
                        // inner field must also be tag 10. Anything else is skipped whole via end.
                        if (tag == 10L && len > 0 && varint(buf) == 10L) { // внутри: country_code (поле 1)
                            val n = varint(buf).toInt()
                            // Names outside 1..256 bytes are skipped; the rest of the entry is
                            // still stepped over by end.
                            if (n in 1..256) {
                                val b = ByteArray(n).also { buf.get(it) }
                                out += String(b).lowercase()
                            }
                        }
                        buf.position(end) // промотать на целую запись, не побайтово
                    }
                    out
                }
            }.getOrDefault(emptySet())
        }

        /**
         * Base-128 varint, low 7 bits first: bytes 0x96 0x01 give 0x16 + (1 shl 7) = 150. At most
         * ten bytes are read; running past the buffer throws, which scan turns into an empty set.
         */
        private fun varint(b: ByteBuffer): Long {
            var r = 0L
            var sh = 0
            while (sh < 64) {
                val c = b.get().toInt() and 0xFF
                r = r or ((c and 0x7F).toLong() shl sh)
                if (c < 0x80) break
                sh += 7
            }
            return r
        }
    }
}
