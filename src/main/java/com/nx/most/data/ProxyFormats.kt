package com.nx.most.data

/** Append an early-data query to a WebSocket path. */
internal fun withEarlyData(path: String, bytes: Int?, header: String): String {
    // Leaves the path unchanged when early data is off or an ed parameter is already present.
    if (bytes == null || bytes <= 0 || "ed=" in path) return path
    // Only a blank header or the WebSocket protocol header may carry early data.
    if (header.isNotBlank() && !header.equals("Sec-WebSocket-Protocol", true)) return path
    return "$path${if ('?' in path) '&' else '?'}ed=$bytes"
}

/** First port in a port token such as "1024-49151" or "443,2053". */
internal fun firstPort(v: String): Int? =
    v.split(',').firstOrNull()?.trim()?.split('-', ':')?.firstOrNull()?.trim()?.toIntOrNull()

/** Drop PEM armor lines and join the remaining body lines. */
internal fun echFromPem(lines: List<String>): String = lines.flatMap { it.lines() }
    .map { it.trim() }
    .filter { it.isNotEmpty() && !it.startsWith("-----") }
    .joinToString("")
