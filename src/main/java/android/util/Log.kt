package android.util

/**
 * Minimal stub for [android.util.Log] sufficient for shared code when running
 * on the JVM (e.g. desktop). Messages are printed to standard error.
 */
object Log {
    /**
     * Only the throwable's class and message are printed, not its stack trace; the return value is
     * always 0.
     */
    private fun out(level: Char, tag: String, msg: String, t: Throwable?): Int {
        val trace = t?.let { " — ${it.javaClass.simpleName}: ${it.message}" }.orEmpty()
        System.err.println("$level/$tag: $msg$trace")
        return 0
    }

    fun d(tag: String, msg: String, t: Throwable? = null) = out('D', tag, msg, t)

    fun i(tag: String, msg: String, t: Throwable? = null) = out('I', tag, msg, t)

    fun w(tag: String, msg: String, t: Throwable? = null) = out('W', tag, msg, t)

    fun w(tag: String, t: Throwable) = out('W', tag, "", t)

    fun e(tag: String, msg: String, t: Throwable? = null) = out('E', tag, msg, t)
}
