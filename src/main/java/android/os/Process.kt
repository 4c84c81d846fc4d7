package android.os

/**
 * Мини-мост `android.os.Process` на ПК. Возвращает pid текущего
 * процесса.
 */
object Process {
    /** pid этого JVM-процесса через `ProcessHandle`. */
    fun myPid(): Int = ProcessHandle.current().pid().toInt()
}
