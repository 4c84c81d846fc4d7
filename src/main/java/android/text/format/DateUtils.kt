package android.text.format

/**
 * Stub for [android.text.format.DateUtils] (used only for the [MINUTE_IN_MILLIS] /
 * [HOUR_IN_MILLIS] / [DAY_IN_MILLIS] intervals).
 */
@Suppress("ConstPropertyName")
object DateUtils {
    /**
     * Fixed interval lengths, so a day is always 24 hours here and ignores daylight-saving shifts.
     */
    const val MINUTE_IN_MILLIS: Long = 60_000L
    const val HOUR_IN_MILLIS: Long = 3_600_000L
    const val DAY_IN_MILLIS: Long = 86_400_000L
}
