package com.nx.most.ui

import com.nx.most.data.AppSettings

/** Подпись «весь трафик через VPN» с оговоркой про торренты, если они идут напрямую. */
fun allViaVpn(s: AppSettings, future: Boolean = false): String {
    val base = if (future) "весь трафик пойдёт через VPN" else "весь трафик идёт через VPN"
    // The torrent exception is appended in both tenses.
    return base + if (s.torrentDirect) ", кроме торрентов" else ""
}
