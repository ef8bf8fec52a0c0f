package app.callbacks

import java.util.Locale

/**
 * Formats a track position in milliseconds as "mm:ss"; 185000 ms reads "03:05".
 */
class TimeFormatter {
    fun format(millis: Long): String {
        val seconds = millis / 1000
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }
}
