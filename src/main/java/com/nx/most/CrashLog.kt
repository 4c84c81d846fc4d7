package com.nx.most

import android.content.Context
import com.nx.most.util.buildInfoLine
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Сохраняет отчёт о необработанном сбое в файл и отдаёт его при следующем запуске.
 */
object CrashLog {

    data class Report(val time: Long, val title: String, val text: String)

    private const val MAX_REPORT = 30_000

    private val _report = MutableStateFlow<Report?>(null)
    val report: StateFlow<Report?> = _report.asStateFlow()

    private fun dir(context: Context) = File(context.filesDir, "crash")

    /**
     * Загружает сохранённый отчёт и ставит обработчик необработанных исключений,
     * который записывает отчёт и затем передаёт исключение прежнему обработчику.
     */
    fun install(context: Context) {
        val dir = dir(context)
        val saved = File(dir, "report.txt")
        _report.value = load(saved)

        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                dir.mkdirs()
                val text = buildString {
                    appendLine(buildInfoLine())
                    appendLine("Поток: ${thread.name}")
                    append(error.stackTraceToString())
                }
                // File layout that load expects: line 1 is the time in milliseconds, line 2 is the
                // title, and the rest is the report body.
                saved.writeText(
                    "${System.currentTimeMillis()}\n" +
                        "Сбой: ${error::class.java.simpleName}${error.message?.let { ": ${it.take(120).replace('\n', ' ')}" } ?: ""}\n" +
                        text.take(MAX_REPORT),
                )
            }
            // previous is null when no handler was installed before, and then nothing more runs
            // here.
            previous?.uncaughtException(thread, error)
        }
    }

    /** Удаляет сохранённый отчёт. */
    fun clear(context: Context) {
        File(dir(context), "report.txt").delete()
        _report.value = null
    }

    /** Читает отчёт с диска; если файла нет или он не разбирается — null. */
    private fun load(f: File): Report? = runCatching {
        // load is inline here, so this return leaves load with null for a missing file.
        if (!f.exists()) return null
        val text = f.readText()
        Report(
            time = text.substringBefore('\n').toLong(),
            title = text.substringAfter('\n').substringBefore('\n'),
            text = text.substringAfter('\n').substringAfter('\n'),
        )
    }.getOrNull()
}
