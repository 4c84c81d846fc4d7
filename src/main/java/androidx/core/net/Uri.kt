package androidx.core.net

import android.net.Uri

/** Мини-мост `androidx.core.net.toUri` на ПК: строка как [Uri]. */
fun String.toUri(): Uri = Uri.parse(this)
