package com.nx.most.pc

import java.io.File

// 导出写盘，返回成功与否
internal suspend fun saveOk(target: String, text: String): Boolean =
    runCatching { File(target).writeText(text) }.isSuccess
