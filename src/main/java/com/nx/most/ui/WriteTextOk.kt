package com.nx.most.ui

import java.io.File

/** True if `target` was written. */
internal fun writeTextOk(target: String, text: String): Boolean =
        runCatching { File(target).writeText(text) }.isSuccess
