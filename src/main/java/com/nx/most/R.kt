package com.nx.most

// Ручной реестр рисунков: номер рисунка → путь к XML-вектору в ресурсах.
object R {
    object drawable {
        const val ic_stat_most = 1
        const val ic_launcher_foreground = 2
        /**
         * Ids must stay distinct; a duplicate const would make the later branch unreachable.
         */
        fun path(id: Int): String = when (id) {
            ic_stat_most -> "drawable/ic_stat_most.xml"
            ic_launcher_foreground -> "drawable/ic_launcher_foreground.xml"
            else -> error("неизвестный рисунок $id")
        }
    }
}
