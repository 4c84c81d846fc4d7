package com.nx.most.desktop

import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Второй запуск (как в Main.kt) передаёт первому «показать» и --quit. */
class SingleInstanceTest {
    @Test
    fun secondInstanceSignalsFirst() {
        // A temporary data directory keeps this lock apart from any running app.
        System.setProperty("most.data.dir", Files.createTempDirectory("most-instance").toString())
        val shown = CountDownLatch(1)
        // 0 means do not wait for the lock.
        assertTrue(SingleInstance.acquire(0))
        // Первый экземпляр; выход в тесте — только освобождение блокировки.
        SingleInstance.listen({ shown.countDown() }) { SingleInstance.release() }

        // Второй запуск: блокировка занята, окно первого поднимается.
        assertFalse(SingleInstance.acquire(0))
        assertTrue(SingleInstance.signalRunning())
        assertTrue(shown.await(5, TimeUnit.SECONDS))

        // --quit: первый завершается, блокировка снова свободна.
        assertTrue(SingleInstance.quitRunning(5_000))
        assertTrue(SingleInstance.acquire(0))
        SingleInstance.release()
    }
}
