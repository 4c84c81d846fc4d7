package com.nx.most.pc

import android.app.Application
import com.nx.most.data.Store
import com.nx.most.ui.MainViewModel
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Модель и состояние окна над пустым каталогом данных — так, как их получают страницы. */
internal fun pagesUi(): PcUi {
    // The data dir property is set only if no earlier test in this JVM set it, so later fixtures
    // reuse the first directory.
    val dir = Files.createTempDirectory("most-pc").toFile()
    if (System.getProperty("most.data.dir") == null) System.setProperty("most.data.dir", dir.path)
    val app = Application(dir)
    // Свой пустой каталог хранилища на каждую страницу, как Store.init в Main.kt.
    Store.init(app)
    val vm = MainViewModel(app)
    // Waits at most 10 s for the store to report loaded, so the UI state is built only after
    // loading finished.
    runBlocking { withTimeout(10_000) { Store.isLoaded.first { it } } }
    return PcUi(vm, CoroutineScope(Dispatchers.Unconfined))
}
