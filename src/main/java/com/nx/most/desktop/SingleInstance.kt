/*
 * Keeps the desktop app to one process. The owner holds a file lock, opens a loopback port and
 * writes its number to a file. A later process that cannot get the lock reads that port and sends
 * a one-line "show" or "quit" command. The owner calls acquire, then listen. A second process uses
 * signalRunning or quitRunning.
 */
package com.nx.most.desktop

import android.util.Log

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileLock
import java.io.RandomAccessFile

/** 桌面端单实例：文件锁防多进程 + 回环端口激活机制，让二号实例把已运行的主窗口激活/退出 */
object SingleInstance {

    private const val TAG = "MostInstance"
    private const val SHOW = "show"
    private const val QUIT = "quit"

    private var lock: FileLock? = null
    private var server: ServerSocket? = null

    /** 抢占实例文件锁；即刻取不到再重试 waitMs（应付旧进程正在退）；false = 另一个实例仍持有锁 */
    fun acquire(waitMs: Long): Boolean {
        // The file stays open while the lock is held and is closed here only after a timeout.
        val raf = RandomAccessFile(File(DesktopApp.dataDir, "instance.lock"), "rw")
        val deadline = System.currentTimeMillis() + waitMs
        while (true) {
            // tryLock returns null while another process holds the lock, and exceptions are
            // retried the same way.
            val l = runCatching { raf.channel.tryLock() }.getOrNull()
            if (l != null) {
                lock = l
                return true
            }
            if (System.currentTimeMillis() >= deadline) {
                raf.close()
                return false
            }
            // Polls every 250 ms, so waitMs 1000 gives about five tries and waitMs 0 gives one.
            Thread.sleep(250)
        }
    }

    /** 已有实例时让它显示窗口；读端口文件里的端口 */
    fun signalRunning(): Boolean = send(SHOW)

    /** 关闭已运行实例并等锁释放；拿到锁返回 true */
    fun quitRunning(waitMs: Long): Boolean {
        if (!send(QUIT)) return false
        // Taking the lock only proves the old process has exited, so it is released again at once.
        val got = acquire(waitMs)
        if (got) release()
        return got
    }

    private fun send(command: String): Boolean = runCatching {
        // A missing or stale port file, or a refused connection, makes this return false.
        val port = File(DesktopApp.dataDir, "instance.port").readText().trim().toInt()
        Socket(InetAddress.getLoopbackAddress(), port).use {
            it.soTimeout = 2000
            it.getOutputStream().write("$command\n".toByteArray())
            it.getOutputStream().flush()
        }
        true
    }.getOrDefault(false)

    fun release() {
        runCatching { lock?.release() }
        runCatching { lock?.channel()?.close() }
        lock = null
    }

    /** 主实例起回环端口，收到 show / quit 在后台线程回调 */
    fun listen(onShow: () -> Unit, onQuit: () -> Unit) {
        // Port 0 lets the system pick a free port, with a backlog of 4, bound to loopback only.
        val ss = runCatching { ServerSocket(0, 4, InetAddress.getLoopbackAddress()) }.getOrNull() ?: return
        server = ss
        runCatching { File(DesktopApp.dataDir, "instance.port").writeText(ss.localPort.toString()) }
        // A daemon thread, so it does not keep the JVM alive.
        Thread({
            while (!ss.isClosed) {
                // Accept fails once the socket closes, and that ends the loop.
                val s = runCatching { ss.accept() }.getOrNull() ?: break
                runCatching {
                    s.use {
                        it.soTimeout = 2000
                        // Null or unknown lines are ignored. The callbacks run on this background
                        // thread.
                        val cmd = it.getInputStream().bufferedReader().readLine()
                        when (cmd) {
                            SHOW -> onShow()
                            QUIT -> onQuit()
                        }
                    }
                }.onFailure { Log.w(TAG, "accept", it) }
            }
        }, "most-instance").apply { isDaemon = true }.start()
    }
}
