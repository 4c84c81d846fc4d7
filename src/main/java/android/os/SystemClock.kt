package android.os

/**
 * Мини-мост `android.os.SystemClock` на ПК. Возвращает мс с монотонных
 * часов — грубая эквивалентность Android-овскому `elapsedRealtime`.
 */
object SystemClock {
    /**
     * Counts from an arbitrary origin, so only differences between two calls carry meaning.
     */
    fun elapsedRealtime(): Long = System.nanoTime() / 1_000_000
}
