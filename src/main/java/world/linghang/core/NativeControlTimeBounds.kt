/*
 * Holds a window of possible current times; deadlines are measured against the latest possible
 * time, and the span limit is checked against the earliest.
 */
package world.linghang.core

data class NativeControlTimeBounds(
    val lowerUnixMillis: Long,
    val upperUnixMillis: Long,
) {
    fun remainingUntil(unixMillis: Long): Long =
        if (unixMillis > upperUnixMillis) unixMillis - upperUnixMillis else 0L

    fun permitsDeadline(deadlineUnixMillis: Long, maximumRemainingMillis: Long): Boolean {
        val remaining = remainingUntil(deadlineUnixMillis)
        return remaining > 0L && deadlineUnixMillis - lowerUnixMillis <= maximumRemainingMillis
    }
}
